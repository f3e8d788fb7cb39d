// Stand-in for Minecraft's ConcentricRingsStructurePlacement (class_6871): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;

public class class_6871 extends class_6874 {
    /**
     * Decodes only distance, spread and count, with an empty biome set and default shared fields;
     * Minecraft's codec also decodes the shared placement fields and preferred_biomes.
     */
    static final class_6875<class_6871> TYPE = () -> RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("distance").forGetter((class_6871 placement) -> placement.field_37768),
            Codec.INT.fieldOf("spread").forGetter((class_6871 placement) -> placement.field_37769),
            Codec.INT.fieldOf("count").forGetter((class_6871 placement) -> placement.field_37770))
            .apply(instance, (distance, spread, count) -> new class_6871(distance, spread, count, class_6885.method_40246())));

    private final int field_37768;
    private final int field_37769;
    private final int field_37770;
    private final class_6885<class_1959> field_37771;

    public class_6871(class_2382 locateOffset, class_6874.class_7154 frequencyReductionMethod, float frequency, int salt,
            Optional<class_6874.class_7152> exclusionZone, int distance, int spread, int count, class_6885<class_1959> preferredBiomes) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.field_37768 = distance;
        this.field_37769 = spread;
        this.field_37770 = count;
        this.field_37771 = preferredBiomes;
    }

    public class_6871(int distance, int spread, int count, class_6885<class_1959> preferredBiomes) {
        this(class_2382.field_11176, class_6874.class_7154.field_37782, 1.0F, 0, Optional.empty(), distance, spread, count, preferredBiomes);
    }

    public int method_41627() {
        return field_37768;
    }

    public int method_41628() {
        return field_37769;
    }

    public int method_41630() {
        return field_37770;
    }

    @Override
    protected boolean method_40168(class_7869 calculator, int chunkX, int chunkZ) {
        List<class_1923> positions = calculator.method_46707(this);
        return positions != null && positions.contains(new class_1923(chunkX, chunkZ));
    }

    @Override
    public class_6875<?> method_40166() {
        return TYPE;
    }
}
