// Stand-in for Minecraft's StructurePlacementCalculator (class_7869): the members this mod calls, with plain behaviour.
// Ring positions are spread evenly on rings from the ring seed (no biome search).
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import org.jetbrains.annotations.Nullable;

public class class_7869 {
    private final class_7138 field_40900;
    private final class_1966 field_40901;
    private final long field_40902;
    private final long field_40903;
    private final List<class_6880<class_7059>> field_40907;
    private final Map<class_6871, List<class_1923>> field_40905 = new IdentityHashMap<>();
    private boolean field_40906;

    public class_7869(class_7138 noiseConfig, class_1966 biomeSource, long structureSeed, long concentricRingSeed,
            List<class_6880<class_7059>> structureSets) {
        this.field_40900 = noiseConfig;
        this.field_40901 = biomeSource;
        this.field_40902 = structureSeed;
        this.field_40903 = concentricRingSeed;
        this.field_40907 = List.copyOf(structureSets);
    }

    public List<class_6880<class_7059>> method_46697() {
        return field_40907;
    }

    public List<class_6874> method_46708(class_6880<class_3195> structure) {
        List<class_6874> placements = new ArrayList<>();
        for (class_6880<class_7059> set : field_40907) {
            if (set.comp_349().comp_510().stream().anyMatch(entry -> entry.comp_512().comp_349() == structure.comp_349())) {
                placements.add(set.comp_349().comp_511());
            }
        }
        return placements;
    }

    public synchronized void method_46712() {
        if (field_40906) {
            return;
        }
        field_40906 = true;
        for (class_6880<class_7059> set : field_40907) {
            if (set.comp_349().comp_511() instanceof class_6871 rings) {
                field_40905.put(rings, method_46710(set, rings).join());
            }
        }
    }

    @Nullable
    public List<class_1923> method_46707(class_6871 placement) {
        method_46712();
        return field_40905.get(placement);
    }

    /**
     * Ignores the set and finishes synchronously, returning an already completed future, where the
     * game computes ring positions on a worker thread. The random here is seeded from the ring
     * seed mixed with three of the placement's values, not from the ring seed alone.
     */
    private CompletableFuture<List<class_1923>> method_46710(class_6880<class_7059> set, class_6871 placement) {
        List<class_1923> positions = new ArrayList<>();
        Random random = class_6874.random(field_40903, placement.method_41627(), placement.method_41628(), placement.method_41645());
        int perRing = Math.max(1, placement.method_41628());
        int ring = 0;
        int inRing = 0;
        double angle = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < placement.method_41630(); i++) {
            double radius = placement.method_41627() * (2.0 * ring + 1.0 + random.nextDouble());
            positions.add(new class_1923((int) Math.round(Math.cos(angle) * radius), (int) Math.round(Math.sin(angle) * radius)));
            angle += Math.PI * 2.0 / perRing;
            if (++inRing == perRing) {
                ring++;
                inRing = 0;
                perRing = Math.max(1, placement.method_41628()) * (ring + 1);
                angle += random.nextDouble() * Math.PI;
            }
        }
        return CompletableFuture.completedFuture(List.copyOf(positions));
    }

    public class_7138 method_46713() {
        return field_40900;
    }

    public long method_46714() {
        return field_40902;
    }
}
