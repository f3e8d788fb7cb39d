/*
 * Implements a class_1430 subclass that eats and sleeps in place. Interaction or
 * startAmbientEating sets an eat timer, which reaches the client through entity event bytes 10 and
 * 11. YakSleepGoal drives a resting flag kept in DATA_RESTING. shouldHoldStationaryPose combines
 * the two, and method_6007, method_6091 and setResting use it through StationaryAnimalPose to pin
 * the yak. animationState chooses eat, swim, sleep, walk or idle from the same state.
 */
package com.vallerel.common.entity.animal;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.internal.BDAResource;

import java.util.EnumSet;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1352;
import net.minecraft.class_1430;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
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

public final class Yak extends class_1430 implements BlueEntity, AmbientEatingAnimal {
    private static final int EAT_ANIMATION_TICKS = 64;
    /**
     * Defaults to false in method_5693. It is read and written through field_6011, and
     * animationState also reads it to choose SLEEP.
     */
    private static final class_2940<Boolean> DATA_RESTING =
            class_2945.method_12791(Yak.class, class_2943.field_13323);
    private static final Animation EAT = Animation.begin().thenPlay("animation.bda.yak.eat");
    private static final Animation SLEEP = Animation.begin().thenLoop("animation.bda.yak.sleep");
    private static final Animation SWIM = Animation.begin().thenLoop("animation.bda.yak.swim");
    private static final Animation WALK = Animation.begin().thenLoop("animation.bda.yak.walk");
    private static final Animation IDLE = Animation.begin().thenLoop("animation.bda.yak.idle");

    private static final class_2960 CONTROLLER = BDAResource.resource("controller/yak.controller.json");

    private final StationaryAnimalPose stationaryPose = new StationaryAnimalPose();
    private int eatAnimationTick;
    /**
     * True only between YakSleepGoal's method_6269 and method_6270. Resting without this flag
     * counts as orphaned and gets cleared.
     */
    private boolean sleepGoalActive;
    private AnimatableInstanceCache<?> entityAnimationCache;

    public Yak(class_1299<? extends Yak> pEntityType, class_1937 pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        this.field_6201.method_6277(4, new AmbientEatGoal(this, EAT_ANIMATION_TICKS));
        this.field_6201.method_6277(4, new YakSleepGoal());
    }

    @Override
    protected void method_5693(class_2945.class_9222 pBuilder) {
        super.method_5693(pBuilder);
        pBuilder.method_56912(DATA_RESTING, false);
    }

    @Override
    public class_1269 method_5992(class_1657 pPlayer, class_1268 pHand) {
        class_1799 itemstack = pPlayer.method_5998(pHand);
        // Captured before super.method_5992 runs, so the test sees the stack as the player offered
        // it.
        boolean wasFood = this.method_6481(itemstack);
        class_1269 result = super.method_5992(pPlayer, pHand);
        // Eating starts only when field_9236 is false, the stack passed method_6481 and
        // method_23665 holds for the result. Starting to eat also wakes a resting yak.
        if (!this.method_37908().field_9236 && wasFood && result.method_23665()) {
            this.setResting(false);
            this.startAmbientEating(EAT_ANIMATION_TICKS);
        }
        return result;
    }

    @Override
    public void method_5711(byte pId) {
        // 10 starts and 11 stops the eating animation on the client
        if (pId == 10) {
            this.eatAnimationTick = EAT_ANIMATION_TICKS;
        } else if (pId == 11) {
            this.eatAnimationTick = 0;
        } else {
            super.method_5711(pId);
        }
    }

    @Override
    public void method_6007() {
        // Recovery and the pose update run both before and after super.method_6007. That way, a
        // change to resting or to the eat timer made during that call reaches the pose in the same
        // tick.
        this.recoverOrphanedSleepState();

        if (!this.method_37908().field_9236 && this.shouldInterruptEating()) {
            this.stopAmbientEating();
        }

        this.stationaryPose.update(this, this.shouldHoldStationaryPose());
        // Counts down on both sides. On the client, byte 10 starts the timer at 64, so EAT plays
        // for that long unless byte 11 zeroes it first.
        if (this.eatAnimationTick > 0) {
            this.eatAnimationTick = Math.max(0, this.eatAnimationTick - 1);
        }

        super.method_6007();
        this.recoverOrphanedSleepState();
        this.stationaryPose.update(this, this.shouldHoldStationaryPose());
    }

    private boolean isResting() {
        return this.field_6011.method_12789(DATA_RESTING);
    }

    private void setResting(boolean pResting) {
        this.field_6011.method_12778(DATA_RESTING, pResting);
        this.stationaryPose.update(this, this.shouldHoldStationaryPose());
    }

    private boolean shouldHoldStationaryPose() {
        return this.isResting() || this.eatAnimationTick > 0;
    }

    /**
     * Only applies while eating. The meal is cut short when field_6235 is above zero, method_24828
     * is false, method_5816 is true or method_5765 is true.
     */
    private boolean shouldInterruptEating() {
        return this.eatAnimationTick > 0
                && (this.field_6235 > 0 || !this.method_24828() || this.method_5816() || this.method_5765());
    }

    /**
     * Clears a resting flag that no sleep goal owns, for example DATA_RESTING true while
     * sleepGoalActive is still false.
     */
    private void recoverOrphanedSleepState() {
        if (!this.method_37908().field_9236 && this.isResting() && !this.sleepGoalActive) {
            this.setResting(false);
        }
    }

    @Override
    public void startAmbientEating(int pAnimationTicks) {
        this.setResting(false);
        // Clamped to at least 1 so that any request still enters the eating state; a request of 0
        // gives 1 tick. update is forced true because the timer is now positive.
        this.eatAnimationTick = Math.max(1, pAnimationTicks);
        this.stationaryPose.update(this, true);
        if (!this.method_37908().field_9236) {
            this.method_37908().method_8421(this, (byte) 10);
        }
    }

    @Override
    public void stopAmbientEating() {
        this.eatAnimationTick = 0;
        // Recomputes the pose instead of forcing it off, so a yak that is still resting stays
        // pinned.
        this.stationaryPose.update(this, this.shouldHoldStationaryPose());
        if (!this.method_37908().field_9236) {
            this.method_37908().method_8421(this, (byte) 11);
        }
    }

    @Override
    public void method_6091(class_243 pTravelVector) {
        // While pinned, travel runs with class_243.field_1353 in place of the given vector.
        // enforce runs both before and after it, so any movement super.method_6091 makes is reset
        // to the anchor.
        if (this.stationaryPose.isActive()) {
            this.stationaryPose.enforce(this);
            super.method_6091(class_243.field_1353);
            this.stationaryPose.enforce(this);
            return;
        }
        super.method_6091(pTravelVector);
    }

    @Override
    public boolean method_5810() {
        // Reports false whenever the pose is held, whatever super returns.
        return !this.stationaryPose.isActive() && super.method_5810();
    }

    public Yak getBreedOffspring(class_3218 pLevel, class_1296 pOtherParent) {
        return BDAEntities.YAK.get().method_5883(pLevel);
    }

    @Override
    public class_4048 method_55694(class_4050 pPose) {
        // When method_6109 is true, passes 0.5F to method_18383 on the type's method_18386 result
        // instead of using the super lookup.
        return this.method_6109() ? this.method_5864().method_18386().method_18383(0.5F) : super.method_55694(pPose);
    }

    public class_5321<class_52> method_5991() {
        return class_1299.field_6085.method_16351();
    }

    @Override
    public AnimatableInstanceCache<?> useCustomCache() {
        // Created on first request and reused afterwards, one per yak.
        if (this.entityAnimationCache == null) {
            this.entityAnimationCache = new InstancedAnimatableInstanceCache(this);
        }
        return this.entityAnimationCache;
    }

    @Override
    public class_2960 getControllerResource() {
        return CONTROLLER;
    }

    @Override
    public <T extends BlueAnimatable> void registerControllers(
            AnimatableManager.ControllerRegistrar<T> pRegistrar) {
        pRegistrar.remove("main");
        pRegistrar.add(new AnimationController(this, "main", 0, this::animationState));
    }

    private PlayState animationState(AnimationState<Yak> pState) {
        // Checks run in priority order: eating, then swimming, then sleeping. A yak that is both
        // resting and has method_5816 true shows SWIM. WALK or IDLE appears only when none of
        // these apply.
        if (this.eatAnimationTick > 0) {
            return pState.setAndContinue(EAT);
        }
        if (this.method_5816()) {
            return pState.setAndContinue(SWIM);
        }
        if (this.isResting()) {
            return pState.setAndContinue(SLEEP);
        }
        return pState.setAndContinue(pState.isMoving() ? WALK : IDLE);
    }

    public class_1430 method_6483(class_3218 pLevel, class_1296 pOtherParent) {
        return getBreedOffspring(pLevel, pOtherParent);
    }

    public class_1296 method_5613(class_3218 pLevel, class_1296 pOtherParent) {
        return getBreedOffspring(pLevel, pOtherParent);
    }

    private final class YakSleepGoal extends class_1352 {
        private int sleepTicks;
        /**
         * Decremented once per method_6264 call, so the first check waits 200 plus
         * method_43048(600) calls.
         */
        private int sleepCooldown = 200 + Yak.this.method_59922().method_43048(600);

        private YakSleepGoal() {
            this.method_6265(EnumSet.of(
                    class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            // Post-decrement: at 1 the call returns false and leaves 0, and the next call reaches
            // the checks. The cooldown is then re-armed whether those checks pass or not.
            if (this.sleepCooldown-- > 0) {
                return false;
            }

            this.sleepCooldown = 80 + Yak.this.method_59922().method_43048(240);
            // Starting needs everything that method_6266 checks, plus method_5942().method_6357()
            // and method_18798().method_37268() below 0.0001.
            return Yak.this.method_5805()
                    && Yak.this.method_24828()
                    && !Yak.this.method_5816()
                    && !Yak.this.method_5765()
                    && Yak.this.field_6235 == 0
                    && Yak.this.eatAnimationTick <= 0
                    && Yak.this.method_5942().method_6357()
                    && Yak.this.method_18798().method_37268() < 0.0001;
        }

        @Override
        public boolean method_6266() {
            // Omits the navigation and velocity tests of method_6264. While the goal runs,
            // method_6268 enforces the pose every tick.
            return this.sleepTicks > 0
                    && Yak.this.method_5805()
                    && Yak.this.method_24828()
                    && !Yak.this.method_5816()
                    && !Yak.this.method_5765()
                    && Yak.this.field_6235 == 0
                    && Yak.this.eatAnimationTick <= 0;
        }

        @Override
        public void method_6269() {
            this.sleepTicks = 600 + Yak.this.method_59922().method_43048(601);
            // Set together with resting so that recoverOrphanedSleepState leaves this rest alone.
            Yak.this.sleepGoalActive = true;
            Yak.this.setResting(true);
            Yak.this.stationaryPose.enforce(Yak.this);
        }

        @Override
        public void method_6270() {
            this.sleepTicks = 0;
            Yak.this.sleepGoalActive = false;
            Yak.this.setResting(false);
            // A longer re-arm than the 80 plus method_43048(240) used after a failed check, so a
            // yak that just woke waits before the next attempt.
            this.sleepCooldown = 400 + Yak.this.method_59922().method_43048(800);
        }

        @Override
        public void method_6268() {
            // Enforces the anchor every tick while sleepTicks runs down. At zero, method_6266
            // fails and the goal stops.
            this.sleepTicks--;
            Yak.this.stationaryPose.enforce(Yak.this);
        }

        @Override
        public boolean method_38846() {
            return true;
        }
    }
}
