// Stand-in for Minecraft's Structure (class_3195): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class class_3195 {
    protected final class_7302 field_38429;

    protected class_3195(class_7302 config) {
        this.field_38429 = config;
    }

    public static <S extends class_3195> MapCodec<S> method_42699(Function<class_7302, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(class_7302.field_38430.forGetter((S structure) -> structure.field_38429))
                .apply(instance, factory));
    }

    public class_6885<class_1959> method_41607() {
        return field_38429.biomes();
    }

    protected abstract Optional<class_7150> method_38676(class_7149 context);

    public abstract class_7151<?> method_41618();

    public final class_3449 method_41614(class_5455 registries, class_2794 generator, class_1966 biomeSource, class_7138 noiseConfig,
            class_3485 templates, long seed, class_1923 chunkPos, int references, class_5539 world, Predicate<class_6880<class_1959>> validBiome) {
        class_7149 context = new class_7149(registries, generator, biomeSource, noiseConfig, templates, seed, chunkPos, world, validBiome);
        Optional<class_7150> position = method_38676(context).filter(found -> validBiome.test(biomeSource.method_38109(
                class_5742.method_33100(found.position().method_10263()), class_5742.method_33100(found.position().method_10264()),
                class_5742.method_33100(found.position().method_10260()), noiseConfig.method_42371())));
        if (position.isPresent()) {
            class_3449 start = new class_3449(this, chunkPos, references, position.get().method_44019().method_38714());
            if (start.method_16657()) {
                return start;
            }
        }
        return class_3449.field_16713;
    }

    public record class_7149(class_5455 comp_561, class_2794 comp_562, class_1966 comp_563, class_7138 comp_564, class_3485 comp_565,
            long comp_567, class_1923 comp_568, class_5539 comp_569, Predicate<class_6880<class_1959>> comp_570) {
    }

    public record class_7150(class_2338 position, Consumer<class_6626> generator) {
        public class_6626 method_44019() {
            class_6626 collector = new class_6626();
            generator.accept(collector);
            return collector;
        }
    }

    /**
     * Only the biome set is kept here; Minecraft's settings also hold the generation step, spawn
     * overrides and terrain adaptation, and its codec takes a biome tag or a single id where this
     * one takes only a list of ids.
     */
    public record class_7302(class_6885<class_1959> biomes) {
        /** Reads the "biomes" list of biome ids. */
        public static final MapCodec<class_7302> field_38430 = class_2960.field_25139.listOf().fieldOf("biomes").xmap(
                ids -> new class_7302(new class_6885.Named<>(ids)), settings -> settings.biomes() instanceof class_6885.Named<class_1959> named
                        ? named.ids() : settings.biomes().method_40239().flatMap(biome -> biome.method_40230().stream()).map(class_5321::method_29177).toList());
    }
}
