// Stand-in for NeoForge's BabyEntitySpawnEvent: two parents breeding; listeners may cancel it or set the child.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.class_1296;
import net.minecraft.class_1308;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Lacks NeoForge's getCausedByPlayer, which reports the player who made the parents breed.
 */
public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final class_1308 parentA;
    private final class_1308 parentB;
    private class_1296 child;

    public BabyEntitySpawnEvent(class_1308 parentA, class_1308 parentB, class_1296 child) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
    }

    public class_1308 getParentA() {
        return parentA;
    }

    public class_1308 getParentB() {
        return parentB;
    }

    public class_1296 getChild() {
        return child;
    }

    public void setChild(class_1296 child) {
        this.child = child;
    }
}
