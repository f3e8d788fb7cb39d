// Stand-in for BlueLib's AnimatableManager: the named controllers and bone snapshots of one animatable instance.
package software.bluelib.loader.animatable.base;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.bone.BoneSnapshot;
import software.bluelib.loader.animation.state.PlayState;

public class AnimatableManager<T extends BlueAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();
    private final Map<String, BoneSnapshot> boneSnapshots = new HashMap<>();

    /** Starts with a default "main" controller that plays nothing, then lets the animatable register its own. */
    public AnimatableManager(BlueAnimatable animatable) {
        ControllerRegistrar<T> registrar = new ControllerRegistrar<>(controllers);
        registrar.add(new AnimationController<>(animatable, "main", 0, state -> PlayState.STOP));
        animatable.registerControllers(registrar);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    public Map<String, BoneSnapshot> getBoneSnapshotCollection() {
        return boneSnapshots;
    }

    public void clearSnapshotCache() {
        boneSnapshots.clear();
    }

    public boolean tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<T> controller = controllers.get(controllerName);
        return controller != null && controller.tryTriggerAnimation(animName);
    }

    public static final class ControllerRegistrar<T extends BlueAnimatable> {
        private final Map<String, AnimationController<T>> controllers;

        ControllerRegistrar(Map<String, AnimationController<T>> controllers) {
            this.controllers = controllers;
        }

        @SuppressWarnings("unchecked")
        public ControllerRegistrar<T> add(AnimationController<?> controller) {
            controllers.put(controller.getName(), (AnimationController<T>) controller);
            return this;
        }

        public ControllerRegistrar<T> remove(String name) {
            controllers.remove(name);
            return this;
        }
    }
}
