// Stand-in for Minecraft's AbstractTexture (class_1044): a texture id and its filtering flags.
package net.minecraft;

public class class_1044 {
    private final int glId;
    private boolean bilinear;

    public class_1044(int glId) {
        this.glId = glId;
    }

    public int method_4624() {
        return glId;
    }

    /**
     * The mipmap flag is ignored here; Minecraft also uses it to choose the minifying filter.
     */
    public void method_4527(boolean bilinear, boolean mipmap) {
        this.bilinear = bilinear;
    }

    public boolean isBilinear() {
        return bilinear;
    }
}
