/*
 * Lets a chunk hold a marine satellite only if it sits at one of the fixed ring offsets from a
 * chunk that the village placement maps to itself; it also decodes two extra spacing settings. The
 * check uses a village placement found among the generator's placements, and falls back to one
 * built here from the same settings.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1923;
import net.minecraft.class_2382;
import net.minecraft.class_6872;
import net.minecraft.class_6873;
import net.minecraft.class_6874;
import net.minecraft.class_6875;
import net.minecraft.class_6880;
import net.minecraft.class_7059;
import net.minecraft.class_7869;

public final class HooliganMarinePlacement extends class_6872 {
    /**
     * method_41637 supplies the shared fields; the two extra fields follow them into the
     * constructor, so its last two parameters must stay attempt, then separation.
     */
    public static final MapCodec<HooliganMarinePlacement> CODEC = RecordCodecBuilder.mapCodec(
            instance -> method_41637(instance)
                    .and(instance.group(
                            Codec.intRange(1, 1_000_000).fieldOf("attempt_denominator")
                                    .forGetter(value -> value.attempt),
                            Codec.intRange(1, 256).fieldOf("minimum_separation")
                                    .forGetter(value -> value.separation)
                    ))
                    .apply(instance, HooliganMarinePlacement::new)
    );

    private final int attempt;
    private final int separation;
    private final HooliganVillagePlacement parent;

    public HooliganMarinePlacement(
            class_2382 location,
            class_6874.class_7154 spacingOffset,
            float frequency,
            int salt,
            Optional<class_6874.class_7152> exclusion,
            int attempt,
            int separation
    ) {
        super(location, spacingOffset, frequency, salt, exclusion,
                HooliganVillagePlacementGeometry.spacing(attempt, separation), separation,
                class_6873.field_36421);
        this.attempt = attempt;
        this.separation = separation;
        // Fallback for method_40168 when the generator lists no HooliganVillagePlacement.
        this.parent = new HooliganVillagePlacement(location, spacingOffset, frequency, salt, exclusion,
                attempt, separation);
    }

    @Override
    protected boolean method_40168(class_7869 generator, int x, int z) {
        // Only the first matching placement is consulted; the method returns on it without looking
        // further.
        for (class_6880<class_7059> holder : generator.method_46697()) {
            if (holder.comp_349().comp_511() instanceof HooliganVillagePlacement placement) {
                return !parentCandidates(placement, generator.method_46714(), new class_1923(x, z)).isEmpty();
            }
        }
        return !parentCandidates(parent, generator.method_46714(), new class_1923(x, z)).isEmpty();
    }

    /**
     * The ring offsets are symmetric, so the chunks that list this satellite among their own
     * satellites are exactly its satelliteChunks. Each one counts as a parent only when
     * method_40169 maps its coordinates back to itself.
     */
    static List<class_1923> parentCandidates(class_6872 placement, long seed, class_1923 satellite) {
        List<class_1923> parents = new ArrayList<>();
        for (class_1923 parent : HooliganMarineStructure.satelliteChunks(satellite)) {
            if (parent.equals(placement.method_40169(seed, parent.field_9181, parent.field_9180))) {
                parents.add(parent);
            }
        }
        return List.copyOf(parents);
    }

    @Override
    public class_6875<?> method_40166() {
        return BDAWorldgenTypes.HOOLIGAN_MARINE_PLACEMENT.get();
    }
}
