// Stand-in for Minecraft's ClientWorld (class_638): the world as the client sees it, holding the blocks and entities the server sends and ticking them; particles added here are recorded.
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

    public void method_53875(class_1297 entity) {
        method_2945(entity.method_5628(), class_1297.class_5529.field_26999);
        method_8649(entity);
    }

    public void method_2945(int id, class_1297.class_5529 reason) {
        class_1297 entity = method_8469(id);
        if (entity == null) return;
        entity.method_5650(reason);
        unloadEntity(entity);
    }

    /** Ticks each entity that rides nothing, then its passengers after it; those removed here leave. */
    public void method_18116() {
        for (class_1297 entity : iterateEntities()) {
            if (!entity.method_31481() && !entity.method_5765()) method_18646(entity);
        }
        for (class_1297 entity : iterateEntities()) {
            if (entity.method_31481()) unloadEntity(entity);
        }
    }

    public void method_18646(class_1297 entity) {
        entity.method_5773();
        for (class_1297 passenger : entity.method_5685()) method_18647(entity, passenger);
    }

    /** A passenger ticks still, then its vehicle seats it. */
    public void method_18647(class_1297 vehicle, class_1297 passenger) {
        if (passenger.method_31481() || passenger.method_5854() != vehicle) {
            passenger.method_5848();
            return;
        }
        passenger.method_18799(class_243.field_1353);
        passenger.method_5773();
        vehicle.method_24201(passenger);
        for (class_1297 next : passenger.method_5685()) method_18647(passenger, next);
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
