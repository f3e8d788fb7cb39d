// Stand-in for Minecraft's StructurePiece (class_3443): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_3443 {
    protected final class_3773 field_16712;
    protected class_3341 field_15315;
    protected int field_15316;

    protected class_3443(class_3773 type, int length, class_3341 boundingBox) {
        this.field_16712 = type;
        this.field_15316 = length;
        this.field_15315 = boundingBox;
    }

    public class_3443(class_3773 type, class_2487 nbt) {
        this(type, nbt.method_10550("GD"), box(nbt.method_10561("BB")));
    }

    private static class_3341 box(int[] bounds) {
        return new class_3341(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
    }

    public final class_2487 method_14946(class_6625 context) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41146.method_10221(field_16712).toString());
        nbt.method_10539("BB", new int[] {field_15315.method_35415(), field_15315.method_35416(), field_15315.method_35417(),
                field_15315.method_35418(), field_15315.method_35419(), field_15315.method_35420()});
        // No facing "O" entry is written here. Minecraft stores the piece's orientation alongside
        // BB and GD.
        nbt.method_10569("GD", field_15316);
        method_14943(context, nbt);
        return nbt;
    }

    protected abstract void method_14943(class_6625 context, class_2487 nbt);

    public abstract void method_14931(class_5281 world, class_5138 structureAccessor, class_2794 chunkGenerator, class_5819 random,
            class_3341 chunkBox, class_1923 chunkPos, class_2338 pivot);

    public class_3341 method_14935() {
        return field_15315;
    }
}
