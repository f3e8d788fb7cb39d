// Stand-in for Minecraft's GlStateManager: the blend factors this mod names.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Each enum here holds one constant; the game's enums list every factor.
     */
    public enum class_4535 {
        ZERO
    }

    public enum class_4534 {
        ONE_MINUS_SRC_COLOR
    }
}
