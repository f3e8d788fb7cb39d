/*
 * Poses the Gronckle's bones each frame by layering procedural motion over the authored animation
 * clips. getBakedModel resolves the rig bindings and clears every controller whenever the baked
 * model instance changes. setCustomAnimations first discards the previous frame's procedural
 * layers and lets the superclass apply the clips. It then writes head look, flight, turn,
 * terrain-foot, taming and contact-release poses onto the bones. handleAnimations brackets the
 * superclass's processing with restore and reapply calls on the same layers, and firingHeadAim is
 * shared with GronckleRenderer, which feeds it the matrices captured in applyRotations.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonLookPose;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;

import net.minecraft.class_2960;
import net.minecraft.class_3532;

import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.geckolib.constant.DataTickets;
import software.bluelib.loader.geckolib.data.EntityModelData;
import software.bluelib.loader.renderer.base.BlueRenderer;

final class GronckleModel extends BDAAnimalModel<GronckleEntity> {

    private static final String ROOT_BONE = "root";
    private static final String HEAD_AI_BONE = "head_ai";
    private static final String LEFT_WING_BONE = "wing_shoulder_left";
    private static final String RIGHT_WING_BONE = "wing_shoulder_right";

    /**
     * Degree limits passed to the head look controller and the front camera look; in
     * applyHeavyHeadResponse, threat attention widens the yaw limit from 28 to 40.
     */
    private static final float MAX_HEAD_YAW_DEGREES = 28.0F;
    private static final float MAX_HEAD_PITCH_DEGREES = 20.0F;

    /**
     * These controllers keep state between frames. getBakedModel clears all of them when the baked
     * model changes, and reset is called with the dragon whenever a controller's layer is skipped
     * for it.
     */
    private final DragonHeadLookController headLook = new DragonHeadLookController();
    private final DragonHandContactRelease contactRelease = new DragonHandContactRelease();
    private final DragonSpeciesProceduralPoseController flightPoseController =
            new DragonSpeciesProceduralPoseController();
    /** Baked model the rig bindings were last resolved against. */
    private ModelCache cachedBoneGeneration;
    /**
     * Bindings for the root, head_ai and both wing shoulder bones; null until resolved by
     * getBakedModel or on demand by rigBindings.
     */
    private DragonSpeciesRigBindings cachedRigBindings;
    /** Trailing turn response applied to the body bones. */
    private final NightFuryTailLag turnResponse = new NightFuryTailLag();
    /**
     * Built on first use against the current bone lookup and set back to null on rebake, so they
     * are rebuilt for the new bones.
     */
    private DragonTurnPoseLayer turnPoseLayer;
    private DragonTerrainFootPose terrainFootPose;
    private DragonFoodPoseHandoff foodPoseHandoff;
    private final AuthoredActionPoseReset actionPoseReset = new AuthoredActionPoseReset();
    /**
     * Package-visible because GronckleRenderer.applyRotations passes it the pose matrices from
     * before and after its rotations.
     */
    final DragonFiringHeadAim firingHeadAim = new DragonFiringHeadAim();

    GronckleModel() {
        super("gronckle", 4);
    }

    @Override
    public class_2960 getTextureResource(GronckleEntity pAnimatable,
                                      BlueRenderer<GronckleEntity> pRenderer) {
        class_2960 base = super.getTextureResource(pAnimatable, pRenderer);
        // The saddled flag chooses the texture; null is passed as the second argument of resolve.
        return DragonSaddleTextureResolver.resolve(
                base, null, pAnimatable.isSaddled());
    }

    @Override
    public ModelCache getBakedModel(class_2960 pLocation) {
        ModelCache bakedModel = super.getBakedModel(pLocation);
        // Reference comparison: only a different ModelCache instance triggers re-resolution, so
        // getting the same baked model again costs nothing extra.
        if (bakedModel != cachedBoneGeneration) {
            cachedBoneGeneration = bakedModel;
            cachedRigBindings = DragonSpeciesRigBindings.resolve(
                    getAnimationProcessor(),
                    ROOT_BONE, HEAD_AI_BONE,
                    LEFT_WING_BONE, RIGHT_WING_BONE,
                    null);
            // Controller state refers to the old bones, so it is cleared, and the lazily built
            // layers are dropped so they are rebuilt against the new bones.
            flightPoseController.clear();
            turnResponse.clear();
            headLook.clear();
            contactRelease.clear();
            turnPoseLayer = null;
            terrainFootPose = null;
            foodPoseHandoff = null;
            actionPoseReset.clear();
        }
        return bakedModel;
    }

    @Override
    public void handleAnimations(GronckleEntity pAnimatable,
                                 long pInstanceId,
                                 AnimationState<GronckleEntity> pAnimationState,
                                 float pPartialTick) {
        // The restores run before the superclass's processing and the matching reapply calls run
        // after it, so the procedural pose set in setCustomAnimations is kept across that
        // processing.
        firingHeadAim.restore();
        if (this.terrainFootPose != null) this.terrainFootPose.restore();
        if (this.foodPoseHandoff != null) this.foodPoseHandoff.restore();
        if (cachedRigBindings != null) cachedRigBindings.restoreAuthoredPose();
        if (this.turnPoseLayer != null) this.turnPoseLayer.restore();
        super.handleAnimations(pAnimatable, pInstanceId, pAnimationState, pPartialTick);
        // In preview or while bola-restrained, only the restores happen, so the bones keep the
        // pose the superclass leaves.
        if (pAnimatable.isProfilePreviewMode() || pAnimatable.isBolaRestrained()) return;
        if (this.foodPoseHandoff != null) this.foodPoseHandoff.reapply();
        if (cachedRigBindings != null) cachedRigBindings.reapplyProceduralPose();
        if (this.turnPoseLayer != null) this.turnPoseLayer.reapply();
        if (this.terrainFootPose != null) this.terrainFootPose.reapply(pAnimatable);
        // Taming food, contact release and both head-aim steps run after the layer reapplies, so
        // they write last and their bone values win.
        DragonTamingPose.reapplyFood(
                pAnimatable, pPartialTick, getAnimationProcessor()::getBone);
        reapplyContactRelease(pAnimatable, pPartialTick);
        firingHeadAim.applyFrontCameraLook(pAnimatable, getAnimationProcessor()::getBone,
                pPartialTick, MAX_HEAD_YAW_DEGREES, MAX_HEAD_PITCH_DEGREES);
        firingHeadAim.apply(pAnimatable, getAnimationProcessor()::getBone);
    }

    @Override
    public void setCustomAnimations(GronckleEntity pAnimatable,
                                    long pInstanceId,
                                    AnimationState<GronckleEntity> pAnimationState) {
        // Last frame's procedural layers are discarded before the superclass applies the clips, so
        // this frame builds on the clip pose rather than on stale offsets.
        if (this.terrainFootPose != null) this.terrainFootPose.discard();
        if (this.foodPoseHandoff != null) {
            this.foodPoseHandoff.discard();
            NaturalDragonTamingHost.Phase tamingPhase =
                    pAnimatable.getNaturalTamingPhase();
            // The food handoff keeps its memory of this dragon only while the taming phase is
            // INSPECTING or EATING; any other phase makes it forget.
            if (tamingPhase != NaturalDragonTamingHost.Phase.INSPECTING
                    && tamingPhase != NaturalDragonTamingHost.Phase.EATING) {
                this.foodPoseHandoff.forget(pAnimatable);
            }
        }
        if (cachedRigBindings != null) {
            cachedRigBindings.discardProceduralPose();
        }
        if (this.turnPoseLayer != null) this.turnPoseLayer.discard();
        super.setCustomAnimations(pAnimatable, pInstanceId, pAnimationState);
        if (pAnimatable.isProfilePreviewMode()) return;
        // A restrained dragon gets no procedural pose; every controller is reset so none holds
        // state from before the restraint.
        if (pAnimatable.isBolaRestrained()) {
            flightPoseController.reset(pAnimatable);
            turnResponse.reset(pAnimatable);
            headLook.reset(pAnimatable);
            contactRelease.reset(pAnimatable);
            if (this.foodPoseHandoff != null) this.foodPoseHandoff.forget(pAnimatable);
            return;
        }

        // With fallback resources all procedural layers are skipped and the bones keep the
        // superclass's pose.
        if (isUsingFallbackResources()) return;
        String exclusiveClip = pAnimatable.exclusiveActionAnimationName();
        // An exclusive action clip takes over the head, flight and turn bones. Those controllers
        // are reset and actionPoseReset is applied with the clip's animation, while the food,
        // terrain-foot, taming and contact layers still run before returning.
        if (exclusiveClip != null) {
            flightPoseController.reset(pAnimatable);
            turnResponse.reset(pAnimatable);
            headLook.reset(pAnimatable);
            actionPoseReset.apply(
                    exclusiveClip,
                    getAnimation(pAnimatable, exclusiveClip),
                    getAnimationProcessor().getRegisteredBones());
            if (this.foodPoseHandoff == null) {
                this.foodPoseHandoff = new DragonFoodPoseHandoff(
                        getAnimationProcessor().getRegisteredBones());
            }
            this.foodPoseHandoff.apply(
                    pAnimatable,
                    pAnimatable.field_6012 + (double) pAnimationState.getPartialTick(),
                    pAnimatable.getNaturalTamingPhase());
            if (this.terrainFootPose == null) {
                this.terrainFootPose = new DragonTerrainFootPose(
                        getAnimationProcessor()::getBone, DragonTerrainFootPose.Rig.GRONCKLE);
            }
            this.terrainFootPose.apply(
                    pAnimatable, pAnimationState.getPartialTick(),
                    pAnimationState.isMoving());
            DragonTamingPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                    getAnimationProcessor()::getBone);
            applyContactRelease(pAnimatable, pAnimationState.getPartialTick());
            return;
        }
        // Normal path: head, flight and turn write first, then terrain feet, taming and contact
        // release write on top of them.
        applyHeavyHeadResponse(pAnimatable, pAnimationState);
        applyFlightResponse(pAnimatable, pAnimationState.getPartialTick());
        applyTurnResponse(pAnimatable, pAnimationState);
        if (this.terrainFootPose == null) {
            this.terrainFootPose = new DragonTerrainFootPose(
                    getAnimationProcessor()::getBone, DragonTerrainFootPose.Rig.GRONCKLE);
        }
        this.terrainFootPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                pAnimationState.isMoving());
        DragonTamingPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                getAnimationProcessor()::getBone);
        applyContactRelease(pAnimatable, pAnimationState.getPartialTick());
    }

    /**
     * Contact release may proceed only when all of these hold: phase FRIENDLY, no exclusive clip,
     * no threat attention, method_5968 null, method_37268 of the velocity under 0.0025 (a square
     * root under 0.05, the value applyFlightResponse calls horizontal speed) and field_1351 within
     * ±0.08.
     */
    private boolean mayReleaseContact(GronckleEntity pDragon) {
        return pDragon.method_5805()
                && pDragon.method_6181()
                && pDragon.getNaturalTamingPhase()
                        == NaturalDragonTamingHost.Phase.FRIENDLY
                && pDragon.exclusiveActionAnimationName() == null
                && !pDragon.isThreatAttentionActive()
                && !pDragon.method_6581()
                && !pDragon.method_5816()
                && !pDragon.method_5782()
                && pDragon.method_5968() == null
                && !pDragon.method_24345()
                && !pDragon.method_6172()
                && pDragon.method_18798().method_37268() < 0.0025
                && Math.abs(pDragon.method_18798().field_1351) < 0.08;
    }

    /**
     * Calling equals on the constant makes a null clip name give false rather than throw.
     */
    private boolean hasContactPose(GronckleEntity pDragon) {
        return pDragon.method_5805()
                && pDragon.getNaturalTamingPhase()
                        == NaturalDragonTamingHost.Phase.CONTACT
                && "animation.bda.gronckle.taming_contact".equals(
                        pDragon.exclusiveActionAnimationName());
    }

    /**
     * Samples the release from the neck_ai and head_ai X/Y rotations the clips just set; if either
     * bone is missing, the controller is reset instead.
     */
    private void applyContactRelease(GronckleEntity pDragon,
                                     float pPartialTick) {
        BoneCache neck = getAnimationProcessor().getBone("neck_ai");
        BoneCache head = getAnimationProcessor().getBone("head_ai");
        if (neck == null || head == null) {
            contactRelease.reset(pDragon);
            return;
        }
        // The array order is neck X, neck Y, head X, head Y, and writeContactRelease reads the
        // result in that same order.
        float[] drawn = contactRelease.sample(
                pDragon,
                pDragon.field_6012 + (double) pPartialTick,
                hasContactPose(pDragon),
                mayReleaseContact(pDragon),
                new float[] {
                        neck.getRotX(), neck.getRotY(),
                        head.getRotX(), head.getRotY()
                });
        writeContactRelease(neck, head, drawn);
    }

    private void reapplyContactRelease(GronckleEntity pDragon,
                                       float pPartialTick) {
        // Replays the release after the superclass's processing; a null result means there is
        // nothing to replay, and the bones are left alone.
        float[] drawn = contactRelease.replay(
                pDragon, pDragon.field_6012 + (double) pPartialTick,
                hasContactPose(pDragon), mayReleaseContact(pDragon));
        if (drawn == null) return;
        BoneCache neck = getAnimationProcessor().getBone("neck_ai");
        BoneCache head = getAnimationProcessor().getBone("head_ai");
        if (neck == null || head == null) return;
        writeContactRelease(neck, head, drawn);
    }

    private void writeContactRelease(
            BoneCache pNeck, BoneCache pHead, float[] pDrawn) {
        // Only X and Y come from the sample; each bone keeps its current Z rotation.
        pNeck.updateRotation(pDrawn[0], pDrawn[1], pNeck.getRotZ());
        pHead.updateRotation(pDrawn[2], pDrawn[3], pHead.getRotZ());
        pNeck.resetStateChanges();
        pHead.resetStateChanges();
    }

    private void applyTurnResponse(GronckleEntity pDragon,
                                   AnimationState<GronckleEntity> pState) {
        // Any of these conditions resets the turn controller, and the turn layer is not applied
        // this frame.
        if (!pDragon.method_5805()
                || DragonConfigValues.reducedMotion()
                || pDragon.isThreatAttentionActive()
                || pState.getData(DataTickets.ENTITY_MODEL_DATA) == null) {
            turnResponse.reset(pDragon);
            return;
        }
        float partialTick = class_3532.method_15363(pState.getPartialTick(), 0F, 1F);
        // Doubling the flight epoch and adding one during mounted flight gives each state its own
        // key. For example, epoch 3 gives 7 in flight and 6 otherwise, so toggling flight changes
        // the value the controller sees.
        long epoch = pDragon.mountedFlightPoseEpoch() * 2L
                + (pDragon.isMountedFlightActive() ? 1 : 0);
        // In mounted flight the turn input is the negated y of the telemetry body angular velocity
        // times 20; otherwise it is method_17821 over partialTick, field_6220 and field_6283.
        float[] pose = pDragon.isMountedFlightActive()
                ? turnResponse.sampleAngularVelocity(pDragon, epoch,
                        pDragon.field_6012 + partialTick,
                        -pDragon.boundedMountedFlightTelemetry().bodyAngularVelocity().y() * 20D)
                : turnResponse.sample(pDragon, epoch,
                        pDragon.field_6012 + partialTick,
                        class_3532.method_17821(partialTick, pDragon.field_6220, pDragon.field_6283));
        if (turnPoseLayer == null) {
            turnPoseLayer = new DragonTurnPoseLayer(
                    getAnimationProcessor()::getBone,
                    DragonTurnPoseLayer.Rig.GRONCKLE);
        }
        turnPoseLayer.apply(pose);
    }

    private void applyHeavyHeadResponse(
            GronckleEntity pAnimatable,
            AnimationState<GronckleEntity> pAnimationState) {
        // The neck is zeroed every frame before any head check, so it keeps no clip rotation
        // unless the look result below writes one.
        BoneCache head = rigBindings().head();
        BoneCache neck = getAnimationProcessor().getBone("neck_ai");
        if (neck != null) {
            neck.updateRotation(0F, 0F, 0F);
            neck.resetStateChanges();
        }
        if (head == null) {
            return;
        }
        NaturalDragonTamingHost.Phase tamingPhase = pAnimatable.getNaturalTamingPhase();
        // While eating, when method_5816 is true, or in the INSPECTING, INVITING and CONTACT
        // taming phases, the head yaw and pitch are zeroed and the look controller is reset.
        if (pAnimatable.isEatingPresentationActive()
                || pAnimatable.method_5816()
                || tamingPhase == NaturalDragonTamingHost.Phase.INSPECTING
                || tamingPhase == NaturalDragonTamingHost.Phase.INVITING
                || tamingPhase == NaturalDragonTamingHost.Phase.CONTACT) {
            headLook.reset(pAnimatable);
            head.setRotY(0F);
            head.setRotX(0F);
            head.resetStateChanges();
            return;
        }
        EntityModelData modelData = pAnimationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (modelData == null) {
            headLook.reset(pAnimatable);
            head.setRotY(0F);
            head.setRotX(0F);
            head.resetStateChanges();
            return;
        }

        float yaw = modelData.netHeadYaw();
        float pitch = pAnimatable.proceduralHeadPitchDegrees(modelData.headPitch());
        boolean threatAttention = pAnimatable.isThreatAttentionActive();
        // Threat attention raises the yaw limit from 28 to 40 degrees and changes the next two
        // factors from 0.58 and 0.52 to 1 and 0.85.
        DragonLookPose look = headLook.sample(pAnimatable,
                pAnimatable.mountedFlightPoseEpoch(),
                pAnimatable.field_6012 + pAnimationState.getPartialTick(),
                yaw, pitch,
                threatAttention ? 40F : MAX_HEAD_YAW_DEGREES,
                MAX_HEAD_PITCH_DEGREES,
                threatAttention ? 1F : 0.58F,
                threatAttention ? 0.85F : 0.52F,
                1F,
                pAnimatable.method_5782());
        if (neck != null) {
            // Look outputs are in degrees, and 0.017453292 is pi/180, so 28 degrees becomes about
            // 0.489 radians.
            neck.updateRotation(
                    look.neckPitch() * 0.017453292F,
                    look.neckYaw() * 0.017453292F,
                    0F);
            neck.resetStateChanges();
        }
        head.setRotY(look.headYaw() * 0.017453292F);
        head.setRotX(look.headPitch() * 0.017453292F);
        head.resetStateChanges();
    }

    private void applyFlightResponse(GronckleEntity pAnimatable, float pPartialTick) {
        // The flight response runs only when method_6581 is true and reduced motion is off;
        // otherwise the flight controller is reset.
        if (!pAnimatable.method_6581() || DragonConfigValues.reducedMotion()) {
            flightPoseController.reset(pAnimatable);
            return;
        }
        // Render time is field_6012 plus the partial tick passed through method_15363 with bounds
        // 0 and 1.
        float renderTime = pAnimatable.field_6012
                + class_3532.method_15363(pPartialTick, 0F, 1F);
        double horizontalSpeed = Math.sqrt(pAnimatable.method_18798().method_37268());
        float pulse = SpeciesPresentationRules.wingPulseRadians(
                renderTime, horizontalSpeed, 1.18F, 0.06F, 0.82F);
        // Heave is a sine of render time with amplitude 0.018 and a period of 2π/0.22, about 28.6
        // units of render time.
        float heave = (float) Math.sin(renderTime * 0.22F) * 0.018F;
        float turnLag = SpeciesPresentationRules.bankFromTurn(
                pAnimatable.field_6220, pAnimatable.field_6283, 0.12F, 3.5F)
                * 0.017453292F;
        // The two wings get opposite-signed pulses and the turn lag is negated; rigBindings then
        // adds the sampled pose on top of the authored baseline.
        DragonSpeciesProceduralPoseController.Pose pose =
                flightPoseController.sample(pAnimatable,
                        pAnimatable.mountedFlightPoseEpoch(), renderTime,
                        -pulse, pulse, heave, -turnLag);
        rigBindings().applyAuthoredBaselinePlus(pose);
    }

    /**
     * Resolves on demand, with the same bone names as getBakedModel, when that method has not yet
     * resolved the bindings.
     */
    private DragonSpeciesRigBindings rigBindings() {
        if (cachedRigBindings == null) {
            cachedRigBindings = DragonSpeciesRigBindings.resolve(getAnimationProcessor(),
                    ROOT_BONE, HEAD_AI_BONE, LEFT_WING_BONE, RIGHT_WING_BONE, null);
        }
        return cachedRigBindings;
    }
}
