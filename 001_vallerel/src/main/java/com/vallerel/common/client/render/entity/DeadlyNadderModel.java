/*
 * Animates the Deadly Nadder model by layering procedural poses on top of the authored clips.
 * getBakedModel rebinds the head and wing bones and clears every per-model controller whenever the
 * baked model instance changes. Each frame, setCustomAnimations drops the previous procedural
 * layers and runs the authored animation. It then takes one of two paths: an exclusive-action path
 * (food handoff, terrain feet, taming, contact release) or the normal path (head tracking, wing
 * pulse, turn response, feet, taming, contact release). handleAnimations restores those layers,
 * lets the superclass re-run its clips, then reapplies them and adds the dive-wing and firing
 * head-aim poses last.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonLookPose;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;
import com.vallerel.common.internal.BDAResource;

import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;

import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.geckolib.constant.DataTickets;
import software.bluelib.loader.geckolib.data.EntityModelData;
import software.bluelib.loader.renderer.base.BlueRenderer;

final class DeadlyNadderModel extends BDAAnimalModel<DeadlyNadderEntity> {
    /**
     * Restored at the start of handleAnimations and applied at its very end, so the aim always
     * sits on top of every other layer.
     */
    final DragonFiringHeadAim firingHeadAim = new DragonFiringHeadAim();
    /**
     * Created lazily only once a mounted recovery glide is seen, and set back to null when the
     * baked model changes so it rebinds to the new bones.
     */
    private DragonDiveWingPose diveWingPose;
    private static final String HEAD_AI_BONE = "head_ai";
    private static final String LEFT_WING_BONE = "wing_shoulder_left";
    private static final String RIGHT_WING_BONE = "wing_shoulder_right";
    /**
     * Yaw and pitch limits in degrees, shared by the head-look sampling and the firing head aim so
     * both clamp to the same range.
     */
    private static final float MAX_HEAD_YAW_DEGREES = 52.0F;
    private static final float MAX_HEAD_PITCH_DEGREES = 32.0F;
    private final DragonHeadLookController headLook = new DragonHeadLookController();
    private final DragonHandContactRelease contactRelease = new DragonHandContactRelease();
    private final DragonSpeciesProceduralPoseController flightPoseController =
            new DragonSpeciesProceduralPoseController();
    /**
     * Identity of the last baked model seen; getBakedModel compares it by reference to detect a
     * new model and reset all bone-bound state.
     */
    private ModelCache cachedBoneGeneration;
    private DragonSpeciesRigBindings cachedRigBindings;
    private final NightFuryTailLag turnResponse = new NightFuryTailLag();
    /**
     * The next three layers are built lazily with bone lookups of the current model and nulled on
     * a model change so they are rebuilt against the new bones.
     */
    private DragonTurnPoseLayer turnPoseLayer;
    private DragonTerrainFootPose terrainFootPose;
    private DragonFoodPoseHandoff foodPoseHandoff;
    private final AuthoredActionPoseReset actionPoseReset = new AuthoredActionPoseReset();

    /**
     * List order fixes the variant index used by getTextureResource, and the list size is also
     * passed to the superclass as the variant count.
     */
    private static final List<class_2960> TEXTURES = List.of(
            texture("deadly_nadder_blue"),
            texture("deadly_nadder_violet"),
            texture("deadly_nadder_green"),
            texture("deadly_nadder_pink_blue"),
            texture("deadly_nadder_purple"),
            texture("deadly_nadder_variant_1"),
            texture("deadly_nadder_variant_2"),
            texture("deadly_nadder_variant_3"),
            texture("deadly_nadder_variant_4")
    );

    DeadlyNadderModel() {
        super("deadly_nadder", TEXTURES.size());
    }

    @Override
    public class_1921 getRenderType(DeadlyNadderEntity pAnimatable, class_2960 pTexture) {
        return class_1921.method_23576(pTexture);
    }

    @Override
    public ModelCache getBakedModel(class_2960 pLocation) {
        // Reference comparison: the first call sees a null cache and binds. A call that returns
        // the same instance skips the reset, so controller state survives across frames.
        ModelCache bakedModel = super.getBakedModel(pLocation);
        if (bakedModel != cachedBoneGeneration) {
            cachedBoneGeneration = bakedModel;
            cachedRigBindings = DragonSpeciesRigBindings.resolve(
                    getAnimationProcessor(),
                    null,
                    HEAD_AI_BONE,
                    LEFT_WING_BONE,
                    RIGHT_WING_BONE,
                    null
            );
            // Every controller below may hold state tied to bones of the old model, so all are
            // cleared or nulled together.
            flightPoseController.clear();
            turnResponse.clear();
            headLook.clear();
            diveWingPose = null;
            contactRelease.clear();
            turnPoseLayer = null;
            terrainFootPose = null;
            foodPoseHandoff = null;
            actionPoseReset.clear();
        }
        return bakedModel;
    }

    @Override
    public class_2960 getTextureResource(DeadlyNadderEntity pAnimatable, BlueRenderer<DeadlyNadderEntity> pRenderer) {
        if (isUsingFallbackResources()) {
            return super.getTextureResource(pAnimatable, pRenderer);
        }
        // floorMod keeps the index within 0..8 even for a negative identity, e.g. -1 maps to 8 and
        // 10 maps to 1.
        class_2960 base = TEXTURES.get(Math.floorMod(
                DragonPreviewAppearanceIdentity.resolve(pAnimatable), TEXTURES.size()));
        return DragonSaddleTextureResolver.resolve(base, null, pAnimatable.isSaddled());
    }

    @Override
    public void handleAnimations(DeadlyNadderEntity pAnimatable, long pInstanceId, AnimationState<DeadlyNadderEntity> pAnimationState, float pPartialTick) {
        // Undo last frame's procedural offsets before the superclass re-runs the authored clips,
        // so offsets are not stacked frame after frame.
        firingHeadAim.restore();
        if (diveWingPose != null) {
            diveWingPose.restore();
        }
        if (terrainFootPose != null) {
            terrainFootPose.restore();
        }
        if (foodPoseHandoff != null) {
            foodPoseHandoff.restore();
        }
        if (cachedRigBindings != null) {
            cachedRigBindings.restoreAuthoredPose();
        }
        if (turnPoseLayer != null) {
            turnPoseLayer.restore();
        }
        super.handleAnimations(pAnimatable, pInstanceId, pAnimationState, pPartialTick);
        // In profile preview the layers have already been restored, so the preview shows only the
        // authored pose.
        if (pAnimatable.isProfilePreviewMode()) {
            return;
        }
        // Re-apply the procedural layers on top of the authored clips that the super call just applied.
        if (foodPoseHandoff != null) {
            foodPoseHandoff.reapply();
        }
        if (cachedRigBindings != null) {
            cachedRigBindings.reapplyProceduralPose();
        }
        if (turnPoseLayer != null) {
            turnPoseLayer.reapply();
        }
        if (terrainFootPose != null) {
            terrainFootPose.reapply(pAnimatable);
        }
        DragonTamingPose.reapplyFood(pAnimatable, pPartialTick, getAnimationProcessor()::getBone);
        reapplyContactRelease(pAnimatable, pPartialTick);
        // The dive-wing layer is applied only while the glide is active; once the glide ends it
        // stays allocated but is no longer applied.
        if (pAnimatable.isMountedRecoveryGlideActive()) {
            if (diveWingPose == null) {
                diveWingPose = new DragonDiveWingPose(true, getAnimationProcessor()::getBone);
            }
            diveWingPose.apply(pAnimatable, pPartialTick);
        }
        // Front camera look is computed before apply, so apply writes the aim that includes this
        // frame's camera look.
        firingHeadAim.applyFrontCameraLook(
                pAnimatable,
                getAnimationProcessor()::getBone,
                pPartialTick,
                MAX_HEAD_YAW_DEGREES,
                MAX_HEAD_PITCH_DEGREES
        );
        firingHeadAim.apply(pAnimatable, getAnimationProcessor()::getBone);
    }

    @Override
    public void setCustomAnimations(DeadlyNadderEntity pAnimatable, long pInstanceId, AnimationState<DeadlyNadderEntity> pAnimationState) {
        // Drop the previous frame's procedural layers before the authored clips run; the food
        // handoff is forgotten once the dragon is no longer inspecting or eating.
        if (terrainFootPose != null) {
            terrainFootPose.discard();
        }
        if (foodPoseHandoff != null) {
            foodPoseHandoff.discard();
            // Local copy of the handoff, read after the phase check that decides whether it is
            // forgotten.
            DragonFoodPoseHandoff handoff = foodPoseHandoff;
            NaturalDragonTamingHost.Phase phase =
                    pAnimatable.getNaturalTamingPhase();
            // Any phase other than INSPECTING or EATING, including null, makes the handoff forget
            // this dragon.
            if (phase != NaturalDragonTamingHost.Phase.INSPECTING
                    && phase != NaturalDragonTamingHost.Phase.EATING) {
                handoff.forget(pAnimatable);
            }
        }
        if (cachedRigBindings != null) {
            cachedRigBindings.discardProceduralPose();
        }
        if (turnPoseLayer != null) {
            turnPoseLayer.discard();
        }
        super.setCustomAnimations(pAnimatable, pInstanceId, pAnimationState);
        if (pAnimatable.isProfilePreviewMode()) {
            return;
        }
        // With fallback resources no procedural layer is applied, matching the texture path that
        // also defers to the superclass.
        if (isUsingFallbackResources()) {
            return;
        }
        String exclusiveClip = pAnimatable.exclusiveActionAnimationName();
        // An exclusive action clip suppresses head tracking, wing pulse and turn response. Their
        // controllers are reset so no smoothed state carries into or out of the clip.
        if (exclusiveClip != null) {
            flightPoseController.reset(pAnimatable);
            turnResponse.reset(pAnimatable);
            headLook.reset(pAnimatable);
            actionPoseReset.apply(
                    exclusiveClip,
                    getAnimation(pAnimatable, exclusiveClip),
                    getAnimationProcessor().getRegisteredBones()
            );
            if (foodPoseHandoff == null) {
                foodPoseHandoff = new DragonFoodPoseHandoff(
                        getAnimationProcessor().getRegisteredBones());
            }
            // Time is ticks plus partial tick. While the eating presentation is active the phase
            // is forced to EATING regardless of the dragon's taming phase.
            foodPoseHandoff.apply(
                    pAnimatable,
                    (double) pAnimatable.field_6012 + pAnimationState.getPartialTick(),
                    pAnimatable.isEatingPresentationActive()
                            ? NaturalDragonTamingHost.Phase.EATING
                            : pAnimatable.getNaturalTamingPhase()
            );
            if (terrainFootPose == null) {
                terrainFootPose = new DragonTerrainFootPose(getAnimationProcessor()::getBone,
                        DragonTerrainFootPose.Rig.NADDER);
            }
            terrainFootPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                    pAnimationState.isMoving());
            DragonTamingPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                    getAnimationProcessor()::getBone);
            applyContactRelease(pAnimatable, pAnimationState.getPartialTick());
            // Return here so the normal-path head, wing and turn layers never run during an
            // exclusive clip.
            return;
        }
        // Head tracking runs first and contact release last, so contact release samples the neck
        // and head rotations this pass has already written.
        applyHeadTracking(pAnimatable, pAnimationState);
        applyAgileWingResponse(pAnimatable, pAnimationState.getPartialTick());
        applyTurnResponse(pAnimatable, pAnimationState);
        if (terrainFootPose == null) {
            terrainFootPose = new DragonTerrainFootPose(getAnimationProcessor()::getBone,
                    DragonTerrainFootPose.Rig.NADDER);
        }
        terrainFootPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                pAnimationState.isMoving());
        DragonTamingPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                getAnimationProcessor()::getBone);
        applyContactRelease(pAnimatable, pAnimationState.getPartialTick());
    }

    /**
     * Contact may release only for a dragon that passes every listed check and is FRIENDLY with no
     * exclusive clip. Squared speed must be under 0.0025 (speed under 0.05) and the absolute
     * field_1351 component under 0.08.
     */
    private boolean mayReleaseContact(DeadlyNadderEntity pDragon) {
        return pDragon.method_5805()
                && pDragon.method_6181()
                && pDragon.getNaturalTamingPhase()
                == NaturalDragonTamingHost.Phase.FRIENDLY
                && pDragon.exclusiveActionAnimationName() == null
                && !pDragon.isVisuallyDowned()
                && !pDragon.isAirbornePresentationActive()
                && !pDragon.method_5816()
                && !pDragon.method_5782()
                && pDragon.method_5968() == null
                && !pDragon.isSittingAnimationActive()
                && pDragon.method_18798().method_37268() < 0.0025D
                && Math.abs(pDragon.method_18798().field_1351) < 0.08D;
    }

    private void applyContactRelease(DeadlyNadderEntity pDragon, float pPartial) {
        // If either bone is missing the controller is reset instead of sampled, so it does not
        // resume from stale values later.
        BoneCache neck = getAnimationProcessor().getBone("neck_ai");
        BoneCache head = getAnimationProcessor().getBone("head_ai");
        if (neck == null || head == null) {
            contactRelease.reset(pDragon);
            return;
        }
        // Contact requires a live dragon, an active bonding presentation and the CONTACT taming
        // phase.
        boolean contact = pDragon.method_5805()
                && pDragon.isBondingPresentationActive()
                && pDragon.getNaturalTamingPhase()
                == NaturalDragonTamingHost.Phase.CONTACT;
        // Input and output share one layout: neck X, neck Y, head X, head Y rotations.
        // writeContactRelease reads the returned array in that same order.
        float[] drawn = contactRelease.sample(
                pDragon,
                (double) pDragon.field_6012 + pPartial,
                contact,
                mayReleaseContact(pDragon),
                new float[]{
                        neck.getRotX(),
                        neck.getRotY(),
                        head.getRotX(),
                        head.getRotY()
                }
        );
        writeContactRelease(neck, head, drawn);
    }

    private void reapplyContactRelease(DeadlyNadderEntity pDragon, float pPartial) {
        boolean contact = pDragon.method_5805()
                && pDragon.isBondingPresentationActive()
                && pDragon.getNaturalTamingPhase()
                == NaturalDragonTamingHost.Phase.CONTACT;
        // Replay of this frame's sample for handleAnimations; a null result means there is nothing
        // to reapply and the bones are left alone.
        float[] drawn = contactRelease.replay(
                pDragon,
                (double) pDragon.field_6012 + pPartial,
                contact,
                mayReleaseContact(pDragon));
        if (drawn == null) return;
        BoneCache neck = getAnimationProcessor().getBone("neck_ai");
        BoneCache head = getAnimationProcessor().getBone("head_ai");
        if (neck != null && head != null) writeContactRelease(neck, head, drawn);
    }

    private void writeContactRelease(BoneCache pNeck, BoneCache pHead, float[] pDrawn) {
        // Only X and Y are overwritten; each bone keeps its current Z rotation.
        pNeck.updateRotation(pDrawn[0], pDrawn[1], pNeck.getRotZ());
        pHead.updateRotation(pDrawn[2], pDrawn[3], pHead.getRotZ());
        pNeck.resetStateChanges();
        pHead.resetStateChanges();
    }

    private void applyTurnResponse(DeadlyNadderEntity pDragon,
                                   AnimationState<DeadlyNadderEntity> pState) {
        // Dead, downed, reduced-motion or missing model data all reset the turn controller so the
        // sample restarts cleanly later.
        if (!pDragon.method_5805()
                || pDragon.isVisuallyDowned()
                || DragonConfigValues.reducedMotion()
                || pState.getData(DataTickets.ENTITY_MODEL_DATA) == null) {
            turnResponse.reset(pDragon);
            return;
        }
        // Partial tick is clamped to 0..1 before it is used as the interpolation factor.
        float partial = class_3532.method_15363(pState.getPartialTick(), 0.0F, 1.0F);
        // Epoch packs the flight-pose epoch and the mounted-flight flag, e.g. epoch 3 gives 7 when
        // mounted and 6 when not. Toggling mounted flight changes the epoch on its own.
        long epoch = pDragon.mountedFlightPoseEpoch() * 2L
                + (pDragon.isMountedFlightActive() ? 1 : 0);
        // Mounted flight feeds the negated Y body angular velocity scaled by 20. Otherwise the
        // sample uses the value interpolated by partial between field_6220 and field_6283.
        float[] pose = pDragon.isMountedFlightActive()
                ? turnResponse.sampleAngularVelocity(
                pDragon, epoch,
                pDragon.field_6012 + partial,
                -pDragon.boundedMountedFlightTelemetry().bodyAngularVelocity().y() * 20.0D)
                : turnResponse.sample(
                pDragon, epoch,
                pDragon.field_6012 + partial,
                class_3532.method_17821(partial,
                        pDragon.field_6220,
                        pDragon.field_6283));
        if (turnPoseLayer == null) {
            turnPoseLayer = new DragonTurnPoseLayer(getAnimationProcessor()::getBone,
                    DragonTurnPoseLayer.Rig.NADDER);
        }
        turnPoseLayer.apply(pose);
    }

    private void applyHeadTracking(
            DeadlyNadderEntity pAnimatable,
            AnimationState<DeadlyNadderEntity> pAnimationState
    ) {
        // Head comes from the rig bindings, while the neck is looked up by name and may be absent.
        BoneCache head = rigBindings().head();
        BoneCache neck = getAnimationProcessor().getBone("neck_ai");
        if (neck != null) {
            // The neck is zeroed before any early return, so a previous frame's procedural neck
            // rotation never lingers.
            resetProceduralHead(neck);
        }
        if (head == null) {
            return;
        }
        boolean attention = pAnimatable.isGroundAttentionPresentationActive();
        // During ground attention the Y rotation of these authored bones is zeroed, so only the
        // procedural yaw turns the head.
        if (attention) {
            for (String boneName : new String[]{
                    "neck_base", "neck_upper", "head_control", "head_pose"
            }) {
                BoneCache authored = getAnimationProcessor().getBone(boneName);
                if (authored != null) {
                    authored.setRotY(0.0F);
                    authored.resetStateChanges();
                }
            }
        }
        boolean tracking = pAnimatable.shouldUseProceduralHeadTracking();
        // Calm-look release applies only when neither attention nor tracking is active. It then
        // steers back toward zero rather than snapping the head.
        boolean releasingCalmLook = !attention && !tracking
                && pAnimatable.shouldReleaseCalmHeadLook();
        if (!attention && !tracking && !releasingCalmLook) {
            resetProceduralHead(head);
            headLook.reset(pAnimatable);
            return;
        }
        EntityModelData modelData = pAnimationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (modelData == null) {
            resetProceduralHead(head);
            headLook.reset(pAnimatable);
            return;
        }
        // Attention looks at full weight; otherwise the calm look weight comes from the dragon at
        // the current tick time.
        float lookWeight = attention
                ? 1.0F
                : pAnimatable.calmHeadLookWeight(
                        pAnimatable.field_6012 + pAnimationState.getPartialTick());
        float yaw = modelData.netHeadYaw();
        // Pitch is scaled by 0.95, e.g. a 20 degree procedural pitch becomes 19.
        float pitch = pAnimatable.proceduralHeadPitchDegrees(modelData.headPitch()) * 0.95F;
        if (releasingCalmLook) {
            yaw = 0.0F;
            pitch = 0.0F;
        }
        DragonLookPose look = headLook.sample(
                pAnimatable,
                pAnimatable.mountedFlightPoseEpoch(),
                pAnimatable.field_6012 + pAnimationState.getPartialTick(),
                yaw,
                pitch,
                MAX_HEAD_YAW_DEGREES,
                MAX_HEAD_PITCH_DEGREES,
                1.0F,
                1.0F,
                lookWeight,
                pAnimatable.method_5782()
        );
        // Degrees convert to radians, e.g. a 30 degree neck yaw becomes about 0.524 radians. The
        // neck's Z rotation is set to zero.
        if (neck != null) {
            neck.updateRotation(
                    look.neckPitch() * ((float) Math.PI / 180.0F),
                    look.neckYaw() * ((float) Math.PI / 180.0F),
                    0.0F
            );
            neck.resetStateChanges();
        }
        head.setRotY(look.headYaw() * ((float) Math.PI / 180.0F));
        head.setRotX(look.headPitch() * ((float) Math.PI / 180.0F));
        head.resetStateChanges();
    }

    private static void resetProceduralHead(BoneCache pHead) {
        pHead.setRotY(0.0F);
        pHead.setRotX(0.0F);
        pHead.resetStateChanges();
    }

    private void applyAgileWingResponse(DeadlyNadderEntity pAnimatable, float pPartialTick) {
        // Off the airborne presentation, or with reduced motion, the flight controller is reset
        // and the authored wing pose is left untouched.
        if (!pAnimatable.isAirbornePresentationActive() || DragonConfigValues.reducedMotion()) {
            flightPoseController.reset(pAnimatable);
            return;
        }
        double horizontalSpeed = Math.sqrt(pAnimatable.method_18798().method_37268());
        // Hovering pulses faster and wider than forward flight: frequency 0.86 against 0.52 and
        // amplitude 0.105 against 0.045.
        float frequency = pAnimatable.isHoverPresentationActive() ? 0.86F : 0.52F;
        float amplitude = pAnimatable.isHoverPresentationActive() ? 0.105F : 0.045F;
        float pulse = SpeciesPresentationRules.wingPulseRadians(pAnimatable.field_6012 + pPartialTick,
                horizontalSpeed, frequency, amplitude, 0.48F);
        // The pulse goes in with opposite signs for the two wing values, and both remaining values
        // are zero.
        DragonSpeciesProceduralPoseController.Pose pose = flightPoseController.sample(
                pAnimatable,
                pAnimatable.mountedFlightPoseEpoch(),
                pAnimatable.field_6012 + class_3532.method_15363(pPartialTick, 0.0F, 1.0F),
                -pulse,
                pulse,
                0.0F,
                0.0F
        );
        // The sampled pose is added to the authored baseline rather than replacing it.
        rigBindings().applyAuthoredBaselinePlus(pose);
    }

    /**
     * Binds lazily when getBakedModel has not run yet, using the same bone names as the rebind
     * there.
     */
    private DragonSpeciesRigBindings rigBindings() {
        if (cachedRigBindings == null) {
            cachedRigBindings = DragonSpeciesRigBindings.resolve(
                    getAnimationProcessor(), null, HEAD_AI_BONE,
                    LEFT_WING_BONE, RIGHT_WING_BONE, null);
        }
        return cachedRigBindings;
    }

    private static class_2960 texture(String pName) {
        return BDAResource.resource("textures/entity/deadly_nadder/" + pName + ".png");
    }
}
