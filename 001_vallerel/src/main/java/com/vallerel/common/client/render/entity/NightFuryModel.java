/*
 * Drives the Night Fury's model for the BlueLib renderer: it picks the model, animation and
 * texture resources, then layers procedural poses on top of the authored keyframe animation on
 * every frame. Each frame the renderer calls setCustomAnimations, which applies head, tail, foot,
 * flight and taming layers, and handleAnimations, which first restores those layers, lets the base
 * class evaluate keyframes, then reapplies them and adds mounted, ambient, dive and firing-aim
 * poses. The helper objects that own these layers hold bone references, so they are all dropped
 * and rebuilt lazily whenever getBakedModel sees a new baked model instance. An animation
 * generation counter, tracked per dragon, decides when the animation processor must reload and
 * clear cached snapshots.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonConfigValues;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonFlightTelemetry;
import com.vallerel.common.entity.dragon.DragonLookPose;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedAnatomyFrame;
import com.vallerel.common.entity.dragon.MountedAuthoredPose;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;
import com.vallerel.common.entity.dragon.NightFuryAmbientMotion;
import com.vallerel.common.entity.dragon.NightFuryAppearanceRules;
import com.vallerel.common.entity.dragon.NightFuryMountedLook;
import com.vallerel.common.internal.BDAResource;
import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;

import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.bone.BoneSnapshot;
import software.bluelib.loader.cache.ResourceCache;
import software.bluelib.loader.cache.animations.AnimationCache;
import software.bluelib.loader.cache.animations.keyframe.BoneAnimationCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeStackCache;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.geckolib.constant.DataTickets;
import software.bluelib.loader.geckolib.data.EntityModelData;
import software.bluelib.loader.model.BlueModel;
import software.bluelib.loader.renderer.base.BlueRenderer;

public final class NightFuryModel extends BlueModel<DragonEntity> {
    /**
     * Package-visible so other renderer code can reach the firing aim; handleAnimations restores
     * it first and applies it last in each frame.
     */
    final DragonFiringHeadAim firingHeadAim = new DragonFiringHeadAim();
    private static final class_2960 MODEL =
        BDAResource.resource("model/nightfury.geo.json");

    private static final class_2960 ANIMATION =
        BDAResource.resource("animation/nightfury.animation.json");

    /**
     * Variant skins picked by DragonPreviewAppearanceIdentity; each entry pairs a base texture
     * with the matching saddle texture built by texturePair.
     */
    private static final List<TexturePair> TEXTURES = List.of(
        texturePair("nightfury_blue"),
        texturePair("nightfury_gray"),
        texturePair("nightfury_deepblue"),
        texturePair("nightfury_dark"),
        texturePair("nightfury_yellow_eyed")
    );
    /**
     * Fixed skin pair used instead of the variant list whenever
     * NightFuryAppearanceRules.usesToothlessSkin accepts the dragon's name string.
     */
    private static final class_2960 TOOTHLESS_BASE_TEXTURE =
        BDAResource.resource("textures/entity/nightfury/nightfury_dark.png");
    private static final class_2960 TOOTHLESS_SADDLE_TEXTURE =
        BDAResource.resource("textures/entity/nightfury/nightfury_bda_saddle.png");

    /**
     * Default head look limits in degrees, used by applyHeadTracking when the dragon is neither
     * sitting nor carrying a Night Fury rider.
     */
    private static final float MAX_HEAD_YAW = 48f;
    private static final float MAX_HEAD_PITCH = 28f;
    private final DragonHeadLookController headLook = new DragonHeadLookController();
    /**
     * Shared empty array, so the saddle bone loop runs zero times until the bones are first
     * resolved.
     */
    private static final BoneCache[] NO_SADDLE_BONES = new BoneCache[0];
    /**
     * Keyed by exclusive clip name; each entry remembers the AnimationCache it was built from so a
     * reloaded clip is detected by identity.
     */
    private final Map<String, CachedAuthoredTransforms> cachedTamingActionTransforms = new HashMap<>();
    private final DragonProceduralPoseController flightPoseController =
        new DragonProceduralPoseController();
    private final NightFuryTailLag tailLag = new NightFuryTailLag();
    /**
     * The layers below bind to bones of the current baked model; they are created on first use and
     * set back to null by getBakedModel when that model changes.
     */
    private DragonTurnPoseLayer turnPoseLayer;
    private DragonTerrainFootPose terrainFootPose;
    private DragonFoodPoseHandoff foodPoseHandoff;
    private DragonActionHeadRelease actionHeadRelease;
    private NightFuryAmbientPose ambientPose;
    private DragonDiveWingPose diveWingPose;
    private MountedAuthoredPoseApplication mountedPoseApplication;
    /**
     * Identity marker of the baked model last seen; cachedRigGeneration and
     * cachedSaddleBoneGeneration are compared against it to tell whether their cached bones are
     * stale.
     */
    private ModelCache activeBakedModelGeneration;
    private ModelCache cachedRigGeneration;
    private DragonRigBindings cachedRigBindings;
    private ModelCache cachedSaddleBoneGeneration;
    private BoneCache[] cachedSaddleBones = NO_SADDLE_BONES;
    /**
     * Distinguishes "never scanned" from a scan that found no saddle bones, since both leave an
     * empty array.
     */
    private boolean saddleBonesResolved;
    private final EntityAnimationClock animationClock = new EntityAnimationClock();
    private final BDAAnimalModel.RenderedAnimatableIdentity animationIdentity =
        new BDAAnimalModel.RenderedAnimatableIdentity();
    /**
     * Weak keys let entries disappear once a dragon is no longer strongly referenced; values are
     * the animationGeneration that dragon was last prepared for.
     */
    private final Map<DragonEntity, Integer> preparedAnimationGenerations =
        new MapMaker().weakKeys().makeMap();
    /**
     * Incremented when either the baked model or the baked animation library changes, forcing
     * every dragon to rebuild its animation state once.
     */
    private int animationGeneration;
    private Object activeAnimationLibrary;
    /**
     * Registered bones captured at the last model change and handed to animationIdentity when
     * restoring a shared pose.
     */
    private BoneCache[] animationBones = new BoneCache[0];

    @Override
    public class_2960 getModelResource(
        final DragonEntity pAnimatable,
        final BlueRenderer<DragonEntity> pRenderer
    ) {
        return MODEL;
    }

    @Override
    public class_2960 getTextureResource(
        final DragonEntity pAnimatable,
        final BlueRenderer<DragonEntity> pRenderer
    ) {
        // The name check wins over the variant roll, so a named dragon ignores its appearance
        // identity entirely.
        if (NightFuryAppearanceRules.usesToothlessSkin(pAnimatable.method_5477().getString())) {
            return DragonSaddleTextureResolver.resolve(
                TOOTHLESS_BASE_TEXTURE, TOOTHLESS_SADDLE_TEXTURE,
                pAnimatable.isSaddled()
            );
        }
        // floorMod keeps the index in 0..4 even for negative identities; for example an identity
        // of -7 gives floorMod(-7, 5) = 3, selecting nightfury_dark, while 12 gives 2,
        // nightfury_deepblue.
        final int textureIndex = Math.floorMod(
            DragonPreviewAppearanceIdentity.resolve(pAnimatable),
            TEXTURES.size()
        );
        final TexturePair textures = TEXTURES.get(textureIndex);

        return DragonSaddleTextureResolver.resolve(
            textures.base(),
            textures.saddled(),
            pAnimatable.isSaddled()
        );
    }

    @Override
    public class_2960 getAnimationResource(final DragonEntity pAnimatable) {
        return ANIMATION;
    }

    /**
     * True only when both the baked model and the baked animation are already present in the
     * client caches, looked up by resource and file suffix.
     */
    boolean hasRenderResources() {
        return BDAAnimalModel.findCached(
                ResourceCache.Client.getBakedModels(),
                MODEL,
                ".geo.json"
            ) != null
            && BDAAnimalModel.findCached(
                ResourceCache.Client.getBakedAnimations(),
                ANIMATION,
                ".animation.json"
            ) != null;
    }

    @Override
    public ModelCache getBakedModel(
        final class_2960 location
    ) {
        final ModelCache bakedModel =
            super.getBakedModel(location);

        // Compares by identity, so a reload that produces a new ModelCache object triggers a full
        // reset even if its content is equal.
        if (bakedModel != activeBakedModelGeneration) {
            activeBakedModelGeneration = bakedModel;
            // Every layer below holds BoneCache references from the old model; dropping them makes
            // each one rebuild against the new bones on its next use.
            cachedRigGeneration = null;
            cachedRigBindings = null;
            flightPoseController.clear();
            tailLag.clear();
            headLook.clear();
            turnPoseLayer = null;
            terrainFootPose = null;
            foodPoseHandoff = null;
            actionHeadRelease = null;
            ambientPose = null;
            diveWingPose = null;
            mountedPoseApplication = null;
            cachedSaddleBoneGeneration = null;
            cachedSaddleBones = NO_SADDLE_BONES;
            saddleBonesResolved = false;
            // Bumping the generation makes every dragon's stored value in
            // preparedAnimationGenerations mismatch, so each reloads animations on its next frame.
            animationGeneration++;
            animationIdentity.reset();
            // Snapshot of the processor's bones taken right after the reset, used later by
            // restoreSharedPoseIfChanged.
            animationBones = getAnimationProcessor().getRegisteredBones().toArray(BoneCache[]::new);
        }

        return bakedModel;
    }

    @Override
    public class_1921 getRenderType(
        final DragonEntity pAnimatable,
        final class_2960 pTexture
    ) {
        return class_1921.method_23578(pTexture);
    }

    @Override
    public void handleAnimations(
        final DragonEntity pAnimatable,
        final long pInstanceId,
        final AnimationState<DragonEntity> pAnimationState,
        final float pPartialTick
    ) {
        // Restore steps undo the procedural changes left from the previous frame so the base class
        // evaluates keyframes from the authored state; each restore is skipped while its layer has
        // not been built yet.
        firingHeadAim.restore();
        // Partial tick is normalised once by finitePartialTick and this value, not pPartialTick,
        // is used for the rest of the method.
        final float partialTick =
            EntityAnimationClock.finitePartialTick(pPartialTick);

        if (diveWingPose != null) {
            diveWingPose.restore();
        }

        if (ambientPose != null) {
            ambientPose.restore();
        }

        if (actionHeadRelease != null) {
            actionHeadRelease.restore();
        }

        if (mountedPoseApplication != null) {
            mountedPoseApplication.restore();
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

        // The sampled clock has partialTick subtracted, so the stored TICK holds the clock value
        // without the partial tick that is passed separately to super.handleAnimations.
        pAnimationState.setData(
            DataTickets.TICK,
            animationClock.sample(
                pAnimatable.method_37908(),
                pAnimatable.method_37908().method_8510(),
                partialTick
            ) - partialTick
        );

        final Object library = BDAAnimalModel.findCached(
            ResourceCache.Client.getBakedAnimations(),
            ANIMATION,
            ".animation.json"
        );
        // A new baked animation library object counts as a new generation, just like a new baked
        // model.
        if (library != activeAnimationLibrary) {
            activeAnimationLibrary = library;
            animationGeneration++;
        }
        animationIdentity.restoreSharedPoseIfChanged(
            pAnimatable, pInstanceId, animationBones
        );
        // Dragons with no entry default to -1, which never equals a generation reached by
        // incrementing from 0 past the first change, and the generation starts at 0, so a first
        // frame at generation 0 would also rebuild since -1 != 0.
        final boolean rebuild = preparedAnimationGenerations
            .getOrDefault(pAnimatable, -1) != animationGeneration;
        getAnimationProcessor().reloadAnimations = rebuild;
        if (rebuild) {
            // Clearing the snapshot cache for this instance keeps stale bone snapshots from an
            // older rig or clip out of the reload.
            pAnimatable.getAnimatableInstanceCache()
                .getManagerForId(pInstanceId)
                .clearSnapshotCache();
        }
        super.handleAnimations(
            pAnimatable, pInstanceId, pAnimationState, partialTick
        );
        // The generation is only recorded once the processor has cleared reloadAnimations, so a
        // reload the base class did not finish is retried on the next frame.
        if (!getAnimationProcessor().reloadAnimations) {
            preparedAnimationGenerations.put(pAnimatable, animationGeneration);
        }

        // Profile previews show the plain keyframe pose; none of the reapply or extra pose layers
        // below run for them.
        if (pAnimatable.isProfilePreviewMode()) {
            return;
        }

        // Reapply steps mirror the restore steps above, putting the procedural pose from
        // setCustomAnimations back on top of the freshly evaluated keyframes.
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
        DragonTamingPose.reapplyFood(
            pAnimatable, partialTick, getAnimationProcessor()::getBone
        );
        if (mountedPoseApplication != null) {
            mountedPoseApplication.reapply(
                pAnimatable.mountedAuthoredPose(partialTick)
            );
        }
        // Mounted tail and wing additions need the anatomy frame; applyMountedAppendages re-reads
        // it and resets the lag state when it is null or asks for reduced motion.
        if (pAnimatable.mountedAnatomyFrame(partialTick) != null) {
            applyMountedAppendages(pAnimatable, partialTick);
        }

        // Built once per model generation from six named neck and head bones; getBakedModel nulls
        // it when the model changes.
        if (actionHeadRelease == null) {
            actionHeadRelease = new DragonActionHeadRelease(
                getAnimationProcessor().getBone("neck_ai"),
                getAnimationProcessor().getBone("neck_base"),
                getAnimationProcessor().getBone("neck_upper"),
                getAnimationProcessor().getBone("head_control"),
                getAnimationProcessor().getBone("head_ai"),
                getAnimationProcessor().getBone("head_pose")
            );
        }
        // The release argument is true during the CONTACT taming phase, or while the eating
        // presentation runs with an exclusive clip; the last argument is true only with no
        // exclusive clip and when none of method_5782, isVisuallyDowned and method_6581 is true.
        actionHeadRelease.apply(
            pAnimatable, (double) pAnimatable.field_6012 + partialTick,
            pAnimatable.getNaturalTamingPhase()
                == NaturalDragonTamingHost.Phase.CONTACT
                || pAnimatable.isEatingPresentationActive()
                && pAnimatable.exclusiveActionAnimationName() != null,
            pAnimatable.exclusiveActionAnimationName() == null
                && !pAnimatable.method_5782()
                && !pAnimatable.isVisuallyDowned()
                && !pAnimatable.method_6581()
        );

        if (ambientPose == null) {
            ambientPose = new NightFuryAmbientPose(
                getAnimationProcessor()::getBone
            );
        }
        ambientPose.apply(pAnimatable, partialTick);
        // The dive wing layer is created only the first time a recovery glide is active, and is
        // restored each frame from then on even when the glide has ended.
        if (pAnimatable.isMountedRecoveryGlideActive()) {
            if (diveWingPose == null) {
                diveWingPose = new DragonDiveWingPose(
                    false, getAnimationProcessor()::getBone
                );
            }
            diveWingPose.apply(pAnimatable, partialTick);
        }
        // Front camera look is limited to 95 yaw and 55 pitch, the same rider limits
        // applyHeadTracking uses, and runs before the firing aim so the aim is applied last.
        firingHeadAim.applyFrontCameraLook(
            pAnimatable, getAnimationProcessor()::getBone, partialTick,
            95f, 55f
        );
        firingHeadAim.apply(pAnimatable, getAnimationProcessor()::getBone);
    }

    /**
     * Returns null until the ambient layer has been built by a non-preview handleAnimations call.
     */
    public NightFuryAmbientMotion.Frame ambientMotionFrame(
        final DragonEntity dragon
    ) {
        return ambientPose == null ? null : ambientPose.frame(dragon);
    }

    public double ambientNextStartTick(final DragonEntity dragon) {
        // NaN stands for "no ambient layer yet", mirroring the null result of ambientMotionFrame.
        return ambientPose == null
            ? Double.NaN : ambientPose.nextStart(dragon);
    }

    /**
     * Works without the ambient layer because eligibility is evaluated statically from the dragon
     * alone.
     */
    public String ambientEligibility(final DragonEntity dragon) {
        return NightFuryAmbientPose.eligibility(dragon).reason();
    }

    @Override
    public void setCustomAnimations(
        final DragonEntity pAnimatable,
        final long pInstanceId,
        final AnimationState<DragonEntity> pAnimationState
    ) {
        // Discarding first drops whatever these layers planned for the previous frame, so the base
        // class below starts without their pending state.
        if (mountedPoseApplication != null) {
            mountedPoseApplication.discard();
        }
        if (terrainFootPose != null) {
            terrainFootPose.discard();
        }
        if (foodPoseHandoff != null) {
            foodPoseHandoff.discard();
            final NaturalDragonTamingHost.Phase phase =
                pAnimatable.getNaturalTamingPhase();
            // Food handoff memory for this dragon is kept only through the INSPECTING and EATING
            // phases and dropped in any other phase.
            if (phase != NaturalDragonTamingHost.Phase.INSPECTING
                && phase != NaturalDragonTamingHost.Phase.EATING) {
                foodPoseHandoff.forget(pAnimatable);
            }
        }
        if (cachedRigBindings != null) cachedRigBindings.discardProceduralPose();
        if (turnPoseLayer != null) {
            turnPoseLayer.discard();
        }

        super.setCustomAnimations(pAnimatable, pInstanceId, pAnimationState);

        // Previews get only the saddle visibility; every procedural layer is skipped.
        if (pAnimatable.isProfilePreviewMode()) {
            setSaddleBonesHidden(!pAnimatable.isSaddled());
            return;
        }

        final String exclusiveClip = pAnimatable.exclusiveActionAnimationName();
        // Exclusive taming clips take a separate path: look, flight and tail state are reset so
        // they do not carry over, and head tracking stays active only during CONTACT.
        if (exclusiveClip != null) {
            final boolean contact =
                pAnimatable.getNaturalTamingPhase()
                    == NaturalDragonTamingHost.Phase.CONTACT;
            if (!contact) headLook.reset(pAnimatable);
            flightPoseController.reset(pAnimatable);
            tailLag.reset(pAnimatable);
            // Must run before the food, foot and taming layers so they start from the rest pose on
            // bones the clip does not key.
            resetUnkeyedTamingActionTransforms(pAnimatable, exclusiveClip);
            if (contact) {
                applyHeadTracking(pAnimatable, pAnimationState);
            }
            if (foodPoseHandoff == null) {
                foodPoseHandoff = new DragonFoodPoseHandoff(
                    getAnimationProcessor().getRegisteredBones()
                );
            }
            foodPoseHandoff.apply(
                pAnimatable,
                (double) pAnimatable.field_6012 + pAnimationState.getPartialTick(),
                pAnimatable.getNaturalTamingPhase()
            );
            if (terrainFootPose == null) {
                terrainFootPose = new DragonTerrainFootPose(
                    getAnimationProcessor()::getBone,
                    DragonTerrainFootPose.Rig.NIGHT_FURY
                );
            }
            terrainFootPose.apply(
                pAnimatable,
                pAnimationState.getPartialTick(),
                pAnimationState.isMoving()
            );
            DragonTamingPose.apply(pAnimatable, pAnimationState.getPartialTick(),
                getAnimationProcessor()::getBone);
            // Each branch ends by syncing saddle bones, so an early return never leaves them in
            // the wrong visibility.
            setSaddleBonesHidden(!pAnimatable.isSaddled());
            return;
        }

        final MountedAuthoredPose mounted =
            pAnimatable.mountedAuthoredPose(pAnimationState.getPartialTick());
        // A mounted authored pose replaces the normal procedural stack; requireCompatible runs
        // before any mounted bones are touched.
        if (mounted != null) {
            MountedRigResourceValidation.INSTANCE.requireCompatible();
            if (mountedPoseApplication == null) {
                mountedPoseApplication = new MountedAuthoredPoseApplication(
                    getAnimationProcessor()::getBone
                );
            }
            mountedPoseApplication.apply(mounted);
            setSaddleBonesHidden(!pAnimatable.isSaddled());
            return;
        }

        // Normal path order: head look, then the combat mask that can override the neck, then
        // flight pose, tail lag, feet and the taming pose.
        applyHeadTracking(pAnimatable, pAnimationState);
        applyCombatHeadMask(pAnimatable);
        applyMountedFlightTelemetryPose(
            pAnimatable, pAnimationState.getPartialTick()
        );
        applyTailLag(pAnimatable, pAnimationState);
        if (terrainFootPose == null) {
            terrainFootPose = new DragonTerrainFootPose(
                getAnimationProcessor()::getBone,
                DragonTerrainFootPose.Rig.NIGHT_FURY
            );
        }
        terrainFootPose.apply(
            pAnimatable,
            pAnimationState.getPartialTick(),
            pAnimationState.isMoving()
        );
        DragonTamingPose.apply(pAnimatable, pAnimationState.getPartialTick(),
            getAnimationProcessor()::getBone);
        setSaddleBonesHidden(!pAnimatable.isSaddled());
    }
    /**
     * Called from handleAnimations after keyframes are reapplied, so the additions here land on
     * top of the final authored pose.
     */
    private void applyMountedAppendages(DragonEntity dragon, float partial) {
        MountedAnatomyFrame anatomy = dragon.mountedAnatomyFrame(partial);
        if (anatomy == null || anatomy.intent().reducedMotion()) {
            flightPoseController.reset(dragon);
            tailLag.reset(dragon);
            return;
        }
        partial = class_3532.method_15363(partial, 0f, 1f);
        // Doubling the epoch and adding the flight flag gives each epoch separate keys for ground
        // and flight; for example epoch 3 becomes 7 while flying and 6 on the ground, so switching
        // state restarts the lag history.
        long epoch = dragon.mountedFlightPoseEpoch() * 2L
            + (dragon.isMountedFlightActive() ? 1 : 0);
        FlightVector gaze = anatomy.rawGaze();
        // Gaze yaw in degrees from the gaze vector, limited to ±95; a gaze of x = 1, z = 0 gives
        // 90, while x = -1, z = -0.1 gives about -95.7 and is clamped to -95.
        float gazeYaw = (float) Math.clamp(Math.toDegrees(Math.atan2(
            gaze.x(), gaze.z())), -95d, 95d);
        float[] lag;
        if (dragon.isMountedFlightActive()) {
            DragonFlightTelemetry telemetry =
                dragon.boundedMountedFlightTelemetry();
            DragonProceduralPoseController.Pose pose =
                flightPoseController.sample(dragon,
                    dragon.mountedFlightPoseEpoch(),
                    dragon.field_6012 + partial, telemetry);
            // Seven tail segments, named tail_1 to tail_7, receive the flight pose additively.
            for (int i = 0; i < 7; i++) {
                addMountedAppendage("tail_" + (i + 1), pose.tailPitch(i),
                    pose.tailYaw(i), pose.tailRoll(i));
            }
            addMountedAppendage("wing_shoulder_left", pose.leftWingPitch(),
                0f, pose.leftWingRoll());
            addMountedAppendage("wing_shoulder_right",
                pose.rightWingPitch(), 0f, pose.rightWingRoll());
            // Lag in flight follows the body's yaw angular velocity, negated and scaled by 20,
            // plus the gaze yaw.
            lag = tailLag.sampleAngularVelocityAndGaze(dragon, epoch,
                dragon.field_6012 + partial,
                -telemetry.bodyAngularVelocity().y() * 20d, gazeYaw);
        } else {
            flightPoseController.reset(dragon);
            // On the ground the lag follows the interpolated body heading shifted by a quarter of
            // the gaze; a heading of 10 with a gaze yaw of 40 gives a target of 0.
            float heading = class_3532.method_17821(partial, dragon.field_6220,
                dragon.field_6283);
            lag = tailLag.sample(dragon, epoch,
                dragon.field_6012 + partial, heading - 0.25f * gazeYaw);
        }
        // Lag is written to the separate tail_N_ai bones as absolute Y rotation, replacing their
        // previous value rather than adding to it; lag must hold at least seven entries.
        for (int i = 0; i < 7; i++) {
            BoneCache bone = getAnimationProcessor().getBone(
                "tail_" + (i + 1) + "_ai"
            );
            if (bone != null) {
                bone.updateRotation(0f, lag[i], 0f);
                bone.resetStateChanges();
            }
        }
    }

    /**
     * Adds the offsets to the bone's current rotation instead of replacing it, so calling it twice
     * in one frame doubles the effect; missing bones are skipped.
     */
    private void addMountedAppendage(String name, float x, float y, float z) {
        BoneCache bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.updateRotation(
                bone.getRotX() + x, bone.getRotY() + y,
                bone.getRotZ() + z
            );
            bone.resetStateChanges();
        }
    }

    private void applyMountedFlightTelemetryPose(
        final DragonEntity pDragon, final float pPartialTick
    ) {
        // The reduced-motion setting from DragonConfigValues and a grounded dragon both reset the
        // controller so the next flight starts with fresh state.
        if (!pDragon.isMountedFlightActive()
            || DragonConfigValues.reducedMotion()) {
            flightPoseController.reset(pDragon);
            return;
        }

        final DragonFlightTelemetry telemetry =
            pDragon.boundedMountedFlightTelemetry();
        final DragonProceduralPoseController.Pose pose =
            flightPoseController.sample(
                pDragon, pDragon.mountedFlightPoseEpoch(),
                pDragon.field_6012
                    + class_3532.method_15363(pPartialTick, 0f, 1f),
                telemetry
            );
        // The sampled pose is added on top of the authored baseline through the cached rig
        // bindings.
        rigBindings().applyAuthoredBaselinePlus(pose);
    }

    /**
     * Returns every bone channel the exclusive clip does not key to the bone's initial snapshot,
     * so channels the clip leaves alone show the rest pose instead of whatever earlier layers
     * left; bones without a snapshot are untouched.
     */
    private void resetUnkeyedTamingActionTransforms(
        final DragonEntity pAnimatable,
        final String pAnimationName
    ) {
        final Map<String, AuthoredTransforms> authoredTransforms =
            getAuthoredTransforms(pAnimatable, pAnimationName);

        for (final BoneCache bone : getAnimationProcessor().getRegisteredBones()) {
            final BoneSnapshot initialSnapshot = bone.getInitialSnapshot();
            if (initialSnapshot == null) {
                continue;
            }

            // Bones absent from the clip get all three channels reset; keyed bones keep only the
            // channels that have keyframes.
            final AuthoredTransforms authored = authoredTransforms.get(bone.getName());
            if (authored == null || !authored.rotation()) {
                bone.updateRotation(
                    initialSnapshot.getRotX(),
                    initialSnapshot.getRotY(),
                    initialSnapshot.getRotZ()
                );
            }

            if (authored == null || !authored.position()) {
                bone.updatePosition(
                    initialSnapshot.getOffsetX(),
                    initialSnapshot.getOffsetY(),
                    initialSnapshot.getOffsetZ()
                );
            }

            if (authored == null || !authored.scale()) {
                bone.updateScale(
                    initialSnapshot.getScaleX(),
                    initialSnapshot.getScaleY(),
                    initialSnapshot.getScaleZ()
                );
            }
        }
    }

    private Map<String, AuthoredTransforms> getAuthoredTransforms(
        final DragonEntity pAnimatable,
        final String pAnimationName
    ) {
        final AnimationCache animation = getAnimation(pAnimatable, pAnimationName);
        final CachedAuthoredTransforms cached = cachedTamingActionTransforms.get(pAnimationName);
        // Cache hit needs both the same clip name and the same AnimationCache instance, so a
        // reloaded animation rebuilds the map.
        if (cached != null && cached.animation() == animation) {
            return cached.transforms();
        }

        final Map<String, AuthoredTransforms> authoredTransforms = new HashMap<>();
        for (final BoneAnimationCache boneAnimation : animation.boneAnimationCaches()) {
            authoredTransforms.put(
                boneAnimation.boneName(),
                new AuthoredTransforms(
                    hasKeyframes(boneAnimation.rotationKeyFrames()),
                    hasKeyframes(boneAnimation.positionKeyFrames()),
                    hasKeyframes(boneAnimation.scaleKeyFrames())
                )
            );
        }

        // The cached map is immutable, so callers cannot alter what later frames read.
        final Map<String, AuthoredTransforms> immutableTransforms = Map.copyOf(authoredTransforms);
        cachedTamingActionTransforms.put(
            pAnimationName,
            new CachedAuthoredTransforms(animation, immutableTransforms)
        );
        return immutableTransforms;
    }

    /**
     * A channel counts as keyed when any of its x, y or z stacks has at least one keyframe.
     */
    private static boolean hasKeyframes(final KeyframeStackCache<?> pKeyframes) {
        return !pKeyframes.xKeyframes().isEmpty()
            || !pKeyframes.yKeyframes().isEmpty()
            || !pKeyframes.zKeyframes().isEmpty();
    }

    /**
     * Restores only the combat neck chain to its initial pose while the dragon holds its combat head.
     */
    private void applyCombatHeadMask(final DragonEntity pAnimatable) {
        // Downed dragons and dragons not holding the combat head keep whatever neck pose earlier
        // steps produced.
        if (pAnimatable.isVisuallyDowned()) {
            return;
        }

        if (!pAnimatable.shouldHoldCombatHead()) {
            return;
        }

        rigBindings().forEachCombatNeckBone(NightFuryModel::restoreInitialPose);
    }

    /**
     * Resets rotation, position and scale together and clears change flags; a bone without a
     * snapshot is left as is.
     */
    private static void restoreInitialPose(final BoneCache pBone) {
        final BoneSnapshot initialSnapshot = pBone.getInitialSnapshot();
        if (initialSnapshot != null) {
            pBone.updateRotation(
                initialSnapshot.getRotX(),
                initialSnapshot.getRotY(),
                initialSnapshot.getRotZ()
            );
            pBone.updatePosition(
                initialSnapshot.getOffsetX(),
                initialSnapshot.getOffsetY(),
                initialSnapshot.getOffsetZ()
            );
            pBone.updateScale(
                initialSnapshot.getScaleX(),
                initialSnapshot.getScaleY(),
                initialSnapshot.getScaleZ()
            );
            pBone.resetStateChanges();
        }
    }

    private void applyHeadTracking(
        final DragonEntity pAnimatable,
        final AnimationState<DragonEntity> pAnimationState
    ) {
        // Both bones come from the rig bindings, re-resolved when the baked model changes.
        final BoneCache head = rigBindings().headAi();
        final BoneCache neck = rigBindings().neckAi();

        // The neck is zeroed before any early return, so a frame without tracking never keeps last
        // frame's neck look.
        if (neck != null) {
            resetProceduralHead(neck);
        }

        if (head == null) {
            return;
        }

        // During INVITING and CONTACT the look is released rather than aimed, so the targets below
        // are forced to zero.
        final boolean releasingLook =
            pAnimatable.getNaturalTamingPhase()
                == NaturalDragonTamingHost.Phase.INVITING
                || pAnimatable.getNaturalTamingPhase()
                    == NaturalDragonTamingHost.Phase.CONTACT;
        final boolean tracking = pAnimatable.shouldUseProceduralHeadTracking();
        final boolean releasingCalmLook = !tracking
            && pAnimatable.shouldReleaseCalmHeadLook();
        if (!tracking && !releasingLook && !releasingCalmLook) {
            resetProceduralHead(head);
            headLook.reset(pAnimatable);
            return;
        }

        final EntityModelData modelData = pAnimationState.getData(DataTickets.ENTITY_MODEL_DATA);
        // Without entity model data there is no look target, so the head is zeroed and the look
        // controller reset.
        if (modelData == null) {
            resetProceduralHead(head);
            headLook.reset(pAnimatable);
            return;
        }

        float proceduralNetHeadYaw = modelData.netHeadYaw();
        float proceduralHeadPitch =
            pAnimatable.proceduralHeadPitchDegrees(modelData.headPitch());
        if (releasingLook || releasingCalmLook) {
            proceduralNetHeadYaw = 0f;
            proceduralHeadPitch = 0f;
        }
        final boolean sitting = pAnimatable.isSittingAnimationActive();
        // Seated dragons without a rider and not releasing use the seated solver, which replaces
        // both yaw and pitch targets.
        if (sitting && !pAnimatable.hasNightFuryRider()
            && !releasingLook && !releasingCalmLook) {
            final DragonSeatedHeadAim.Aim aim = DragonSeatedHeadAim.solve(
                pAnimatable, head, neck,
                getAnimationProcessor().getBone("head_pose"),
                pAnimationState.getPartialTick(),
                proceduralNetHeadYaw, proceduralHeadPitch
            );
            proceduralNetHeadYaw = aim.yaw();
            proceduralHeadPitch = aim.pitch();
        }
        // A Night Fury rider overrides every earlier target, including the seated aim, with the
        // mounted head aim.
        if (pAnimatable.hasNightFuryRider()) {
            final NightFuryMountedLook.Aim aim = pAnimatable.mountedHeadAim();
            proceduralNetHeadYaw = aim.yaw();
            proceduralHeadPitch = aim.pitch();
        }
        final float attention = pAnimatable.calmHeadLookWeight(
            pAnimatable.field_6012 + pAnimationState.getPartialTick()
        );
        // Limits are chosen as yaw 95 and pitch 55 with a rider, yaw 120 and pitch 85 when
        // sitting, otherwise MAX_HEAD_YAW and MAX_HEAD_PITCH.
        final DragonLookPose look = headLook.sample(
            pAnimatable, pAnimatable.mountedFlightPoseEpoch(),
            pAnimatable.field_6012 + pAnimationState.getPartialTick(),
            proceduralNetHeadYaw, proceduralHeadPitch,
            pAnimatable.hasNightFuryRider() ? 95f : sitting ? 120f : MAX_HEAD_YAW,
            sitting && !pAnimatable.hasNightFuryRider() ? 85f
                : pAnimatable.hasNightFuryRider() ? 55f : MAX_HEAD_PITCH,
            1f, 1f, attention, pAnimatable.hasNightFuryRider()
        );

        if (neck != null) {
            // Look angles are in degrees; 0.017453292 converts them to radians, so a 30 degree
            // neck yaw becomes about 0.524.
            neck.updateRotation(
                look.neckPitch() * 0.017453292F,
                look.neckYaw() * 0.017453292F, 0f
            );
            neck.resetStateChanges();
        }
        head.setRotY(look.headYaw() * 0.017453292F);
        head.setRotX(look.headPitch() * 0.017453292F);
        head.setRotZ(0.0F);
        // Leveling runs after the head rotation is set so it corrects the final seated angle.
        if (sitting && !pAnimatable.hasNightFuryRider()) {
            DragonSeatedHeadAim.levelHead(
                head, getAnimationProcessor().getBone("head_pose")
            );
        }
        head.resetStateChanges();
    }

    /**
     * Zeroes only rotation; position and scale on the bone are left as they are.
     */
    private static void resetProceduralHead(final BoneCache pHead) {
        pHead.setRotY(0.0F);
        pHead.setRotX(0.0F);
        pHead.setRotZ(0.0F);
        pHead.resetStateChanges();
    }

    private void applyTailLag(final DragonEntity pDragon, final AnimationState<DragonEntity> pState) {
        // The tail lag state is reset whenever the dragon is downed, method_5805 is false, reduced
        // motion is set, or no model data exists.
        if (pDragon.isVisuallyDowned() || !pDragon.method_5805()
            || DragonConfigValues.reducedMotion()
            || pState.getData(DataTickets.ENTITY_MODEL_DATA) == null) {
            tailLag.reset(pDragon);
            return;
        }
        float partial = class_3532.method_15363(pState.getPartialTick(), 0f, 1f);
        final float heading = class_3532.method_17821(
            partial, pDragon.field_6220, pDragon.field_6283
        );
        // Same epoch key as in applyMountedAppendages, so both tail paths share one history per
        // epoch and flight state.
        long epoch = pDragon.mountedFlightPoseEpoch() * 2L
            + (pDragon.isMountedFlightActive() ? 1 : 0);
        // In flight the lag follows yaw angular velocity, on the ground it follows the
        // interpolated body heading.
        final float[] pose = pDragon.isMountedFlightActive()
            ? tailLag.sampleAngularVelocity(pDragon, epoch,
                pDragon.field_6012 + partial,
                -pDragon.boundedMountedFlightTelemetry()
                    .bodyAngularVelocity().y() * 20d)
            : tailLag.sample(pDragon, epoch,
                pDragon.field_6012 + partial, heading);
        if (turnPoseLayer == null) {
            turnPoseLayer = new DragonTurnPoseLayer(
                getAnimationProcessor()::getBone,
                DragonTurnPoseLayer.Rig.NIGHT_FURY
            );
        }
        turnPoseLayer.apply(pose);
    }
    /**
     * Re-resolves when nothing is cached or the baked model has changed since the last resolve.
     */
    private DragonRigBindings rigBindings() {
        if (cachedRigBindings == null
            || cachedRigGeneration != activeBakedModelGeneration) {
            cachedRigBindings =
                DragonRigBindings.resolve(getAnimationProcessor());
            cachedRigGeneration = activeBakedModelGeneration;
        }
        return cachedRigBindings;
    }
    /**
     * Saddle bones are any registered bones whose name contains "saddle" in any letter case;
     * children are hidden along with them.
     */
    private void setSaddleBonesHidden(final boolean pHidden) {
        // The scan runs once per baked model; afterwards only the cached array is walked.
        if (!saddleBonesResolved
            || cachedSaddleBoneGeneration != activeBakedModelGeneration) {
            cachedSaddleBones = getAnimationProcessor().getRegisteredBones().stream()
                .filter(pBone -> pBone.getName().toLowerCase(Locale.ROOT).contains("saddle"))
                .toArray(BoneCache[]::new);
            cachedSaddleBoneGeneration = activeBakedModelGeneration;
            saddleBonesResolved = true;
        }

        for (final BoneCache saddleBone : cachedSaddleBones) {
            saddleBone.setHidden(pHidden);
            saddleBone.setChildrenHidden(pHidden);
        }
    }

    /**
     * Both paths share the nightfury texture folder; the saddled variant appends _saddle, so
     * "nightfury_blue" yields nightfury_blue.png and nightfury_blue_saddle.png.
     */
    private static TexturePair texturePair(final String pName) {
        final String directory = "textures/entity/nightfury/";
        return new TexturePair(
            BDAResource.resource(directory + pName + ".png"),
            BDAResource.resource(directory + pName + "_saddle.png")
        );
    }

    private record TexturePair(class_2960 base, class_2960 saddled) {
    }

    /**
     * Pairs a computed keyed-channel map with the clip instance it came from, for the identity
     * check in getAuthoredTransforms.
     */
    private record CachedAuthoredTransforms(
        AnimationCache animation,
        Map<String, AuthoredTransforms> transforms
    ) {
    }

    /**
     * One flag per channel, true when the clip has keyframes for that channel on the bone.
     */
    private record AuthoredTransforms(boolean rotation, boolean position, boolean scale) {
    }
}
