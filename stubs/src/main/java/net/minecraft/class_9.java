// Stand-in for Minecraft's PathNode (class_9): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_9 {
    public final int field_40;
    public final int field_39;
    public final int field_38;
    public boolean field_42;
    public float field_43;
    public class_7 field_41 = class_7.field_22;

    public class_9(int x, int y, int z) {
        this.field_40 = x;
        this.field_39 = y;
        this.field_38 = z;
    }

    public float method_31(class_9 node) {
        float dx = node.field_40 - field_40, dy = node.field_39 - field_39, dz = node.field_38 - field_38;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public class_2338 method_22879() { return new class_2338(field_40, field_39, field_38); }

    @Override
    public boolean equals(Object o) { return o instanceof class_9 n && n.field_40 == field_40 && n.field_39 == field_39 && n.field_38 == field_38; }

    @Override
    public int hashCode() { return (field_39 & 255) | (field_40 & 32767) << 8 | (field_38 & 32767) << 24; }
}
