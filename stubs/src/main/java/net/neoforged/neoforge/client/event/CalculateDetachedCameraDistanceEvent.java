// Stand-in for NeoForge's CalculateDetachedCameraDistanceEvent: listeners may change the third-person camera distance.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_4184;
import net.neoforged.bus.api.Event;

/**
 * Lacks NeoForge's getVanillaDistance; only the current distance is kept.
 */
public class CalculateDetachedCameraDistanceEvent extends Event {
    private final class_4184 camera;
    private float distance;

    public CalculateDetachedCameraDistanceEvent(class_4184 camera, float distance) {
        this.camera = camera;
        this.distance = distance;
    }

    public class_4184 getCamera() {
        return camera;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
