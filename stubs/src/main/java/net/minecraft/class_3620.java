// Stand-in for Minecraft's MapColor (class_3620): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_3620 {
    private static final class_3620[] COLORS = new class_3620[64];
    public static final class_3620 field_16008 = method_38479(0);
    public static final class_3620 field_16019 = method_38479(12);

    public final int field_16021;

    private class_3620(int id) {
        this.field_16021 = id;
    }

    public static class_3620 method_38479(int id) {
        // Ids out of range wrap around here and empty slots get a new color, whereas the game
        // rejects ids out of range.
        int index = Math.floorMod(id, COLORS.length);
        if (COLORS[index] == null) COLORS[index] = new class_3620(index);
        return COLORS[index];
    }

    public byte method_38481(class_6594 brightness) {
        return (byte) (field_16021 * 4 + brightness.ordinal());
    }

    public enum class_6594 {
        field_34759, field_34760, field_34761
    }
}
