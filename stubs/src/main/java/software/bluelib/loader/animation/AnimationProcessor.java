// Stand-in for BlueLib's AnimationProcessor: the bones of the active model, and each frame's run of an animatable's controllers, which pose the bones from the keyframes of their clips.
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

    /**
     * Puts every bone back to its initial pose, lets each controller in turn advance and pose the
     * bones its clip keys (a later controller wins a bone both key), then saves the pose in the
     * instance's snapshots, which the next blend starts from.
     */
    public void tickAnimation(AnimatableManager<T> manager, double seekTime, AnimationState<T> state,
                              Function<String, AnimationCache> animations) {
        Map<String, BoneSnapshot> snapshots = manager.getBoneSnapshotCollection();
        for (BoneCache bone : bones.values()) {
            BoneSnapshot initial = bone.getInitialSnapshot();
            bone.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ());
            bone.updatePosition(initial.getOffsetX(), initial.getOffsetY(), initial.getOffsetZ());
            bone.updateScale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ());
            snapshots.computeIfAbsent(bone.getName(), name -> new BoneSnapshot(bone));
        }
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            if (reloadAnimations) controller.forceAnimationReset();
            controller.process(state, seekTime, animations);
            controller.poseBones(bones, snapshots);
        }
        for (BoneCache bone : bones.values()) {
            BoneSnapshot snapshot = snapshots.get(bone.getName());
            snapshot.updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
            snapshot.updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
            snapshot.updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        }
        reloadAnimations = false;
    }
}
