// Stand-in for Minecraft's RandomSpreadStructurePlacement (class_6872): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.Random;

public class class_6872 extends class_6874 {
    /**
     * Decodes spacing and separation but fixes the spread type to the single-draw one; Minecraft's
     * codec also reads spread_type.
     */
    private static final class_6875<class_6872> TYPE = () -> RecordCodecBuilder.mapCodec(instance -> method_41637(instance)
            .and(instance.group(Codec.INT.fieldOf("spacing").forGetter((class_6872 placement) -> placement.field_37772),
                    Codec.INT.fieldOf("separation").forGetter((class_6872 placement) -> placement.field_37773)))
            .apply(instance, (offset, method, frequency, salt, zone, spacing, separation) ->
                    new class_6872(offset, method, frequency, salt, zone, spacing, separation, class_6873.field_36421)));

    private final int field_37772;
    private final int field_37773;
    private final class_6873 field_37774;

    public class_6872(class_2382 locateOffset, class_6874.class_7154 frequencyReductionMethod, float frequency, int salt,
            Optional<class_6874.class_7152> exclusionZone, int spacing, int separation, class_6873 spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.field_37772 = spacing;
        this.field_37773 = separation;
        this.field_37774 = spreadType;
    }

    public class_6872(int spacing, int separation, class_6873 spreadType, int salt) {
        this(class_2382.field_11176, class_6874.class_7154.field_37782, 1.0F, salt, Optional.empty(), spacing, separation, spreadType);
    }

    public int method_41632() {
        return field_37772;
    }

    public class_1923 method_40169(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, field_37772);
        int cellZ = Math.floorDiv(chunkZ, field_37772);
        Random random = random(seed, cellX, cellZ, method_41645());
        // The floor of 1 keeps nextInt valid when spacing is not above separation; Minecraft's
        // codec rejects that pair instead.
        int range = Math.max(1, field_37772 - field_37773);
        return new class_1923(cellX * field_37772 + field_37774.get(random, range), cellZ * field_37772 + field_37774.get(random, range));
    }

    @Override
    protected boolean method_40168(class_7869 calculator, int chunkX, int chunkZ) {
        class_1923 start = method_40169(calculator.method_46714(), chunkX, chunkZ);
        return start.field_9181 == chunkX && start.field_9180 == chunkZ;
    }

    @Override
    public class_6875<?> method_40166() {
        return TYPE;
    }
}
