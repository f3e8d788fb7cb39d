// Stand-in for Minecraft's NbtHelper (class_2512): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_2512 {
    /**
     * Fixed here; Minecraft writes the running game's data version.
     */
    public static final int DATA_VERSION = 3955;

    public static class_2487 method_48310(class_2487 nbt) {
        nbt.method_10569("DataVersion", DATA_VERSION);
        return nbt;
    }
}
