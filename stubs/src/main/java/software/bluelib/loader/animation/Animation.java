// Stand-in for BlueLib's Animation: an ordered list of named clips, each played once, held or looped.
package software.bluelib.loader.animation;

import java.util.ArrayList;
import java.util.List;

public final class Animation {
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    public record Stage(String animationName, LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private Animation() {}

    public static Animation begin() {
        return new Animation();
    }

    public Animation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    public Animation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    public Animation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    private Animation then(String animationName, LoopType loopType) {
        stages.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Animation animation && stages.equals(animation.stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "Animation" + stages;
    }
}
