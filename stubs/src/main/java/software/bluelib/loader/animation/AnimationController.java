// Stand-in for BlueLib's AnimationController: runs its predicate each tick, holds the queued clips and their timing, plays triggered animations, and poses the bones from its clip's keyframes.
package software.bluelib.loader.animation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.bone.BoneSnapshot;
import software.bluelib.loader.animation.state.PlayState;
import software.bluelib.loader.cache.animations.AnimationCache;
import software.bluelib.loader.cache.animations.keyframe.BoneAnimationCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeCache;
import software.bluelib.loader.cache.animations.keyframe.KeyframeStackCache;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.geckolib.math.MathValue;

public class AnimationController<T extends BlueAnimatable> {
    public enum State { RUNNING, TRANSITIONING, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends BlueAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Queue<AnimationProcessor.QueuedAnimation> animationQueue = new LinkedList<>();
    protected final Map<String, BoneAnimationCache> boneAnimationQueues = new HashMap<>();
    protected final Map<String, BoneSnapshot> boneSnapshots = new HashMap<>();
    protected final Map<String, Animation> triggerableAnimations = new HashMap<>();
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected Animation currentRawAnimation;
    protected Animation triggeredAnimation;
    protected boolean triggerStarted;
    protected boolean handlesTriggeredAnimations;
    protected State animationState = State.STOPPED;
    protected boolean needsAnimationReload;
    /** In ticks. */
    protected double transitionLength;
    protected double animationSpeed = 1.0D;
    /** Seek time of the last run, or -1 before the first. */
    protected double lastPollTime = -1.0D;
    protected double startTick = -1.0D;
    protected double animTime;
    private Function<String, AnimationCache> animations = clip -> null;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTicks;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    public AnimationController<T> triggerableAnim(String animName, Animation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    public AnimationController<T> receiveTriggeredAnimations() {
        handlesTriggeredAnimations = true;
        return this;
    }

    /** Records a trigger; it plays from the next run until it finishes or is stopped. */
    public boolean tryTriggerAnimation(String animName) {
        Animation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        triggerStarted = false;
        return true;
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null;
    }

    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
    }

    public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    public State getAnimationState() {
        return animationState;
    }

    /** Ticks into the current clip or transition. */
    public double getAnimTime() {
        return animTime;
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    /** Queues the stages of a new (or reloaded) animation; requesting the playing one again changes nothing. */
    public void setAnimation(Animation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (!needsAnimationReload && animation.equals(currentRawAnimation)) return;
        animationQueue.clear();
        for (Animation.Stage stage : animation.getAnimationStages()) {
            AnimationCache clip = animations.apply(stage.animationName());
            animationQueue.add(new AnimationProcessor.QueuedAnimation(
                    clip != null ? clip : new AnimationCache(stage.animationName(), 0.0D, List.of()), stage.loopType()));
        }
        currentRawAnimation = animation;
        currentAnimation = animationQueue.poll();
        animationState = transitionLength > 0 && lastPollTime >= 0 ? State.TRANSITIONING : State.RUNNING;
        startTick = -1.0D;
        needsAnimationReload = false;
    }

    private void stop() {
        animationQueue.clear();
        currentAnimation = null;
        currentRawAnimation = null;
        animationState = State.STOPPED;
    }

    protected PlayState handleAnimationState(AnimationState<T> state) {
        if (triggeredAnimation != null && !triggerStarted) {
            triggerStarted = true;
            forceAnimationReset();
            setAnimation(triggeredAnimation);
        } else if (triggeredAnimation != null && currentAnimation == null && animationQueue.isEmpty()) {
            triggeredAnimation = null;
        }
        return stateHandler.handle(state);
    }

    /** One run: asks the predicate, then advances the transition and the clip queue to seekTime (in ticks). */
    public void process(AnimationState<T> state, double seekTime, Function<String, AnimationCache> animations) {
        if (animations != null) this.animations = animations;
        state.withController(this);
        if (handleAnimationState(state) == PlayState.STOP) {
            stop();
        } else if (currentAnimation != null) {
            if (startTick < 0) startTick = seekTime;
            animTime = (seekTime - startTick) * animationSpeed;
            if (animationState == State.TRANSITIONING && animTime >= transitionLength) {
                animationState = State.RUNNING;
                startTick = seekTime;
                animTime = 0;
            }
            double lengthTicks = currentAnimation.animationCache().length() * 20.0D;
            if (animationState == State.RUNNING && animTime >= lengthTicks) {
                switch (currentAnimation.loopType()) {
                    case LOOP -> {
                        animTime = lengthTicks > 0 ? animTime % lengthTicks : 0;
                        startTick = seekTime - (animationSpeed != 0 ? animTime / animationSpeed : 0);
                    }
                    case HOLD_ON_LAST_FRAME -> animTime = lengthTicks;
                    case PLAY_ONCE -> {
                        currentAnimation = animationQueue.poll();
                        startTick = seekTime;
                        animTime = 0;
                        if (currentAnimation == null) animationState = State.STOPPED;
                    }
                }
            }
        } else {
            animationState = State.STOPPED;
        }
        lastPollTime = seekTime;
    }

    /**
     * Poses the bones the current clip keys, sampled at the clip time: rotation (degrees, X and Y
     * negated as the model's X is mirrored) is added to the initial rotation, position (X negated)
     * and scale replace the initial ones. While blending in, each bone goes from its pose when the
     * blend began towards the clip's first frame.
     */
    void poseBones(Map<String, BoneCache> bones, Map<String, BoneSnapshot> lastPoses) {
        if (currentAnimation == null || animationState == State.STOPPED) return;
        boolean blending = animationState == State.TRANSITIONING;
        if (!blending) boneSnapshots.clear();
        else if (boneSnapshots.isEmpty()) bones.forEach((name, bone) -> boneSnapshots.put(name, copy(bone, lastPoses.get(name))));
        double time = blending ? 0 : animTime;
        float weight = blending && transitionLength > 0 ? (float) Math.min(1.0D, animTime / transitionLength) : 1.0F;
        for (BoneAnimationCache track : currentAnimation.animationCache().boneAnimationCaches()) {
            BoneCache bone = bones.get(track.boneName());
            if (bone == null) continue;
            BoneSnapshot initial = bone.getInitialSnapshot();
            BoneSnapshot from = boneSnapshots.getOrDefault(track.boneName(), initial);
            if (keyed(track.rotationKeyFrames())) {
                double[] rotation = sample(track.rotationKeyFrames(), time);
                bone.updateRotation(lerp(from.getRotX(), initial.getRotX() - (float) Math.toRadians(rotation[0]), weight),
                        lerp(from.getRotY(), initial.getRotY() - (float) Math.toRadians(rotation[1]), weight),
                        lerp(from.getRotZ(), initial.getRotZ() + (float) Math.toRadians(rotation[2]), weight));
            }
            if (keyed(track.positionKeyFrames())) {
                double[] position = sample(track.positionKeyFrames(), time);
                bone.updatePosition(lerp(from.getOffsetX(), (float) -position[0], weight),
                        lerp(from.getOffsetY(), (float) position[1], weight), lerp(from.getOffsetZ(), (float) position[2], weight));
            }
            if (keyed(track.scaleKeyFrames())) {
                double[] scale = sample(track.scaleKeyFrames(), time);
                bone.updateScale(lerp(from.getScaleX(), (float) scale[0], weight),
                        lerp(from.getScaleY(), (float) scale[1], weight), lerp(from.getScaleZ(), (float) scale[2], weight));
            }
        }
    }

    private static boolean keyed(KeyframeStackCache<KeyframeCache<MathValue>> stack) {
        return !stack.xKeyframes().isEmpty() || !stack.yKeyframes().isEmpty() || !stack.zKeyframes().isEmpty();
    }

    private static double[] sample(KeyframeStackCache<KeyframeCache<MathValue>> stack, double ticks) {
        return new double[] {sample(stack.xKeyframes(), ticks), sample(stack.yKeyframes(), ticks), sample(stack.zKeyframes(), ticks)};
    }

    /** Linear within the keyframe the time falls in; after the last, its end value holds. */
    private static double sample(List<KeyframeCache<MathValue>> keyframes, double ticks) {
        double start = 0;
        for (KeyframeCache<MathValue> keyframe : keyframes) {
            if (ticks <= start + keyframe.length()) {
                double amount = keyframe.length() > 0 ? (ticks - start) / keyframe.length() : 1.0D;
                return keyframe.startValue().get() + (keyframe.endValue().get() - keyframe.startValue().get()) * amount;
            }
            start += keyframe.length();
        }
        return keyframes.isEmpty() ? 0 : keyframes.getLast().endValue().get();
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    private static BoneSnapshot copy(BoneCache bone, BoneSnapshot pose) {
        BoneSnapshot copy = new BoneSnapshot(bone);
        copy.updateRotation(pose.getRotX(), pose.getRotY(), pose.getRotZ());
        copy.updateOffset(pose.getOffsetX(), pose.getOffsetY(), pose.getOffsetZ());
        copy.updateScale(pose.getScaleX(), pose.getScaleY(), pose.getScaleZ());
        return copy;
    }
}
