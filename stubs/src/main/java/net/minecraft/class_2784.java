// Stand-in for Minecraft's WorldBorder (class_2784): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2784 {
    private double centerX;
    private double centerZ;
    /**
     * Nothing here sets the center or size, so the border always stays this default square, while
     * the game's border can be moved and resized.
     */
    private double size = 5.9999968E7;

    public boolean method_11952(class_2338 pos) {
        return pos.method_10263() + 1 > minX() && pos.method_10263() < maxX() && pos.method_10260() + 1 > minZ() && pos.method_10260() < maxZ();
    }

    public boolean method_11966(class_238 box) {
        return box.field_1320 > minX() && box.field_1323 < maxX() && box.field_1324 > minZ() && box.field_1321 < maxZ();
    }

    private double minX() {
        return centerX - size / 2.0;
    }

    private double maxX() {
        return centerX + size / 2.0;
    }

    private double minZ() {
        return centerZ - size / 2.0;
    }

    private double maxZ() {
        return centerZ + size / 2.0;
    }
}
