/*
 * Runs a sheep whose rest cycle, eating pose and animations are kept in step between the level's
 * two sides. A synced byte rest state is advanced only by the inner SheepRestGoal, which sets
 * restGoalActive while it runs; every tick, any rest state without that flag is put back to
 * standing. Eating counts down eatAnimationTick, is started by feeding or startAmbientEating, is
 * mirrored through entity events 10 and 11, and is cut short by damage, leaving the ground, fear
 * or a settlement startle. Resting and eating both hold StationaryAnimalPose, which travel
 * enforces, and the animation controllers read the same state to pick clips. The settlement role
 * and center are saved, loaded and used for home-radius checks.
 */
package com.vallerel.common.entity.animal;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.StationaryBodyRotationControl;
import com.vallerel.common.internal.BDAResource;

import java.util.EnumSet;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1330;
import net.minecraft.class_1352;
import net.minecraft.class_1472;
import net.minecraft.class_1657;
import net.minecraft.class_1767;
import net.minecraft.class_1769;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_52;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

public final class BDASheep extends class_1472 implements BlueEntity, AmbientEatingAnimal, SettlementAnimal {
    /**
     * Length of the eating countdown for feeding, and the value the event-10 handler always sets.
     */
    private static final int EAT_ANIMATION_TICKS = 45;

    /**
     * Rest states in cycle order: standing, sitting down, one of two sleep variants, then waking.
     * The value lives in DATA_REST_STATE so that both sides read the same state.
     */
    private static final byte REST_STANDING = 0;
    private static final byte REST_SITTING_DOWN = 1;
    private static final byte REST_SLEEPING_ONE = 2;
    private static final byte REST_SLEEPING_TWO = 3;
    private static final byte REST_WAKING = 4;
    private static final class_2940<Byte> DATA_REST_STATE = class_2945.method_12791(
            BDASheep.class,
            class_2943.field_13319
    );

    private static final Animation EAT = Animation.begin()
            .thenPlay("animation.bda.sheep.eat_grass");

    private static final Animation SIT = Animation.begin()
            .thenPlay("animation.bda.sheep.sit")
            .thenLoop("animation.bda.sheep.sit_ambience");

    private static final Animation SIT_AMBIENCE = Animation.begin()
            .thenLoop("animation.bda.sheep.sit_ambience");

    private static final Animation SLEEP_ONE = Animation.begin()
            .thenLoop("animation.bda.sheep.sleep");

    private static final Animation SLEEP_TWO = Animation.begin()
            .thenLoop("animation.bda.sheep.sleep_2");

    private static final Animation SWIM = Animation.begin()
            .thenLoop("animation.bda.sheep.swim");

    private static final Animation WALK = Animation.begin()
            .thenLoop("animation.bda.sheep.walk");

    private static final Animation IDLE = Animation.begin()
            .thenLoop("animation.bda.sheep.idle");

    private static final Animation LAZY_BLINK = Animation.begin()
            .thenPlay("animation.bda.sheep.lazy_blink");
    /**
     * Each entity blinks during the first 12 ticks of its own 120-tick cycle; see blinkAnimation.
     */
    private static final int BLINK_INTERVAL_TICKS = 120;
    private static final int BLINK_PRESENTATION_TICKS = 12;

    private static final class_2960 CONTROLLER = BDAResource.resource(
            "controller/sheep.controller.json"
    );

    private final StationaryAnimalPose stationaryPose = new StationaryAnimalPose();
    /**
     * Holds whether the previous blinkAnimation call fell inside the blink window, so the clip
     * restarts only when the window opens.
     */
    private boolean blinkActive;

    private int eatAnimationTick;
    private int dragonFearTicks;
    private int settlementStartleTicks;
    /**
     * True only between the rest goal's method_6269 and method_6270; recoverOrphanedRestState uses
     * it to tell a goal-owned rest state from a leftover one.
     */
    private boolean restGoalActive;
    private SettlementAnimalRole settlementRole = SettlementAnimalRole.NONE;
    private @Nullable class_2338 settlementCenter;

    private AnimatableInstanceCache<?> entityAnimationCache;

    public BDASheep(class_1299<? extends BDASheep> pEntityType, class_1937 pLevel) {
        super(pEntityType, pLevel);
        // Startle has priority 1, ahead of the return and rest goals, which share priority 4.
        this.field_6201.method_6277(1, new SettlementSheepStartleGoal(this));
        this.field_6201.method_6277(4, new SettlementSheepReturnGoal(this));
        this.field_6201.method_6277(4, new SheepRestGoal());
    }

    @Override
    protected class_1330 method_5963() {
        // The body rotation control gets isResting as its condition.
        return new StationaryBodyRotationControl(this, this::isResting);
    }

    public BDASheep getBreedOffspring(class_3218 pLevel, class_1296 pOtherParent) {
        return BDAEntities.SHEEP.get().method_5883(pLevel);
    }

    @Override
    protected void method_5693(class_2945.class_9222 pBuilder) {
        super.method_5693(pBuilder);
        // Every entity starts standing; the other side's animationState reads this tracked value.
        pBuilder.method_56912(DATA_REST_STATE, REST_STANDING);
    }

    @Override
    public class_1767 method_6633() {
        // Reads of the color always return field_7952, and the setter below swaps any requested
        // color for it before calling super.
        return class_1767.field_7952;
    }

    @Override
    public void method_6631(class_1767 pColor) {
        super.method_6631(class_1767.field_7952);
    }

    @Override
    public class_1269 method_5992(class_1657 pPlayer, class_1268 pHand) {
        class_1799 itemstack = pPlayer.method_5998(pHand);
        // A stack whose item is a class_1769 is refused with field_21466 before any feeding logic
        // runs.
        if (itemstack.method_7909() instanceof class_1769) {
            return class_1269.field_21466;
        }

        // The stack is checked before super runs, because super may change it. Eating starts only
        // if the stack counted as food and the result passes method_23665.
        boolean wasFood = method_6481(itemstack);
        class_1269 result = super.method_5992(pPlayer, pHand);
        if (!method_37908().field_9236 && wasFood && result.method_23665()) {
            setRestState(REST_STANDING);
            startAmbientEating(EAT_ANIMATION_TICKS);
        }
        return result;
    }

    @Override
    public void method_5711(byte pId) {
        // 10 starts the eating animation, 11 cancels it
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
        // Runs before super and again after it. The first pass clears stale rest and stops
        // disturbed eating; the second catches rest or eating changes made during super, so the
        // pose is not a tick late.
        recoverOrphanedRestState();
        if (!method_37908().field_9236 && shouldInterruptEating()) {
            stopAmbientEating();
        }
        stationaryPose.update(this, shouldHoldStationaryPose());
        // Fear, startle and eating are countdowns that stop at zero; while any of them is
        // positive, the rest goal can neither start nor continue.
        if (this.dragonFearTicks > 0) {
            this.dragonFearTicks--;
        }
        if (this.settlementStartleTicks > 0) {
            this.settlementStartleTicks--;
        }
        if (this.eatAnimationTick > 0) {
            this.eatAnimationTick = Math.max(0, this.eatAnimationTick - 1);
        }
        super.method_6007();
        recoverOrphanedRestState();
        stationaryPose.update(this, shouldHoldStationaryPose());
    }

    public boolean isSitting() {
        byte restState = getRestState();
        // Sleeping does not count as sitting; only the sitting-down and waking phases do.
        return restState == REST_SITTING_DOWN || restState == REST_WAKING;
    }

    public void wakeFromDragonThreat() {
        if (method_37908().field_9236) {
            return;
        }
        // Sixty ticks of fear keep the rest goal from starting or continuing. Any eating is
        // stopped here at once rather than on the next tick.
        dragonFearTicks = 60;
        if (this.eatAnimationTick > 0) {
            stopAmbientEating();
        }
        setRestState(REST_STANDING);
        stationaryPose.update(this, shouldHoldStationaryPose());
    }

    void startSettlementStartle(int pTicks) {
        if (method_37908().field_9236 || !hasSettlementSheepRole()) {
            return;
        }
        // The startle is only ever extended, never shortened. For example, with 30 ticks left, a
        // request for 0 becomes max(30, 1) = 30 and a request for 50 gives 50.
        this.settlementStartleTicks = Math.max(this.settlementStartleTicks, Math.max(1, pTicks));
        if (this.eatAnimationTick > 0) {
            stopAmbientEating();
        }
        setRestState(REST_STANDING);
        stationaryPose.update(this, false);
    }

    boolean isSettlementStartled() {
        return this.settlementStartleTicks > 0;
    }

    private boolean isResting() {
        return getRestState() != REST_STANDING;
    }

    private byte getRestState() {
        return this.field_6011.method_12789(DATA_REST_STATE);
    }

    private void setRestState(byte pRestState) {
        this.field_6011.method_12778(DATA_REST_STATE, pRestState);
        // Every write of the rest state refreshes the pose at once, so callers need not update it
        // themselves.
        stationaryPose.update(this, shouldHoldStationaryPose());
    }

    private boolean shouldHoldStationaryPose() {
        return isResting() || this.eatAnimationTick > 0;
    }

    private boolean shouldInterruptEating() {
        return this.eatAnimationTick > 0
                && (this.field_6235 > 0
                || !method_24828()
                || method_5816()
                || method_5765()
                || dragonFearTicks > 0
                || this.settlementStartleTicks > 0);
    }

    private void recoverOrphanedRestState() {
        // Only on the side where field_9236 is false: any rest state with no running rest goal
        // behind it is forced back to standing.
        if (!method_37908().field_9236 && isResting() && !this.restGoalActive) {
            setRestState(REST_STANDING);
        }
    }

    @Override
    public void startAmbientEating(int pAnimationTicks) {
        // Eating always starts from standing and lasts at least one tick. A request for 0 gives 1,
        // so shouldHoldStationaryPose sees it.
        setRestState(REST_STANDING);
        this.eatAnimationTick = Math.max(1, pAnimationTicks);
        // Hold the pose right away instead of waiting for the next aiStep.
        stationaryPose.update(this, true);
        if (!method_37908().field_9236) {
            // Event 10 is handled in method_5711, which sets the countdown to EAT_ANIMATION_TICKS.
            method_37908().method_8421(this, (byte) 10);
        }
    }

    @Override
    public void stopAmbientEating() {
        this.eatAnimationTick = 0;
        // The pose is recomputed rather than released, so a sheep that is still resting keeps it.
        stationaryPose.update(this, shouldHoldStationaryPose());
        if (!method_37908().field_9236) {
            method_37908().method_8421(this, (byte) 11);
        }
    }

    @Override
    public void method_6091(class_243 pTravelVector) {
        // Enforcing the pose before and after the zero-vector travel undoes any movement that
        // super applies while it is held.
        if (stationaryPose.isActive()) {
            stationaryPose.enforce(this);
            // Travel without input while the pose is held.
            super.method_6091(class_243.field_1353);
            stationaryPose.enforce(this);
            return;
        }
        super.method_6091(pTravelVector);
    }

    @Override
    public boolean method_5810() {
        // Reports false whenever the stationary pose is held.
        return !stationaryPose.isActive() && super.method_5810();
    }

    @Override
    public class_5321<class_52> method_5991() {
        // Uses field_6115's loot table key while method_6629 is true.
        return method_6629() ? class_1299.field_6115.method_16351() : super.method_5991();
    }

    @Override
    public void method_5652(class_2487 pTag) {
        super.method_5652(pTag);
        // Role and center are written after super's data and read back by method_5749.
        SettlementAnimalBehavior.save(pTag, settlementRole, settlementCenter);
    }

    @Override
    public void method_5749(class_2487 pTag) {
        super.method_5749(pTag);
        SettlementAnimalBehavior.Assignment assignment = SettlementAnimalBehavior.load(pTag);
        // An unsupported role or a missing center clears both fields, so hasSettlementSheepRole
        // stays false. A valid pair goes through the setter, so its method_18408 call is repeated
        // on load.
        if (bda$supportsSettlementRole(assignment.role()) && assignment.center() != null) {
            bda$setSettlementAssignment(assignment.role(), assignment.center());
        } else {
            settlementRole = SettlementAnimalRole.NONE;
            settlementCenter = null;
        }
    }

    @Override
    public boolean bda$supportsSettlementRole(SettlementAnimalRole pRole) {
        return pRole == SettlementAnimalRole.SHEEP;
    }

    @Override
    public void bda$setSettlementAssignment(SettlementAnimalRole pRole, class_2338 pCenter) {
        // Roles other than SHEEP are ignored, and the previous assignment stays in place.
        if (!bda$supportsSettlementRole(pRole)) {
            return;
        }
        settlementRole = pRole;
        settlementCenter = pCenter.method_10062();
        // 12 is the same horizontal radius that isInsideSettlementHome uses.
        this.method_18408(settlementCenter, 12);
    }

    @Override
    public SettlementAnimalRole bda$settlementRole() {
        return settlementRole;
    }

    @Override
    public @Nullable class_2338 bda$settlementCenter() {
        return settlementCenter;
    }

    boolean hasSettlementSheepRole() {
        // Needs both the SHEEP role and a center; startSettlementStartle does nothing without it.
        return settlementRole == SettlementAnimalRole.SHEEP && settlementCenter != null;
    }

    double horizontalDistanceToSettlementCenterSqr() {
        if (settlementCenter == null) {
            // Returns infinity when there is no center, so the result is larger than any finite
            // threshold.
            return Double.POSITIVE_INFINITY;
        }
        // Distance is measured to the middle of the center block. Example: center x=10, z=-4 and
        // position x=13.5, z=-3.5 give dx=3, dz=0, result 9.
        double deltaX = method_23317() - (settlementCenter.method_10263() + 0.5D);
        double deltaZ = method_23321() - (settlementCenter.method_10260() + 0.5D);
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    boolean isInsideSettlementHome(class_243 pPosition) {
        // Only x and z are passed, so height never affects the check.
        return settlementCenter != null
                && SettlementAnimalRules.isWithinHorizontalRadius(
                        pPosition.field_1352,
                        pPosition.field_1350,
                        settlementCenter.method_10263(),
                        settlementCenter.method_10260(),
                        12.0D
                );
    }

    @Nullable class_243 settlementCenterPosition() {
        return settlementCenter == null ? null : class_243.method_24955(settlementCenter);
    }

    @Override
    public AnimatableInstanceCache<?> useCustomCache() {
        // The cache is created on the first request and reused afterwards.
        if (entityAnimationCache == null) {
            entityAnimationCache = new InstancedAnimatableInstanceCache(this);
        }
        return entityAnimationCache;
    }

    @Override
    public class_2960 getControllerResource() {
        return CONTROLLER;
    }

    @Override
    public <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> pRegistrar) {
        // Drops whatever "main" controller the registrar already holds before adding this entity's
        // own. Both controllers use 0 transition ticks.
        pRegistrar.remove("main");
        pRegistrar.add(new AnimationController<>(this, "main", 0, this::animationState));
        pRegistrar.add(new AnimationController<>(this, "blink", 0, this::blinkAnimation));
    }

    private PlayState blinkAnimation(AnimationState<BDASheep> pState) {
        // The id times 31 offsets each entity's phase. Example: id 2 at counter 178 gives (178+62)
        // mod 120 = 0, so the blink window covers counter values 178 to 189.
        int phase = Math.floorMod(this.field_6012 + this.method_5628() * 31, BLINK_INTERVAL_TICKS);
        boolean active = phase < BLINK_PRESENTATION_TICKS;
        if (active && !blinkActive) {
            // Restarting when the window opens replays the one-shot blink each cycle, instead of
            // leaving it finished.
            pState.resetCurrentAnimation();
        }
        blinkActive = active;
        return active ? pState.setAndContinue(LAZY_BLINK) : PlayState.STOP;
    }

    private PlayState animationState(AnimationState<BDASheep> pState) {
        // Clip priority is eating, then method_5816, then the rest state, then walking or idle.
        if (this.eatAnimationTick > 0) {
            return pState.setAndContinue(EAT);
        }
        if (method_5816()) {
            return pState.setAndContinue(SWIM);
        }

        return switch (getRestState()) {
            case REST_SITTING_DOWN -> pState.setAndContinue(SIT);
            case REST_SLEEPING_ONE -> pState.setAndContinue(SLEEP_ONE);
            case REST_SLEEPING_TWO -> pState.setAndContinue(SLEEP_TWO);
            case REST_WAKING -> pState.setAndContinue(SIT_AMBIENCE);
            // Standing, and any unexpected byte, fall through to walk or idle, depending on
            // movement.
            default -> pState.setAndContinue(pState.isMoving() ? WALK : IDLE);
        };
    }

    /**
     * Both breeding entry points delegate to getBreedOffspring.
     */
    public class_1472 method_6640(class_3218 pLevel, class_1296 pOtherParent) {
        return getBreedOffspring(pLevel, pOtherParent);
    }

    public class_1296 method_5613(class_3218 pLevel, class_1296 pOtherParent) {
        return getBreedOffspring(pLevel, pOtherParent);
    }

    /**
     * Runs the rest cycle: sit down for 200–400 ticks, sleep in a random variant for 600–1200,
     * wake for WAKE_TICKS, then stand. Any disturbance ends it early through method_6266.
     */
    private final class SheepRestGoal extends class_1352 {
        private static final int WAKE_TICKS = 100;

        private int phaseTicks;
        /**
         * The first rest check waits 200–799 calls.
         */
        private int restCooldown = 200 + BDASheep.this.method_59922().method_43048(600);

        private SheepRestGoal() {
            method_6265(EnumSet.of(
                    class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407
            ));
        }

        @Override
        public boolean method_6264() {
            // The conditions are evaluated only after the cooldown runs out. Each evaluation
            // reschedules the next one 80–319 calls later, pass or fail. At 0 the test sees 0,
            // stores -1 and resets.
            if (restCooldown-- > 0) {
                return false;
            }
            restCooldown = 80 + BDASheep.this.method_59922().method_43048(240);

            // Starting also needs idle navigation and a squared velocity under 0.0001. method_6266
            // does not recheck these, so movement alone does not end a rest.
            return BDASheep.this.method_5805()
                    && BDASheep.this.dragonFearTicks == 0
                    && BDASheep.this.settlementStartleTicks == 0
                    && BDASheep.this.method_24828()
                    && !BDASheep.this.method_5816()
                    && !BDASheep.this.method_5765()
                    && BDASheep.this.field_6235 == 0
                    && BDASheep.this.method_5942().method_6357()
                    && BDASheep.this.method_18798().method_37268() < 0.0001D
                    && BDASheep.this.eatAnimationTick <= 0
                    && BDASheep.this.method_6628(0.0F) <= 0.0F;
        }

        @Override
        public boolean method_6266() {
            // phaseTicks > 0 fails once advanceRestPhase has reached standing, which ends the
            // goal.
            return phaseTicks > 0
                    && BDASheep.this.method_5805()
                    && BDASheep.this.dragonFearTicks == 0
                    && BDASheep.this.settlementStartleTicks == 0
                    && BDASheep.this.method_24828()
                    && !BDASheep.this.method_5816()
                    && !BDASheep.this.method_5765()
                    && BDASheep.this.field_6235 == 0
                    && BDASheep.this.eatAnimationTick <= 0
                    && BDASheep.this.method_6628(0.0F) <= 0.0F;
        }

        @Override
        public void method_6269() {
            // 200 plus up to 200 gives 200–400 ticks of sitting down.
            phaseTicks = 200 + BDASheep.this.method_59922().method_43048(201);
            // The flag is set before setRestState, so no recovery pass sees a rest state without a
            // goal.
            restGoalActive = true;
            setRestState(REST_SITTING_DOWN);
            stationaryPose.enforce(BDASheep.this);
        }

        @Override
        public void method_6270() {
            phaseTicks = 0;
            // Cleared on every stop, whether natural or interrupted; the longer 400–1199 cooldown
            // then applies.
            restGoalActive = false;
            setRestState(REST_STANDING);
            restCooldown = 400 + BDASheep.this.method_59922().method_43048(800);
        }

        @Override
        public void method_6268() {
            stationaryPose.enforce(BDASheep.this);
            // Because of the pre-decrement, a phase of N ticks advances on its Nth tick call.
            if (--phaseTicks <= 0) {
                advanceRestPhase();
            }
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private void advanceRestPhase() {
            switch (getRestState()) {
                case REST_SITTING_DOWN -> {
                    // A coin flip picks the sleep variant, which then lasts 600–1200 ticks.
                    boolean secondSleep = BDASheep.this.method_59922().method_43056();
                    setRestState(secondSleep ? REST_SLEEPING_TWO : REST_SLEEPING_ONE);
                    phaseTicks = 600 + BDASheep.this.method_59922().method_43048(601);
                }
                case REST_SLEEPING_ONE, REST_SLEEPING_TWO -> {
                    setRestState(REST_WAKING);
                    phaseTicks = WAKE_TICKS;
                }
                // From waking, or any other value, the sheep stands. phaseTicks is already at or
                // below zero, so the continue check fails next.
                default -> setRestState(REST_STANDING);
            }
        }
    }
}
