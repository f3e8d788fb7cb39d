/*
 * Draws a round shield item from an OBJ model, or from a flat textured quad for three display
 * contexts, and keeps that model current across resource reloads. The reload method reads and
 * checks the MTL file, confirms every texture variant exists in plain and icon form, and parses
 * the OBJ. It then stores the result in the model field on the reload executor. render reads that
 * field once per call and draws nothing while it is still null, so the shield stays invisible
 * until the first reload succeeds. One shared instance serves as both the item renderer and the
 * reload listener.
 */
package com.vallerel.fabric.client.render;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.item.RoundShieldVariants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricRoundShieldRenderer implements BuiltinItemRendererRegistry.DynamicItemRenderer, IdentifiableResourceReloadListener {
   public static final FabricRoundShieldRenderer INSTANCE = new FabricRoundShieldRenderer();
   private static final Logger LOGGER = LoggerFactory.getLogger(FabricRoundShieldRenderer.class);
   private static final class_2960 RELOAD_ID = BDAResource.resource("round_shield_obj");
   private static final class_2960 OBJ = BDAResource.resource("models/item/hooligan_round_shield.obj");
   private static final class_2960 MTL = BDAResource.resource("models/item/hooligan_round_shield.mtl");
   /**
    * Written only by the reload stage and read by render on another thread, hence volatile. A
    * failed reload leaves the previous model in place, because the stage that assigns it never
    * runs.
    */
   private volatile FabricObjModel model;

   private FabricRoundShieldRenderer() {
   }

   @Override
   public void render(class_1799 pStack, class_811 pDisplayContext, class_4587 pPoseStack, class_4597 pBufferSource, int pLight, int pOverlay) {
      // Read into a local once, so a reload that replaces the field during this call cannot split
      // one draw across two models.
      FabricObjModel currentModel = this.model;
      if (currentModel == null) {
         return;
      }

      int variant = RoundShieldVariants.renderVariant(pStack);
      // Only field_4317, field_4316 and field_4315 take the icon path. Every other context draws
      // the 3D model with the non-icon texture of the same variant.
      boolean icon = pDisplayContext == class_811.field_4317
         || pDisplayContext == class_811.field_4316
         || pDisplayContext == class_811.field_4315;
      class_2960 texture = texture(variant, icon);
      class_4588 consumer = class_918.method_29711(pBufferSource, class_1921.method_23578(texture), true, pStack.method_7958());
      class_4587.class_4665 pose = pPoseStack.method_23760();
      if (icon) {
         renderIcon(pose, consumer, pLight, pOverlay);
      } else {
         currentModel.render(pose, consumer, pLight, pOverlay);
      }
   }

   @Override
   public @NotNull CompletableFuture<Void> method_25931(class_3302.class_4045 pBarrier,
                                                        class_3300 pResourceManager,
                                                        class_3695 pPreparationProfiler,
                                                        class_3695 pReloadProfiler,
                                                        Executor pPreparationExecutor,
                                                        Executor pReloadExecutor) {
      // The model is parsed on pPreparationExecutor, passed through pBarrier's method_18352, and
      // only then assigned on pReloadExecutor. A CompletionException from loading completes the
      // future exceptionally and skips both the assignment and the log line.
      return CompletableFuture.supplyAsync(() -> loadAndValidate(pResourceManager), pPreparationExecutor)
         .thenCompose(pBarrier::method_18352)
         .thenAcceptAsync(pModel -> {
            this.model = pModel;
            // The logged counts are the expected constants, not counted from the loaded model.
            LOGGER.info("Loaded BDA Fabric round-shield OBJ: {} quads, {} texture variants",
               FabricObjModel.EXPECTED_QUAD_COUNT, RoundShieldVariants.VARIANT_COUNT);
         }, pReloadExecutor);
   }

   @Override
   public class_2960 getFabricId() {
      return RELOAD_ID;
   }

   private static FabricObjModel loadAndValidate(class_3300 pResourceManager) {
      try {
         validateMaterial(pResourceManager);
         // Variants run from 1 to VARIANT_COUNT inclusive, so a count of 4 looks up eight
         // textures, such as hooligan_round_shield_4.png and hooligan_round_shield_icon_4.png,
         // before the OBJ is opened.
         for (int variant = 1; variant <= RoundShieldVariants.VARIANT_COUNT; variant++) {
            pResourceManager.getResourceOrThrow(texture(variant, false));
            pResourceManager.getResourceOrThrow(texture(variant, true));
         }
         try (BufferedReader reader = pResourceManager.openAsReader(OBJ)) {
            return FabricObjModel.load(reader);
         }
      } catch (IOException pException) {
         // Wrapped because the supplier lambda cannot throw a checked exception, and this lets the
         // failure travel down the CompletableFuture chain.
         throw new CompletionException("Unable to load the Fabric BDA round-shield model", pException);
      }
   }

   private static void validateMaterial(class_3300 pResourceManager) throws IOException {
      boolean material = false;
      boolean textureReference = false;
      try (BufferedReader reader = pResourceManager.openAsReader(MTL)) {
         String line;
         // Both lines may appear anywhere and in any order, and each must match exactly after
         // trimming. Surrounding whitespace is ignored, but any other text on the line makes it
         // fail to count.
         while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            material |= "newmtl shield".equals(trimmed);
            textureReference |= "map_Kd #layer0".equals(trimmed);
         }
      }
      if (!material || !textureReference) {
         throw new IOException("The BDA round-shield MTL is missing its shield/#layer0 material mapping");
      }
   }

   private static class_2960 texture(int pVariant, boolean pIcon) {
      // Variant 2 gives textures/item/hooligan_round_shield_2.png, and its icon form gives
      // textures/item/hooligan_round_shield_icon_2.png.
      return BDAResource.resource("textures/item/hooligan_round_shield_" + (pIcon ? "icon_" : "") + pVariant + ".png");
   }

   private static void renderIcon(class_4587.class_4665 pPose, class_4588 pConsumer, int pLight, int pOverlay) {
      // Emits a unit square in the pose's x/y plane at z 0.5, with v running opposite to y. For
      // example, the corner (1, 0) samples UV (1, 1) and the corner (1, 1) samples (1, 0).
      emitIconVertex(pPose, pConsumer, 0.0F, 0.0F, 0.0F, 1.0F, pLight, pOverlay);
      emitIconVertex(pPose, pConsumer, 1.0F, 0.0F, 1.0F, 1.0F, pLight, pOverlay);
      emitIconVertex(pPose, pConsumer, 1.0F, 1.0F, 1.0F, 0.0F, pLight, pOverlay);
      emitIconVertex(pPose, pConsumer, 0.0F, 1.0F, 0.0F, 0.0F, pLight, pOverlay);
   }

   private static void emitIconVertex(class_4587.class_4665 pPose,
                                      class_4588 pConsumer,
                                      float pX,
                                      float pY,
                                      float pU,
                                      float pV,
                                      int pLight,
                                      int pOverlay) {
      // Each vertex is opaque white and carries pOverlay and pLight. Its normal (0, 0, 1) goes
      // through the same pose as the position.
      pConsumer.method_56824(pPose, pX, pY, 0.5F)
         .method_1336(255, 255, 255, 255)
         .method_22913(pU, pV)
         .method_22922(pOverlay)
         .method_60803(pLight)
         .method_60831(pPose, 0.0F, 0.0F, 1.0F);
   }
}
