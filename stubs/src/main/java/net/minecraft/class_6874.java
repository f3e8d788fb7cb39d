// Stand-in for Minecraft's StructurePlacement (class_6874): the members this mod calls, with plain behaviour.
// Positions come from a seeded hash of the seed, salt and coordinates (not the game's own formula).
package net.minecraft;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public abstract class class_6874 {
    private final class_2382 field_37776;
    private final class_7154 field_37777;
    private final float field_37778;
    private final int field_37779;
    private final Optional<class_7152> field_37780;

    protected class_6874(class_2382 locateOffset, class_7154 frequencyReductionMethod, float frequency, int salt,
            Optional<class_7152> exclusionZone) {
        this.field_37776 = locateOffset;
        this.field_37777 = frequencyReductionMethod;
        this.field_37778 = frequency;
        this.field_37779 = salt;
        this.field_37780 = exclusionZone;
    }

    /**
     * Unlike the game's codec, this one ignores any frequency_reduction_method and exclusion_zone
     * keys, always giving the default method and no zone. It also checks no ranges, where the game
     * keeps frequency within 0 to 1 and salt non-negative.
     */
    protected static <S> Products.P5<S, class_2382, class_7154, Float, Integer, Optional<class_7152>> method_41637(
            RecordCodecBuilder.Instance<S> instance) {
        // Reads any list of ints, where the game's offset codec demands exactly three; here a
        // shorter list throws from the index lookups.
        Codec<class_2382> offset = Codec.INT.listOf().xmap(list -> new class_2382(list.get(0), list.get(1), list.get(2)),
                vec -> List.of(vec.method_10263(), vec.method_10264(), vec.method_10260()));
        return instance.group(
                offset.optionalFieldOf("locate_offset").xmap(value -> value.orElse(class_2382.field_11176), Optional::of)
                        .forGetter((S placement) -> ((class_6874) placement).field_37776),
                MapCodec.unit(() -> class_7154.field_37782).forGetter((S placement) -> ((class_6874) placement).field_37777),
                Codec.FLOAT.optionalFieldOf("frequency").xmap(value -> value.orElse(1.0F), Optional::of)
                        .forGetter((S placement) -> ((class_6874) placement).field_37778),
                Codec.INT.fieldOf("salt").forGetter((S placement) -> ((class_6874) placement).field_37779),
                MapCodec.<Optional<class_7152>>unit(Optional::empty).forGetter((S placement) -> ((class_6874) placement).field_37780));
    }

    static Random random(long seed, int x, int z, int salt) {
        long mixed = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        mixed = (mixed ^ mixed >>> 30) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ mixed >>> 27) * 0x94D049BB133111EBL;
        return new Random(mixed ^ mixed >>> 31);
    }

    public int method_41645() {
        return field_37779;
    }

    public float method_41644() {
        return field_37778;
    }

    protected abstract boolean method_40168(class_7869 calculator, int chunkX, int chunkZ);

    public abstract class_6875<?> method_40166();

    public boolean method_41639(class_7869 calculator, int chunkX, int chunkZ) {
        return method_40168(calculator, chunkX, chunkZ)
                && (field_37778 >= 1.0F || field_37777.method_41650(calculator.method_46714(), field_37779, chunkX, chunkZ, field_37778))
                && field_37780.map(zone -> !zone.method_41648(calculator, chunkX, chunkZ)).orElse(true);
    }

    public enum class_7154 {
        field_37782;

        public boolean method_41650(long seed, int salt, int chunkX, int chunkZ, float chance) {
            return random(seed, chunkX, chunkZ, salt).nextFloat() < chance;
        }
    }

    public record class_7152(class_6880<class_7059> otherSet, int chunkCount) {
        boolean method_41648(class_7869 calculator, int chunkX, int chunkZ) {
            class_6874 other = otherSet.comp_349().comp_511();
            for (int x = chunkX - chunkCount; x <= chunkX + chunkCount; x++) {
                for (int z = chunkZ - chunkCount; z <= chunkZ + chunkCount; z++) {
                    if (other.method_40168(calculator, x, z)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
