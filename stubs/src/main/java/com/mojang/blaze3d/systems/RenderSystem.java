// Stand-in for Minecraft's RenderSystem: the render state this mod sets and reads is held; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_6854;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Map<Integer, Integer> TEXTURES = new HashMap<>();
    private static Supplier<class_5944> shader = () -> null;
    private static float fogStart;
    private static float fogEnd = 1.0F;

    private RenderSystem() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    /**
     * Does nothing here; Minecraft's RenderSystem copies the model-view stack into the matrix that
     * shaders read.
     */
    public static void applyModelViewMatrix() {
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static class_5944 getShader() {
        return shader.get();
    }

    public static void setShader(Supplier<class_5944> program) {
        shader = program;
    }

    public static int getShaderTexture(int slot) {
        return TEXTURES.getOrDefault(slot, 0);
    }

    public static void setShaderTexture(int slot, class_2960 texture) {
        TEXTURES.put(slot, class_310.method_1551().method_1531().method_4619(texture).method_4624());
    }

    public static void setShaderTexture(int slot, int textureId) {
        TEXTURES.put(slot, textureId);
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static void setShaderFogShape(class_6854 shape) {
    }

    /**
     * Empty here, like the cull, depth and fog-shape calls in this class; in Minecraft each of
     * them changes OpenGL state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }
}
