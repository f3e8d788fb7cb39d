// Stand-in for Minecraft's BiomeCoords (class_5742): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_5742 {
    private class_5742() {
    }

    public static int method_33100(int block) {
        return block >> 2;
    }

    public static int method_33101(int quart) {
        return quart << 2;
    }
}
