// Stand-in for BlueLib's AnimationProcessor: the bones of the active model and the per-frame run of an animatable's controllers (keyframes are not sampled).
package software.bluelib.loader.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.bone.BoneSnapshot;
import software.bluelib.loader.cache.animations.AnimationCache;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.ModelCache;

public class AnimationProcessor<T extends BlueAnimatable> {
    public record QueuedAnimation(AnimationCache animationCache, Animation.LoopType loopType) {
    }

    /** Set when controllers must rebuild their queues; cleared once a run has done so. */
    public boolean reloadAnimations;
    private final Map<String, BoneCache> bones = new LinkedHashMap<>();

    public void setActiveModel(ModelCache model) {
        bones.clear();
        if (model != null) model.topLevelBones().forEach(this::register);
    }

    private void register(BoneCache bone) {
        bones.put(bone.getName(), bone);
        bone.getChildBones().forEach(this::register);
    }

    public Collection<BoneCache> getRegisteredBones() {
        return bones.values();
    }

    public BoneCache getBone(String name) {
        return bones.get(name);
    }

    public void tickAnimation(AnimatableManager<T> manager, double seekTime, AnimationState<T> state,
                              Function<String, AnimationCache> animations) {
        Map<String, BoneSnapshot> snapshots = manager.getBoneSnapshotCollection();
        for (BoneCache bone : bones.values()) snapshots.computeIfAbsent(bone.getName(), name -> new BoneSnapshot(bone));
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            if (reloadAnimations) controller.forceAnimationReset();
            controller.process(state, seekTime, animations);
        }
        reloadAnimations = false;
    }
}
