// Stand-in for Minecraft's ClientWorld (class_638): the world as the client sees it; particles added here are recorded.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    private final List<Particle> particles = new ArrayList<>();
    private final class_3568 lightingProvider = new class_3568();

    public class_638(class_5321<class_1937> registryKey) {
        super(registryKey, true);
    }

    public Iterable<class_1297> method_18112() {
        return iterateEntities();
    }

    public class_3568 method_22336() {
        return lightingProvider;
    }

    @Override
    public void method_8406(class_2394 parameters, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new Particle(parameters, x, y, z, vx, vy, vz));
    }

    public List<Particle> particles() {
        return particles;
    }

    public record Particle(class_2394 parameters, double x, double y, double z, double vx, double vy, double vz) {
    }
}
