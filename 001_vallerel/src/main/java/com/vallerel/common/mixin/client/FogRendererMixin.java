/*
 * Runs after the normal fog setup and acts only when the camera is unsubmerged and inside either
 * of two mod biomes. It lowers the fog start and end already set on the render system and never
 * raises them. The fog shape switches only when the end distance was actually shortened.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1297;
import net.minecraft.class_1959;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_6854;
import net.minecraft.class_6880;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caps the shader fog start and end while an unsubmerged camera is in the
 * Red Death volcano or Helheim's Gate biome, switching the fog shape when the
 * end distance is shortened.
 */
@Mixin(class_758.class)
public abstract class FogRendererMixin {

    /**
     * Fog start cap for every fog mode except the one compared below, which gets 0 instead.
     */
    private static final float TERRAIN_FOG_START = 36.0F;
    /**
     * Fog end cap: an end of 512 becomes 420, while 300 stays 300.
     */
    private static final float ISLAND_FOG_END = 420.0F;

    @Inject(method = "setupFog(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/FogRenderer$FogMode;FZF)V", at = @At("TAIL"))
    private static void bda$applyRedDeathIslandFog(class_4184 pCamera,
                                                   class_758.class_4596 pFogMode,
                                                   float pRenderDistance,
                                                   boolean pThickFog,
                                                   float pPartialTick,
                                                   CallbackInfo pCallback) {
        class_1297 cameraEntity = pCamera.method_19331();
        // With no camera entity, or any submersion type other than the one checked, the fog is
        // left as set up.
        if (cameraEntity == null
                || pCamera.method_19334() != class_5636.field_27888) {
            return;
        }

        class_6880<class_1959> cameraBiome = cameraEntity.method_37908().method_23753(pCamera.method_19328());
        if (!cameraBiome.method_40225(BDAWorldgenTypes.RED_DEATH_VOLCANO_BIOME_KEY)
                && !cameraBiome.method_40225(BDAWorldgenTypes.HELHEIMS_GATE_BIOME_KEY)) {
            return;
        }

        // Read before any change, so the shape check below can tell whether the cap actually
        // shortened the end.
        float previousEnd = RenderSystem.getShaderFogEnd();
        float startCap = pFogMode == class_758.class_4596.field_20945
                ? 0.0F : TERRAIN_FOG_START;
        RenderSystem.setShaderFogStart(Math.min(
                RenderSystem.getShaderFogStart(), startCap));
        RenderSystem.setShaderFogEnd(Math.min(previousEnd, ISLAND_FOG_END));
        // The shape changes only when the end was reduced; an end already at or under 420 keeps
        // its shape.
        if (previousEnd > ISLAND_FOG_END) {
            RenderSystem.setShaderFogShape(class_6854.field_36351);
        }
    }
}
