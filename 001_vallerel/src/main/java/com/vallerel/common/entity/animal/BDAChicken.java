/*
 * Extends class_1428 with an animated chicken that can stop to eat, started either by
 * AmbientEatGoal or by successful feeding. eatAnimationTick counts the eating time that is left.
 * The server sets it and sends entity event 10 or 11, and method_5711 copies those events on the
 * client. While the count is positive, StationaryAnimalPose pins the chicken through method_6007
 * and method_6091, and the animation controller plays EAT ahead of swim, walk or idle. The server
 * cuts eating short when shouldInterruptEating holds.
 */
package com.vallerel.common.entity.animal;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1428;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_52;
import net.minecraft.class_5321;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

public final class BDAChicken extends class_1428 implements BlueEntity, AmbientEatingAnimal {
    /**
     * One meal lasts this long whether the goal or feeding starts it. The client reuses the
     * constant for event 10 because the event carries no duration.
     */
    private static final int EAT_ANIMATION_TICKS = 55;
    private static final Animation EAT = Animation.begin().thenPlay("animation.bda.chicken.eat_grass");
    private static final Animation SWIM = Animation.begin().thenLoop("animation.bda.chicken.swim");
    private static final Animation WALK = Animation.begin().thenLoop("animation.bda.chicken.walk");
    private static final Animation IDLE = Animation.begin().thenLoop("animation.bda.chicken.idle");
    private static final class_2960 CONTROLLER =
            BDAResource.resource("controller/chicken.controller.json");

    private final StationaryAnimalPose stationaryPose = new StationaryAnimalPose();
    private int eatAnimationTick;
    private AnimatableInstanceCache<?> entityAnimationCache;

    public BDAChicken(class_1299<? extends BDAChicken> entityType, class_1937 level) {
        super(entityType, level);
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        // Priority 4, added after the goals registered by the superclass method.
        field_6201.method_6277(4, new AmbientEatGoal(this, EAT_ANIMATION_TICKS));
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Food is checked before the superclass call, so the check sees the stack as it was before
        // the interaction.
        boolean wasFood = method_6481(stack);
        class_1269 result = super.method_5992(player, hand);
        // Eating starts only on the server (field_9236 false), for food, and only when
        // method_23665 reports success.
        if (!method_37908().field_9236 && wasFood && result.method_23665()) {
            startAmbientEating(EAT_ANIMATION_TICKS);
        }
        return result;
    }

    // Event 10 starts and event 11 stops the eating animation on clients
    @Override
    public void method_5711(byte id) {
        if (id == 10) {
            eatAnimationTick = EAT_ANIMATION_TICKS;
        } else if (id == 11) {
            eatAnimationTick = 0;
        } else {
            super.method_5711(id);
        }
    }

    @Override
    public void method_6007() {
        // Only the server decides to interrupt; clients find out through event 11.
        if (!method_37908().field_9236 && shouldInterruptEating()) {
            stopAmbientEating();
        }
        // The pose is updated before and after the superclass tick, so it reacts within this same
        // tick. With eatAnimationTick at 1: the first update sees eating, the count drops to 0,
        // and the second update sees none.
        stationaryPose.update(this, eatAnimationTick > 0);
        if (eatAnimationTick > 0) {
            // Math.max floors the count at 0.
            eatAnimationTick = Math.max(0, eatAnimationTick - 1);
        }
        super.method_6007();
        stationaryPose.update(this, eatAnimationTick > 0);
    }

    private boolean shouldInterruptEating() {
        return eatAnimationTick > 0
                && (field_6235 > 0
                || !method_24828()
                || method_5816()
                || method_5765());
    }

    @Override
    public void startAmbientEating(int animationTicks) {
        // Math.max(1, ...) turns a zero or negative duration into one tick, so the pose and the
        // animation still begin.
        eatAnimationTick = Math.max(1, animationTicks);
        stationaryPose.begin(this);
        if (!method_37908().field_9236) {
            method_37908().method_8421(this, (byte) 10);
        }
    }

    @Override
    public void stopAmbientEating() {
        eatAnimationTick = 0;
        // The client runs this same method through event 11 only by clearing the tick, not through
        // here.
        stationaryPose.end(this);
        if (!method_37908().field_9236) {
            method_37908().method_8421(this, (byte) 11);
        }
    }

    @Override
    public void method_6091(class_243 travelVector) {
        // While pinned, method_6091 runs with class_243.field_1353 instead of the requested
        // vector. The pose is enforced before and after the call, so the superclass cannot move
        // the chicken.
        if (stationaryPose.isActive()) {
            stationaryPose.enforce(this);
            super.method_6091(class_243.field_1353);
            stationaryPose.enforce(this);
            return;
        }

        super.method_6091(travelVector);
    }

    @Override
    public boolean method_5810() {
        // This reports false while the pose is active, whatever the superclass says.
        return !stationaryPose.isActive() && super.method_5810();
    }

    public BDAChicken getBreedOffspring(class_3218 level, class_1296 otherParent) {
        // The offspring is made from BDAEntities.CHICKEN and cast to BDAChicken.
        return (BDAChicken) BDAEntities.CHICKEN.get().method_5883(level);
    }

    @Override
    public class_4048 method_55694(class_4050 pose) {
        // When method_6109 is true, the pose is ignored and the type's base dimensions are scaled
        // by 0.5.
        return method_6109() ? method_5864().method_18386().method_18383(0.5F) : super.method_55694(pose);
    }

    @Override
    public class_5321<class_52> method_5991() {
        // This reuses the loot table key of entity type field_6132.
        return class_1299.field_6132.method_16351();
    }

    @Override
    public AnimatableInstanceCache<?> useCustomCache() {
        // The cache is created on the first call and returned on every later call.
        if (entityAnimationCache == null) {
            entityAnimationCache = new InstancedAnimatableInstanceCache<>(this);
        }
        return entityAnimationCache;
    }

    @Override
    public class_2960 getControllerResource() {
        return CONTROLLER;
    }

    @Override
    public <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> registry) {
        // Removing "main" first leaves only this controller under that name.
        registry.remove("main");
        registry.add(new AnimationController(this, "main", 0, this::animationState));
    }

    private PlayState animationState(AnimationState<BDAChicken> state) {
        // The order sets the priority: eating comes before swimming, and swimming before walk or
        // idle.
        if (eatAnimationTick > 0) {
            return state.setAndContinue(EAT);
        }
        if (method_5816()) {
            return state.setAndContinue(SWIM);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    /**
     * Both breeding overrides go through getBreedOffspring, so each returns a chicken of the mod's
     * type.
     */
    public class_1428 method_6471(class_3218 level, class_1296 otherParent) {
        return getBreedOffspring(level, otherParent);
    }

    public class_1296 method_5613(class_3218 level, class_1296 otherParent) {
        return getBreedOffspring(level, otherParent);
    }
}
