/*
 * Supplies the model, animation and texture resources used to draw a mob, and switches to packaged
 * fallback assets when the named ones are absent or fail validation. getBakedModel tracks the
 * active baked model and gives each one a rig state with a generation number.
 * prepareAnimationResources and completeAnimationResources compare that generation per animatable
 * to decide when the animation processor must rebuild its queues. handleAnimations samples the
 * clock and prepares resources, then either replays a cached pose for an animatable beyond the
 * full-rate distance or runs the full pass and caches its result. One model's bones serve every
 * animatable it draws, so initial transforms are restored whenever the rendered animatable or
 * model changes, and bones whose runtime transforms leave the allowed ranges are reset.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.BDAConfig;
import com.vallerel.common.BDAConstants;
import com.vallerel.common.entity.animal.BDAFlyingBird;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.internal.BDAResource;
import com.google.common.collect.MapMaker;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1432;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.bone.BoneSnapshot;
import software.bluelib.loader.cache.ResourceCache;
import software.bluelib.loader.cache.animations.AnimationCache;
import software.bluelib.loader.cache.animations.AnimationLibraryCache;
import software.bluelib.loader.cache.animations.keyframe.BoneAnimationCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeStackCache;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.CubeCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.geckolib.constant.DataTickets;
import software.bluelib.loader.geckolib.math.MathValue;
import software.bluelib.loader.model.BlueModel;
import software.bluelib.loader.renderer.base.BlueRenderer;

/**
 * The generic bound lets the same instance be used both as a class_1297 and as a BlueAnimatable;
 * setCustomAnimations and prepareAnimationResources rely on the BlueAnimatable side to reach the
 * per-instance animation manager.
 */
class BDAAnimalModel<T extends class_1297 & BlueAnimatable> extends BlueModel<T> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final class_2960 FALLBACK_MODEL = BDAResource.resource("model/fallback.geo.json");
    private static final class_2960 FALLBACK_ANIMATION = BDAResource.resource("animation/fallback.animation.json");
    private static final class_2960 FALLBACK_TEXTURE = BDAResource.resource("textures/entity/fallback/fallback_0.png");
    /**
     * Runtime limits are checked after animation, while MAX_BAKED_COORDINATE bounds only the
     * loaded model geometry; rotation uses the same 4π radian bound in both places.
     */
    private static final float MAX_RUNTIME_SCALE   = 4.0F;
    private static final float MAX_RUNTIME_POSITION= 128.0F;
    private static final float MAX_RUNTIME_ROTATION= (float) (Math.PI * 4.0);
    private static final double MAX_BAKED_COORDINATE = 1024.0D;

    private final class_2960 modelResource;
    private final class_2960 animationResource;
    private final class_2960[] textureResources;
    /**
     * Keyed by the model resource, so a later call for the same model with a different animation
     * resource misses the cache and validates again.
     */
    private final Map<class_2960, ResourceValidation> resourceValidation = new HashMap<>();
    /**
     * Rig states are kept per requested resource so that switching back to a model reuses its bone
     * array and generation instead of allocating a new generation.
     */
    private final Map<class_2960, BakedRigState> bakedRigStates = new HashMap<>();
    private ModelCache activeModel;
    private BakedRigState activeRigState;
    private BoneCache[] activeBones = new BoneCache[0];
    /**
     * Weak keys let entries disappear once an animatable is no longer referenced elsewhere; the
     * value is the model generation whose animation queues were last fully built for that
     * animatable.
     */
    private final Map<T, Integer> preparedAnimationGenerations =
            new MapMaker().weakKeys().makeMap();
    /**
     * Holds, per animatable, the last full-pass pose used for distant level-of-detail replay;
     * entries are removed whenever a pose cannot be captured or replayed.
     */
    private final Map<T, CachedAnimationPose> cachedAnimationPoses =
            new MapMaker().weakKeys().makeMap();
    /**
     * activeModelGeneration is the generation of the current rig, and nextModelGeneration is a
     * counter that is pre-incremented, so the first rig gets generation 1 and an unprepared
     * animatable's default of -1 never matches.
     */
    private int activeModelGeneration;
    private int nextModelGeneration;
    /**
     * Remembers which animatable and instance last posed the shared bones, so a different one
     * triggers a reset to initial transforms first.
     */
    private final RenderedAnimatableIdentity renderedAnimatableIdentity = new RenderedAnimatableIdentity();
    /**
     * Set after the first repair warning, so each model instance logs the unsafe-transform message
     * at most once.
     */
    private boolean runtimeTransformRepairReported;
    private final EntityAnimationClock animationClock = new EntityAnimationClock();

    /**
     * A non-positive texture count is rejected here, which keeps the floorMod in
     * stableTextureIndex from ever dividing by zero for this model.
     */
    BDAAnimalModel(String pMobName, int pTextureCount) {
        if (pTextureCount <= 0) {
            throw new IllegalArgumentException("Animal models require at least one texture");
        }
        this.modelResource = BDAResource.resource("model/" + pMobName + ".geo.json");
        this.animationResource = BDAResource.resource("animation/" + pMobName + ".animation.json");
        this.textureResources = new class_2960[pTextureCount];
        // With pMobName "heron" and pTextureCount 3, this builds textures/entity/heron/heron_0.png
        // through heron_2.png, indexed 0 to 2.
        for (int index = 0; index < pTextureCount; index++) {
            this.textureResources[index] = BDAResource.resource(
                    "textures/entity/" + pMobName + "/" + pMobName + "_" + index + ".png");
        }
    }

    @Override public class_2960 getModelResource(T pAnimatable, BlueRenderer<T> pRenderer) {
        return isUsingFallbackResources(pAnimatable) ? FALLBACK_MODEL : modelResource(pAnimatable);
    }

    @Override public class_2960 getTextureResource(T pAnimatable, BlueRenderer<T> pRenderer) {
        if (isUsingFallbackResources(pAnimatable)) return FALLBACK_TEXTURE;
        return textureResource(pAnimatable);
    }

    /**
     * A DragonProfileHost takes its identity from DragonPreviewAppearanceIdentity.resolve, and
     * anything else uses the hashCode of method_5667(). Equal identities therefore pick the same
     * texture on every frame.
     */
    protected class_2960 textureResource(T pAnimatable) {
        int appearanceIdentity = pAnimatable instanceof DragonProfileHost dragon
                ? DragonPreviewAppearanceIdentity.resolve(dragon) : pAnimatable.method_5667().hashCode();
        int textureIndex = stableTextureIndex(appearanceIdentity, textureResources.length);
        return textureResources[textureIndex];
    }
    @Override public class_2960 getAnimationResource(T pAnimatable) {
        return isUsingFallbackResources(pAnimatable) ? FALLBACK_ANIMATION : animationResource(pAnimatable);
    }
    protected class_2960 modelResource(T pAnimatable) { return modelResource; }
    protected class_2960 animationResource(T pAnimatable) { return animationResource; }
    @Override public class_1921 getRenderType(T pAnimatable, class_2960 pTexture) {
        return class_1921.method_23578(pTexture);
    }

    /**
     * Returns false while either baked map is still empty. Otherwise it requires both the model
     * and the animation, fallback or named, to resolve through findCached's suffix lookup.
     */
    final boolean hasRenderResources(T pAnimatable) {
        Map<class_2960, ModelCache> models = ResourceCache.Client.getBakedModels();
        Map<class_2960, AnimationLibraryCache> animations = ResourceCache.Client.getBakedAnimations();
        if (models.isEmpty() || animations.isEmpty()) return false;
        boolean fallback = isUsingFallbackResources(pAnimatable);
        return findCached(models, fallback ? FALLBACK_MODEL : modelResource(pAnimatable), ".geo.json") != null
                && findCached(animations,
                fallback ? FALLBACK_ANIMATION : animationResource(pAnimatable),
                ".animation.json") != null;
    }

    /**
     * Overrides the lookup to keep the rig state, bone array and generation in step with whichever
     * baked model the superclass returns.
     */
    @Override public ModelCache getBakedModel(class_2960 pResource) {
        ModelCache requestedModel = findCached(ResourceCache.Client.getBakedModels(), pResource, ".geo.json");
        // Before a different model becomes active, both the outgoing and the incoming model are
        // reset to their initial bone transforms. This keeps a pose left on one set of bones from
        // showing up the next time that model is drawn.
        if (requestedModel != null && requestedModel != activeModel) {
            restoreInitialTransforms(activeModel);
            restoreInitialTransforms(requestedModel);
        }
        // The registered bones below are read after this super call returns, so the rig captures
        // the processor's bone list as it stands once the new model is in place.
        ModelCache bakedModel = super.getBakedModel(pResource);
        if (bakedModel != activeModel) {
            activeModel = bakedModel;
            BakedRigState rig = bakedRigStates.get(pResource);
            // A stored rig is reused only if it was built for this exact model instance. A reload
            // that produces a new ModelCache for the same resource gets a fresh bone array and a
            // new generation.
            if (rig == null || rig.model != bakedModel) {
                rig = new BakedRigState(bakedModel,
                        getAnimationProcessor().getRegisteredBones().toArray(BoneCache[]::new),
                        ++nextModelGeneration);
                bakedRigStates.put(pResource, rig);
            }
            activeRigState = rig;
            activeBones = rig.bones;
            activeModelGeneration = rig.generation;
            // Clearing the identity makes the next prepareAnimationResources restore initial
            // transforms on the new bone array, even for the animatable that was drawn last.
            renderedAnimatableIdentity.reset();
        }
        return bakedModel;
    }

    /**
     * Preparation has to run before the level-of-detail check, because it can bump
     * activeModelGeneration, and both pose reuse and pose capture compare against that value.
     */
    @Override public void handleAnimations(T pAnimatable, long pInstanceId,
                                           software.bluelib.loader.animation.AnimationState<T> pAnimationState,
                                           float pPartialTick) {
        pPartialTick = EntityAnimationClock.finitePartialTick(pPartialTick);
        // The tick stored for the animation system is the clock sample minus the partial tick,
        // taken from method_37908() and its method_8510() value.
        pAnimationState.setData(DataTickets.TICK,
                animationClock.sample(
                                pAnimatable.method_37908(), pAnimatable.method_37908().method_8510(), pPartialTick)
                        - pPartialTick);
        prepareAnimationResources(pAnimatable, pInstanceId);
        LodContext lodContext = lodContext(pAnimatable);
        // Cached poses are looked up only for distant candidates, so a full-rate animatable never
        // reads an old pose even if one is still stored.
        CachedAnimationPose cachedPose = lodContext.distantLodCandidate() ? cachedAnimationPoses.get(pAnimatable) : null;
        // Reuse needs a matching generation, instance and bone count, and a full pass within the
        // last tickInterval ticks. Anything else falls through to the full animation pass.
        if (shouldReuseDistantPose(lodContext, pAnimatable.field_6012, activeModelGeneration,
                pInstanceId, activeBones.length, cachedPose)) {
            // On reuse the stored transforms are written back, and custom animations and
            // sanitising run on top. The result is then captured again without moving
            // lastFullAnimationTick, so the reuse window is still measured from the last full
            // pass.
            if (cachedPose.apply(activeModelGeneration, pInstanceId, activeBones)) {
                setCustomAnimations(pAnimatable, pInstanceId, pAnimationState);
                if (!cachedPose.capture(activeBones)) cachedAnimationPoses.remove(pAnimatable);
                return;
            }
            cachedAnimationPoses.remove(pAnimatable);
        }
        // The full pass runs here. completeAnimationResources then records the generation only if
        // the processor is no longer flagged for reload.
        super.handleAnimations(pAnimatable, pInstanceId, pAnimationState, pPartialTick);
        completeAnimationResources(pAnimatable);
        // A pose produced while the processor was flagged for reload is not cached, and the
        // animatable's stored pose is dropped so the next frame does another full pass.
        if (getAnimationProcessor().reloadAnimations) {
            cachedAnimationPoses.remove(pAnimatable);
            return;
        }
        // For a distant candidate, an existing pose object is reused when it still matches the
        // generation, instance and bone count. Otherwise a new one sized to activeBones is
        // created, and a capture that fails removes the entry.
        if (lodContext.distantLodCandidate()) {
            CachedAnimationPose pose = cachedPose;
            if (pose == null || !pose.matches(activeModelGeneration, pInstanceId, activeBones.length)) {
                pose = new CachedAnimationPose(activeModelGeneration, pInstanceId, activeBones.length);
            }
            if (pose.capture(activeBones)) {
                pose.markFullAnimationTick(pAnimatable.field_6012);
                cachedAnimationPoses.put(pAnimatable, pose);
            } else {
                cachedAnimationPoses.remove(pAnimatable);
            }
        }
    }

    /**
     * Resolves the animation library currently in use, updates generations, resets shared bones if
     * a different animatable is being drawn, and sets the processor's reload flag for this
     * animatable.
     */
    final void prepareAnimationResources(T pAnimatable, long pInstanceId) {
        AnimationLibraryCache animations = findCached(
                ResourceCache.Client.getBakedAnimations(), getAnimationResource(pAnimatable),
                ".animation.json");
        // A different animation library under the same rig counts as a new generation. Every
        // animatable's recorded generation then stops matching, and each gets its queues rebuilt.
        if (activeRigState != null && activeRigState.animations != animations) {
            activeRigState.animations = animations;
            activeRigState.generation = ++nextModelGeneration;
            activeModelGeneration = activeRigState.generation;
        }
        renderedAnimatableIdentity.restoreSharedPoseIfChanged(pAnimatable, pInstanceId, activeBones);
        // An animatable with no entry reads -1, which never equals a generation handed out here,
        // so its first render always rebuilds.
        boolean rebuildQueues = preparedAnimationGenerations.getOrDefault(pAnimatable, -1)
                != activeModelGeneration;
        // The flag is set on every call, false as well as true, so a reload requested for one
        // animatable does not carry over to the next.
        getAnimationProcessor().reloadAnimations = rebuildQueues;
        if (rebuildQueues) {
            BlueAnimatable blueAnimatable = (BlueAnimatable) pAnimatable;
            blueAnimatable.getAnimatableInstanceCache()
                    .getManagerForId(pInstanceId).clearSnapshotCache();
        }
    }

    /**
     * Call after the full animation pass. Recording the generation only when the reload flag is
     * clear means an incomplete rebuild is retried on the next frame.
     */
    final void completeAnimationResources(T pAnimatable) {
        if (!getAnimationProcessor().reloadAnimations) {
            preparedAnimationGenerations.put(pAnimatable, activeModelGeneration);
        }
    }

    /**
     * Returns FULL_RATE when the animatable is a class_1432, when no config is loaded, when level
     * of detail is disabled, when the interval is 1 or less, or when method_1560() returns null.
     */
    private LodContext lodContext(T pAnimatable) {
        BDAConfig config = BDAConstants.config;
        if (pAnimatable instanceof class_1432 || config == null || !config.animationLodEnabled
                || config.distantAnimationTickInterval <= 1) {
            return LodContext.FULL_RATE;
        }
        class_310 minecraft = class_310.method_1551();
        class_1297 camera = minecraft.method_1560();
        if (camera == null) return LodContext.FULL_RATE;
        double distanceSquared = pAnimatable.method_5858(camera);
        int fullDistance = Math.max(1, config.fullAnimationDistanceBlocks);
        // fullDistance is at least 1 and is compared squared. With 32 blocks the threshold is
        // 1024, so a squared distance of 1500 becomes distant. A non-finite distance stays at full
        // rate.
        if (!Double.isFinite(distanceSquared) || distanceSquared <= (double) fullDistance * fullDistance) {
            return LodContext.FULL_RATE;
        }
        // The interval is clamped to 1..10, so a configured value of 15 animates distant
        // animatables fully every 10 ticks.
        return new LodContext(true, Math.min(10, Math.max(1, config.distantAnimationTickInterval)));
    }

    /**
     * Kept static and free of client state, so the reuse decision depends only on its arguments.
     */
    static boolean shouldReuseDistantPose(LodContext pContext, int pCurrentTick, int pModelGeneration,
                                          long pInstanceId, int pBoneCount, CachedAnimationPose pPose) {
        if (!pContext.distantLodCandidate() || pContext.tickInterval() <= 1 || pPose == null
                || !pPose.matches(pModelGeneration, pInstanceId, pBoneCount)) return false;
        // With the last full tick at 100 and an interval of 4, ticks 100 to 103 reuse the pose and
        // tick 104 runs fully. A negative elapsed count, from a counter that went backwards, also
        // forces a full pass.
        int elapsedTicks = pCurrentTick - pPose.lastFullAnimationTick();
        return elapsedTicks >= 0 && elapsedTicks < pContext.tickInterval();
    }

    @Override public void setCustomAnimations(T pAnimatable, long pInstanceId,
                                              software.bluelib.loader.animation.AnimationState<T> pAnimationState) {
        super.setCustomAnimations(pAnimatable, pInstanceId, pAnimationState);
        BlueAnimatable blueAnimatable = (BlueAnimatable) pAnimatable;
        AnimatableManager<?> manager = blueAnimatable.getAnimatableInstanceCache().getManagerForId(pInstanceId);
        if (pAnimatable instanceof BDAFlyingBird bird) bird.reportRenderedAnimation(manager);
        // Runs over activeBones after the superclass and the bird hook have applied their changes,
        // so any out-of-range result is reset to initial before the bones are drawn.
        if (sanitizeRuntimeTransforms(activeBones, manager.getBoneSnapshotCollection())
                && !runtimeTransformRepairReported) {
            runtimeTransformRepairReported = true;
            LOGGER.warn("Unsafe animation transform detected for {}; restored the affected bone pose", modelResource);
        }
    }

    protected final boolean isUsingFallbackResources() {
        return isUsingFallbackResources(modelResource, animationResource);
    }

    protected final boolean isUsingFallbackResources(T pAnimatable) {
        return isUsingFallbackResources(modelResource(pAnimatable), animationResource(pAnimatable));
    }

    /**
     * The result is cached against the exact cache objects, so a validation is redone only after a
     * reload replaces the baked model or animation library, or after the animation resource
     * changes. A fallback is logged once per such change.
     */
    protected final boolean isUsingFallbackResources(class_2960 pModel, class_2960 pAnimations) {
        ModelCache model = findCached(ResourceCache.Client.getBakedModels(), pModel, ".geo.json");
        AnimationLibraryCache animations = findCached(ResourceCache.Client.getBakedAnimations(), pAnimations, ".animation.json");
        ResourceValidation previous = resourceValidation.get(pModel);
        // The cache stores validity, and this method answers whether the fallback is used, hence
        // the negation.
        if (previous != null && previous.model == model && previous.animations == animations
                && previous.animationResource.equals(pAnimations)) return !previous.valid;
        // A missing model or animation is recorded as invalid with the null references. A later
        // call that still finds nothing therefore hits the cache instead of logging again.
        if (model == null || animations == null) {
            resourceValidation.put(pModel, new ResourceValidation(pAnimations, model, animations, false));
            LOGGER.error("Animal assets {} / {} did not load; using packaged fallback", pModel, pAnimations);
            return true;
        }
        if (!validateModel(model) || !validateAnimations(model, animations)) {
            resourceValidation.put(pModel, new ResourceValidation(pAnimations, model, animations, false));
            LOGGER.error("Animal assets {} / {} failed structural or numeric validation; using packaged fallback",
                    pModel, pAnimations);
            return true;
        }
        resourceValidation.put(pModel, new ResourceValidation(pAnimations, model, animations, true));
        return false;
    }

    private record ResourceValidation(class_2960 animationResource, ModelCache model,
                                      AnimationLibraryCache animations, boolean valid) {}

    /**
     * Ties a baked model to the bone array captured when it became active. The generation and
     * animation library change together when prepareAnimationResources sees a different library.
     */
    private static final class BakedRigState {
        private final ModelCache model;
        private final BoneCache[] bones;
        private int generation;
        private AnimationLibraryCache animations;
        private BakedRigState(ModelCache pModel, BoneCache[] pBones, int pGeneration) {
            model = pModel; bones = pBones; generation = pGeneration;
        }
    }

    /**
     * Tries the exact key, then the key without ".json", then the key without the full compound
     * suffix. For model/heron.geo.json that means model/heron.geo.json, model/heron.geo and
     * finally model/heron.
     */
    static <V> V findCached(Map<class_2960, V> pCache, class_2960 pResource, String pCompoundSuffix) {
        V value = pCache.get(pResource);
        if (value != null) return value;
        String path = pResource.method_12832();
        if (path.endsWith(".json")) {
            value = pCache.get(pResource.method_45136(
                    path.substring(0, path.length() - ".json".length())));
            if (value != null) return value;
        }
        if (path.endsWith(pCompoundSuffix)) {
            return pCache.get(pResource.method_45136(
                    path.substring(0, path.length() - pCompoundSuffix.length())));
        }
        return null;
    }

    /**
     * A model passes only when it has top-level bones, every reachable bone and cube passes its
     * checks, and at least one cube exists somewhere in the tree.
     */
    static boolean validateModel(ModelCache pModel) {
        if (pModel.topLevelBones() == null || pModel.topLevelBones().isEmpty()) return false;
        // An identity set is used so that each bone object is checked once; validateBone rejects a
        // bone that is reached twice.
        Set<BoneCache> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        int[] cubeCount = {0};
        for (BoneCache bone : pModel.topLevelBones()) {
            if (!validateBone(bone, visited, cubeCount)) return false;
        }
        return cubeCount[0] > 0;
    }

    /**
     * A single-element array carries the cube count through the recursion. A null bone, a repeat
     * visit, a blank name, or an out-of-range pivot, position, rotation or scale rejects the whole
     * model.
     */
    private static boolean validateBone(BoneCache pBone, Set<BoneCache> pVisited, int[] pCubeCount) {
        if (pBone == null || !pVisited.add(pBone) || pBone.getName() == null || pBone.getName().isBlank()
                || !validVector(pBone.getPivotX(), pBone.getPivotY(), pBone.getPivotZ(), MAX_BAKED_COORDINATE, true)
                || !validVector(pBone.getPosX(), pBone.getPosY(), pBone.getPosZ(), MAX_BAKED_COORDINATE, true)
                || !validVector(pBone.getRotX(), pBone.getRotY(), pBone.getRotZ(), MAX_RUNTIME_ROTATION, true)
                || !validScale(pBone.getScaleX(), pBone.getScaleY(), pBone.getScaleZ())) return false;
        for (CubeCache cube : pBone.getCubes()) {
            // The count is incremented before the null check, so a null cube still fails the
            // model, through the check below.
            pCubeCount[0]++;
            if (cube == null || !validVec3(cube.pivot(), MAX_BAKED_COORDINATE)
                    || !validVec3(cube.rotation(), MAX_RUNTIME_ROTATION) || !validSize(cube.size())
                    || cube.inflate() == null || !Double.isFinite(cube.inflate())
                    || Math.abs(cube.inflate()) > MAX_BAKED_COORDINATE) return false;
        }
        for (BoneCache child : pBone.getChildBones()) if (!validateBone(child, pVisited, pCubeCount)) return false;
        return true;
    }

    /**
     * An empty or missing library fails. Every bone animation must name a bone present in the
     * model, and its rotation keyframes are bounded by 720, position by MAX_RUNTIME_POSITION and
     * scale by MAX_RUNTIME_SCALE with strictly positive values.
     */
    static boolean validateAnimations(ModelCache pModel, AnimationLibraryCache pLibrary) {
        if (pLibrary.animations() == null || pLibrary.animations().isEmpty()) return false;
        for (AnimationCache animation : pLibrary.animations().values()) {
            if (animation == null || !isValidAnimationLength(animation.length())
                    || animation.boneAnimationCaches() == null) return false;
            for (BoneAnimationCache boneAnimation : animation.boneAnimationCaches()) {
                if (boneAnimation == null || pModel.getBone(boneAnimation.boneName()).isEmpty()) return false;
                if (!validateStack(boneAnimation.rotationKeyFrames(), 720.0, false)
                        || !validateStack(boneAnimation.positionKeyFrames(), MAX_RUNTIME_POSITION, false)
                        || !validateStack(boneAnimation.scaleKeyFrames(), MAX_RUNTIME_SCALE, true)) return false;
            }
        }
        return true;
    }

    /**
     * Accepts Double.MAX_VALUE as a special length, and otherwise a finite length from 0 to 1200
     * inclusive.
     */
    private static boolean isValidAnimationLength(double pLength) {
        return pLength == Double.MAX_VALUE
                || (Double.isFinite(pLength) && pLength >= 0.0D && pLength <= 1200.0D);
    }

    private static boolean validateStack(KeyframeStackCache<KeyframeCache<MathValue>> pStack,
                                         double pMaximum, boolean pPositive) {
        return pStack != null && pStack.xKeyframes() != null && pStack.yKeyframes() != null
                && pStack.zKeyframes() != null
                && validateKeyframes(pStack.xKeyframes(), pMaximum, pPositive)
                && validateKeyframes(pStack.yKeyframes(), pMaximum, pPositive)
                && validateKeyframes(pStack.zKeyframes(), pMaximum, pPositive);
    }

    private static boolean validateKeyframes(Iterable<KeyframeCache<MathValue>> pKeyframes,
                                             double pMaximum, boolean pPositive) {
        for (KeyframeCache<MathValue> keyframe : pKeyframes) {
            if (keyframe == null || !Double.isFinite(keyframe.length()) || keyframe.length() < 0.0D
                    || !validateMathValue(keyframe.startValue(), pMaximum, pPositive)
                    || !validateMathValue(keyframe.endValue(), pMaximum, pPositive)) return false;
        }
        return true;
    }

    private static boolean validateMathValue(MathValue pValue, double pMaximum, boolean pPositive) {
        // Mutable values are only known once evaluated, so they are accepted as-is.
        if (pValue == null) return false;
        if (pValue.isMutable()) return true;
        double value = pValue.get();
        // With pPositive set, zero fails. A constant scale keyframe of 0 is rejected, while 0.5 up
        // to the maximum passes.
        return Double.isFinite(value) && Math.abs(value) <= pMaximum && (!pPositive || value > 0.0D);
    }

    /**
     * The components are boxed, so each is null-checked before unboxing in validScaleComponent.
     * Every axis must be finite, above zero and at most MAX_RUNTIME_SCALE.
     */
    private static boolean validScale(Float pX, Float pY, Float pZ) {
        return pX != null && pY != null && pZ != null && validScaleComponent(pX)
                && validScaleComponent(pY) && validScaleComponent(pZ);
    }

    private static boolean validScaleComponent(float pValue) {
        return Float.isFinite(pValue) && pValue > 0.0F && pValue <= MAX_RUNTIME_SCALE;
    }

    private static boolean validVector(double pX, double pY, double pZ, double pMaximum,
                                       boolean pAllowNegative) {
        return validComponent(pX, pMaximum, pAllowNegative)
                && validComponent(pY, pMaximum, pAllowNegative)
                && validComponent(pZ, pMaximum, pAllowNegative);
    }

    /**
     * Each component must be finite with magnitude at most pMaximum. When pAllowNegative is false
     * it must also be non-negative.
     */
    private static boolean validComponent(double pValue, double pMaximum, boolean pAllowNegative) {
        return Double.isFinite(pValue) && Math.abs(pValue) <= pMaximum && (pAllowNegative || pValue >= 0.0D);
    }

    private static boolean validVec3(class_243 pVector, double pMaximum) {
        return pVector != null && validVector(pVector.field_1352, pVector.field_1351,
                pVector.field_1350, pMaximum, true);
    }

    /**
     * All sizes must be non-negative and bounded, and at least two axes must be positive. So (4,
     * 0, 2), a flat face, passes, while (4, 0, 0) and (0, 0, 0) fail.
     */
    private static boolean validSize(class_243 pSize) {
        return pSize != null && validVector(pSize.field_1352, pSize.field_1351, pSize.field_1350,
                MAX_BAKED_COORDINATE, false)
                && ((pSize.field_1352 > 0.0 && pSize.field_1351 > 0.0)
                || (pSize.field_1352 > 0.0 && pSize.field_1350 > 0.0)
                || (pSize.field_1351 > 0.0 && pSize.field_1350 > 0.0));
    }

    static int stableTextureIndex(UUID pEntityId, int pTextureCount) {
        return stableTextureIndex(pEntityId.hashCode(), pTextureCount);
    }

    /**
     * floorMod keeps negative hash codes in range. An identity of -7 with 3 textures gives index
     * 2, where the % operator would give -1.
     */
    static int stableTextureIndex(int pAppearanceIdentity, int pTextureCount) {
        if (pTextureCount <= 0) throw new IllegalArgumentException("Texture count must be positive");
        return Math.floorMod(pAppearanceIdentity, pTextureCount);
    }

    /**
     * The |= is not short-circuiting, so every bone is checked and repaired even after an earlier
     * one has needed repair.
     */
    static boolean sanitizeRuntimeTransforms(BoneCache[] pBones, Map<String, BoneSnapshot> pSnapshots) {
        boolean repaired = false;
        for (BoneCache bone : pBones) repaired |= sanitizeRuntimeTransform(bone, pSnapshots);
        return repaired;
    }

    private static boolean sanitizeRuntimeTransform(BoneCache pBone,
                                                    Map<String, BoneSnapshot> pSnapshots) {
        BoneSnapshot initial = pBone.getInitialSnapshot();
        // Because && binds tighter than ||, a bone is left alone when it has no initial snapshot
        // or when scale, position and rotation are all in range.
        if (initial == null || validScale(pBone.getScaleX(), pBone.getScaleY(), pBone.getScaleZ())
                && validVector(pBone.getPosX(), pBone.getPosY(), pBone.getPosZ(),
                MAX_RUNTIME_POSITION, true)
                && validVector(pBone.getRotX(), pBone.getRotY(), pBone.getRotZ(),
                MAX_RUNTIME_ROTATION, true)) {
            return false;
        }
        restoreInitialTransform(pBone, initial);
        // The manager's snapshot for the bone, found by name, is overwritten as well, so the next
        // animation step starts from the restored pose rather than the rejected one.
        BoneSnapshot snapshot = pSnapshots.get(pBone.getName());
        if (snapshot != null) {
            snapshot.updateScale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ());
            snapshot.updateOffset(initial.getOffsetX(), initial.getOffsetY(), initial.getOffsetZ());
            snapshot.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ());
        }
        return true;
    }

    /**
     * Walks the whole bone tree from the top-level bones, skipping bones already visited. A null
     * model is ignored so callers can pass an unset active model.
     */
    static void restoreInitialTransforms(ModelCache pModel) {
        if (pModel == null) return;
        Set<BoneCache> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BoneCache bone : pModel.topLevelBones()) restoreInitialTransforms(bone, visited);
    }

    /**
     * A flat pass over an already collected array, with no recursion. Bones without an initial
     * snapshot keep their current transform.
     */
    private static void restoreInitialTransforms(BoneCache[] pBones) {
        for (BoneCache bone : pBones) {
            BoneSnapshot initial = bone.getInitialSnapshot();
            if (initial != null) restoreInitialTransform(bone, initial);
        }
    }

    private static void restoreInitialTransforms(BoneCache pBone, Set<BoneCache> pVisited) {
        if (pBone == null || !pVisited.add(pBone)) return;
        BoneSnapshot initial = pBone.getInitialSnapshot();
        if (initial != null) restoreInitialTransform(pBone, initial);
        for (BoneCache child : pBone.getChildBones()) restoreInitialTransforms(child, pVisited);
    }

    /**
     * Writes the snapshot's offsets as the bone position, then clears the bone's change tracking
     * so the reset is not reported as an animation change.
     */
    private static void restoreInitialTransform(BoneCache pBone, BoneSnapshot pInitial) {
        pBone.updateScale(pInitial.getScaleX(), pInitial.getScaleY(), pInitial.getScaleZ());
        pBone.updatePosition(pInitial.getOffsetX(), pInitial.getOffsetY(), pInitial.getOffsetZ());
        pBone.updateRotation(pInitial.getRotX(), pInitial.getRotY(), pInitial.getRotZ());
        pBone.resetStateChanges();
    }

    /**
     * The animatable is held weakly so this model does not keep it alive. Long.MIN_VALUE marks a
     * state in which no instance has been recorded yet.
     */
    static final class RenderedAnimatableIdentity {
        private WeakReference<Object> animatable = new WeakReference<>(null);
        private long instanceId = Long.MIN_VALUE;

        boolean restoreSharedPoseIfChanged(Object pAnimatable, long pInstanceId,
                                           BoneCache[] pBones) {
            // Compares by reference, so only the same object with the same instance id counts as
            // unchanged. Otherwise the shared bones are reset before the new animatable is posed.
            if (animatable.get() == pAnimatable && instanceId == pInstanceId) return false;
            restoreInitialTransforms(pBones);
            animatable = new WeakReference<>(pAnimatable);
            instanceId = pInstanceId;
            return true;
        }

        /**
         * After reset, any next call to restoreSharedPoseIfChanged sees a change, because the
         * reference now holds null.
         */
        void reset() {
            animatable.clear();
            animatable = new WeakReference<>(null);
            instanceId = Long.MIN_VALUE;
        }
    }

    /**
     * FULL_RATE has tickInterval 1, which shouldReuseDistantPose treats as never reusable.
     */
    record LodContext(boolean distantLodCandidate, int tickInterval) {
        private static final LodContext FULL_RATE = new LodContext(false, 1);
    }

    /**
     * Stores one full-pass pose in flat arrays, tied to a model generation, an instance id and a
     * bone count. It can only be replayed onto a bone array of that same length.
     */
    static final class CachedAnimationPose {
        /**
         * The layout per bone is rotation x, y, z, then position x, y, z, then scale x, y, z. Bone
         * 2 therefore starts at offset 18 and its scale occupies 24 to 26.
         */
        private static final int VALUES_PER_BONE = 9;
        private final int modelGeneration;
        private final long instanceId;
        private final float[] transforms;
        private final boolean[] hidden;
        private final boolean[] childrenHidden;
        /**
         * Starts at Integer.MIN_VALUE until markFullAnimationTick is called.
         */
        private int lastFullAnimationTick = Integer.MIN_VALUE;
        private boolean valid;

        CachedAnimationPose(int pModelGeneration, long pInstanceId, int pBoneCount) {
            this.modelGeneration = pModelGeneration;
            this.instanceId = pInstanceId;
            transforms = new float[Math.max(0, pBoneCount) * VALUES_PER_BONE];
            hidden = new boolean[Math.max(0, pBoneCount)];
            childrenHidden = new boolean[Math.max(0, pBoneCount)];
        }

        /**
         * An empty array, a length mismatch or any out-of-range bone marks the pose invalid, so
         * matches and apply reject it until a later capture succeeds.
         */
        boolean capture(BoneCache[] pBones) {
            if (pBones.length != hidden.length || pBones.length == 0) {
                valid = false;
                return false;
            }
            for (int boneIndex = 0; boneIndex < pBones.length; boneIndex++) {
                BoneCache bone = pBones[boneIndex];
                if (!validScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
                        || !validVector(bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                        MAX_RUNTIME_POSITION, true)
                        || !validVector(bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                        MAX_RUNTIME_ROTATION, true)) {
                    valid = false;
                    return false;
                }
                // Hidden flags sit in parallel arrays indexed by boneIndex, while transforms use
                // boneIndex times VALUES_PER_BONE.
                int offset = boneIndex * VALUES_PER_BONE;
                transforms[offset] = bone.getRotX();
                transforms[offset + 1] = bone.getRotY();
                transforms[offset + 2] = bone.getRotZ();
                transforms[offset + 3] = bone.getPosX();
                transforms[offset + 4] = bone.getPosY();
                transforms[offset + 5] = bone.getPosZ();
                transforms[offset + 6] = bone.getScaleX();
                transforms[offset + 7] = bone.getScaleY();
                transforms[offset + 8] = bone.getScaleZ();
                hidden[boneIndex] = bone.isHidden();
                childrenHidden[boneIndex] = bone.isHidingChildren();
            }
            valid = true;
            return true;
        }

        /**
         * Writes rotation, position, scale and both hidden flags back to each bone in array order,
         * and clears change tracking so the replay looks like a settled pose.
         */
        boolean apply(int pModelGeneration, long pInstanceId, BoneCache[] pBones) {
            if (!matches(pModelGeneration, pInstanceId, pBones.length)) return false;
            for (int boneIndex = 0; boneIndex < pBones.length; boneIndex++) {
                BoneCache bone = pBones[boneIndex];
                int offset = boneIndex * VALUES_PER_BONE;
                bone.updateRotation(transforms[offset], transforms[offset + 1], transforms[offset + 2]);
                bone.updatePosition(transforms[offset + 3], transforms[offset + 4],
                        transforms[offset + 5]);
                bone.updateScale(transforms[offset + 6], transforms[offset + 7],
                        transforms[offset + 8]);
                bone.setHidden(hidden[boneIndex]);
                bone.setChildrenHidden(childrenHidden[boneIndex]);
                bone.resetStateChanges();
            }
            return true;
        }

        /**
         * A pose is usable only after a successful capture, for a non-empty bone list of the same
         * length, generation and instance id.
         */
        boolean matches(int pModelGeneration, long pInstanceId, int pBoneCount) {
            return valid && pBoneCount > 0 && modelGeneration == pModelGeneration
                    && instanceId == pInstanceId && hidden.length == pBoneCount;
        }

        void markFullAnimationTick(int pTick) { lastFullAnimationTick = pTick; }

        int lastFullAnimationTick() { return lastFullAnimationTick; }
    }
}
