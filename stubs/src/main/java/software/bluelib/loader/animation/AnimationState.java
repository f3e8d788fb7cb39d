// Stand-in for BlueLib's AnimationState: what an animation predicate sees in one tick, and its way to the controller.
package software.bluelib.loader.animation;

import java.util.HashMap;
import java.util.Map;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.state.PlayState;
import software.bluelib.loader.geckolib.constant.DataTickets;

public class AnimationState<T extends BlueAnimatable> {
    private final float partialTick;
    private final boolean isMoving;
    private final Map<DataTickets.DataTicket<?>, Object> data = new HashMap<>();
    private AnimationController<T> controller;

    /**
     * This stub drops animatable, limbSwing and limbSwingAmount; BlueLib's AnimationState keeps
     * them for predicates.
     */
    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    public float getPartialTick() { return partialTick; }

    public boolean isMoving() { return isMoving; }

    public AnimationController<T> getController() { return controller; }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTickets.DataTicket<D> ticket) {
        return (D) data.get(ticket);
    }

    public void setData(DataTickets.DataTicket<?> ticket, Object value) {
        data.put(ticket, value);
    }

    public PlayState setAndContinue(Animation animation) {
        controller.setAnimation(animation);
        return PlayState.PLAY;
    }

    public void resetCurrentAnimation() {
        controller.forceAnimationReset();
    }

    public void setControllerSpeed(double speed) {
        controller.setAnimationSpeed(speed);
    }
}
