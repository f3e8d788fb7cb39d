/*
 * Abstract base for tameable flying bird mobs that ties together goals, eating, settlement
 * assignment and animation selection. On the server, each method_6007 tick interrupts eating when
 * conditions fail, nudges a grounded bird off an unsupported edge and publishes a locomotion byte
 * through synced data. The client recomputes block support itself and combines it with that byte
 * in animationState to pick an animation route. Eating stays in step between sides through entity
 * status bytes 10 and 11, and a StationaryAnimalPose begun and ended with eating lets method_6091
 * hold the bird still. Settlement role and center are saved with the entity tag and limit where
 * the wander goal may go.
 */
package com.vallerel.common.entity.animal;

import com.vallerel.common.internal.BDAResource;
import com.mojang.logging.LogUtils;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1331;
import net.minecraft.class_1341;
import net.minecraft.class_1347;
import net.minecraft.class_1350;
import net.minecraft.class_1353;
import net.minecraft.class_1360;
import net.minecraft.class_1361;
import net.minecraft.class_1374;
import net.minecraft.class_1376;
import net.minecraft.class_1386;
import net.minecraft.class_1391;
import net.minecraft.class_1395;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1924;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_5534;
import net.minecraft.class_7;

import org.jetbrains.annotations.Nullable;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.AnimationProcessor;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

public abstract class BDAFlyingBird extends class_1471 implements BlueEntity, AmbientEatingAnimal, class_1432, SettlementAnimal {
    /**
     * Tick count handed to BirdForageGoal, the priority 7 goal registered in method_5959.
     */
    private static final int AMBIENT_FORAGE_TICKS = 40;
    /**
     * Read once from a JVM system property when the class loads; while it is false,
     * reportRenderedAnimation returns at once.
     */
    private static final boolean DEBUG_ANIMATIONS = Boolean.getBoolean("bda.debugBirdAnimations");
    /**
     * How far below the feet, in blocks, both support probes reach.
     */
    private static final double ANIMATION_SUPPORT_PROBE_DEPTH = 0.08;
    /**
     * Upward speed above which hasAnimationBlockSupport reports no support; settleUnsupportedEdge
     * also compares the squared length of its nudge against it, so 0.01 there means a nudge longer
     * than 0.1 blocks.
     */
    private static final double ANIMATION_ASCENT_EPSILON = 0.01;
    /**
     * Compared against the squared horizontal speed, so 0.0025 allows up to 0.05 blocks per tick
     * for a tree perch.
     */
    private static final double PERCH_HORIZONTAL_SPEED_SQUARED = 0.0025;
    /**
     * Holds the PhysicalState network id chosen by the server; method_5693 registers it with AIR
     * as the starting value.
     */
    private static final class_2940<Byte> ANIMATION_LOCOMOTION =
            class_2945.method_12791(BDAFlyingBird.class, class_2943.field_13319);
    /**
     * Begun by startAmbientEating and ended by stopAmbientEating, updated twice per tick in
     * method_6007 and, while active, enforced around method_6091 and makes method_5810 return
     * false.
     */
    private final StationaryAnimalPose stationaryPose = new StationaryAnimalPose();
    private final int eatAnimationTicks;
    private final boolean prefersTrees;
    private final float voicePitch;
    private final class_2960 controllerResource;
    private final Animation eatAnimation;
    private final Animation flyAnimation;
    private final Animation idleAnimation;
    private final Animation sitAnimation;
    @Nullable
    private final Animation secondaryIdleAnimation;
    @Nullable
    private final Animation swimAnimation;
    /**
     * Route at which the animation was last reset; registerControllers puts it back to STOP so the
     * new controller compares its first route against STOP.
     */
    private BirdAnimationRules.Route lastAnimationRoute = BirdAnimationRules.Route.STOP;
    /**
     * Updated each server tick by BirdAnimationRules.nextBlockSupportTicks and fed into
     * physicalState.
     */
    private int consecutiveBlockSupportTicks;
    /**
     * Client-side support flag, written both in method_6007 and in clientAnimationPhysicalState.
     */
    private boolean clientHasBlockSupport;
    /**
     * Set only by prepareShoulderPresentation and not cleared anywhere in this class; while true,
     * animationState always returns the SIT route.
     */
    private boolean shoulderPresentation;
    /**
     * Starts at -100 so the first debug sample passes the five-tick spacing check.
     */
    private int lastAnimationDebugTick = -100;
    /**
     * Logged samples so far; reportRenderedAnimation stops logging after 120.
     */
    private int animationDebugSamples;
    /**
     * Stays NONE with a null center until bda$setSettlementAssignment accepts a role.
     */
    private SettlementAnimalRole settlementRole = SettlementAnimalRole.NONE;
    @Nullable
    private class_2338 settlementCenter;
    private final Animation walkAnimation;
    /**
     * Remaining eat ticks; any value above zero means the bird is eating, and method_6007 counts
     * it down by one per tick.
     */
    private int eatAnimationTick;
    private float flap;
    private float flapSpeed;
    /**
     * Decay factor state for flap, reset to 1.0 while airborne by calculateFlapping.
     */
    private float flapping = 1.0F;
    /**
     * Value field_28627 must pass before method_5776 allows the next flap sound.
     */
    private float nextFlap = 1.0F;
    /**
     * Created lazily by useCustomCache.
     */
    private AnimatableInstanceCache<?> entityAnimationCache;

    /**
     * Builds every animation and the controller path from pMobName; for example, a name of "crow"
     * gives "animation.bda.crow.fly" and "controller/crow.controller.json". When the secondary
     * idle or swim flag is false that animation stays null: the swim route then plays the fly
     * animation, and the secondary idle route is never chosen.
     */
    protected BDAFlyingBird(
            final class_1299<? extends BDAFlyingBird> pEntityType,
            final class_1937 pLevel,
            final String pMobName,
            final int pEatAnimationTicks,
            final boolean pHasSecondaryIdle,
            final boolean pHasSwimAnimation,
            final boolean pPrefersTrees,
            final float pVoicePitch) {
        super(pEntityType, pLevel);
        eatAnimationTicks = pEatAnimationTicks;
        prefersTrees = pPrefersTrees;
        voicePitch = pVoicePitch;
        controllerResource = BDAResource.resource("controller/" + pMobName + ".controller.json");
        final String animationPrefix = "animation.bda." + pMobName + ".";
        eatAnimation = Animation.begin().thenPlay(animationPrefix + "eat");
        flyAnimation = Animation.begin().thenLoop(animationPrefix + "fly");
        idleAnimation = Animation.begin().thenLoop(animationPrefix + "idle");
        sitAnimation = Animation.begin().thenLoop(animationPrefix + "sit");
        secondaryIdleAnimation = pHasSecondaryIdle ? Animation.begin().thenLoop(animationPrefix + "idle_2") : null;
        swimAnimation = pHasSwimAnimation ? Animation.begin().thenLoop(animationPrefix + "swim") : null;
        walkAnimation = Animation.begin().thenLoop(animationPrefix + "walk");
        // Replaces the default field_6207 with a class_1331 built with 10 and false.
        field_6207 = new class_1331(this, 10, false);
        // Sets the method_5941 value for two class_7 node types to -1.0F.
        method_5941(class_7.field_9, -1.0F);
        method_5941(class_7.field_3, -1.0F);
    }

    /**
     * Starts from class_1308.method_26828; the three parameters go to field_23716, field_23719 and
     * field_23720 in that order, and field_23717 is fixed at 24.0.
     */
    protected static class_5132.class_5133 createBirdAttributes(
            final double pHealth,
            final double pGroundSpeed,
            final double pFlyingSpeed) {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, pHealth)
                .method_26868(class_5134.field_23719, pGroundSpeed)
                .method_26868(class_5134.field_23720, pFlyingSpeed)
                .method_26868(class_5134.field_23717, 24.0D);
    }

    /**
     * Copies this bird's method_6139 value onto the offspring and calls method_6173(true, true)
     * only when method_6181 is true and method_6139 is non-null; returns the same instance, and a
     * null offspring comes back as null.
     */
    protected final <T extends BDAFlyingBird> T inheritOwner(final T pOffspring) {
        if (pOffspring != null && method_6181() && method_6139() != null) {
            pOffspring.method_6174(method_6139());
            pOffspring.method_6173(true, true);
        }
        return pOffspring;
    }

    /**
     * Lower numbers win when goals conflict. The wrapped goals at priorities 2 to 4, and
     * BirdWanderGoal, refuse to start or continue while method_24345 is true, so the flag toggled
     * in method_5992 keeps the bird from mating, following the tempt item or following others.
     */
    protected void method_5959()
    {
        field_6201.method_6277(0, new class_1347(this));
        field_6201.method_6277(1, new class_1374(this, 1.35D));
        field_6201.method_6277(2, new class_1386(this));
        field_6201.method_6277(2, new class_1341(this, 1.0D) {
            @Override
            public boolean method_6264() {
                return !BDAFlyingBird.this.method_24345() && super.method_6264();
            }

            @Override
            public boolean method_6266() {
                return !BDAFlyingBird.this.method_24345() && super.method_6266();
            }
        });
        field_6201.method_6277(3, new class_1350(this, 1.0D, 4.0F, 1.0F));
        field_6201.method_6277(3, new class_1360(this));
        // Uses method_6481 as the item test, the same test method_5992 uses to decide whether the
        // held item is food.
        field_6201.method_6277(3, new class_1391(this, 1.0D, this::method_6481, false) {
            @Override
            public boolean method_6264() {
                return !BDAFlyingBird.this.method_24345() && super.method_6264();
            }

            @Override
            public boolean method_6266() {
                return !BDAFlyingBird.this.method_24345() && super.method_6266();
            }
        });
        field_6201.method_6277(4, new class_1353(this, 1.1D) {
            @Override
            public boolean method_6264() {
                return !BDAFlyingBird.this.method_24345() && super.method_6264();
            }

            @Override
            public boolean method_6266() {
                return !BDAFlyingBird.this.method_24345() && super.method_6266();
            }
        });
        field_6201.method_6277(5, new SettlementBirdGoal(this));
        field_6201.method_6277(6, new BirdWanderGoal(this, 1.0D));
        field_6201.method_6277(7, new BirdForageGoal(this, AMBIENT_FORAGE_TICKS));
        field_6201.method_6277(8, new class_1361(this, class_1657.class, 8.0F));
        field_6201.method_6277(9, new class_1376(this));
    }

    @Override protected void method_5693(class_2945.class_9222 pBuilder)
    {
        super.method_5693(pBuilder);
        // Written by the server each tick; clients only read it.
        pBuilder.method_56912(
                ANIMATION_LOCOMOTION, BirdAnimationRules.PhysicalState.AIR.networkId());
    }

    protected class_1408 method_5965(final class_1937 pLevel)
    {
        // Each call returns a new class_1407 with three flags set, so each bird gets its own
        // navigation.
        final class_1407 navigation = new class_1407(this, pLevel);
        navigation.method_6332(false);
        navigation.method_6354(true);
        navigation.method_6331(true);
        return navigation;
    }

    /**
     * Has three branches. Food offered to a bird that fails method_6181 is handled entirely here.
     * When method_6171 passes and the item is not food, the method_24345 flag is toggled.
     * Everything else goes to super, and on the server eating starts only when the item was food
     * and super's result passes method_23665.
     */
    @Override public class_1269 method_5992(final class_1657 pPlayer, final class_1268 pHand)
    {
        final class_1799 heldItem = pPlayer.method_5998(pHand);
        final boolean wasFood = method_6481(heldItem);
        if (!method_6181() && wasFood) {
            if (!method_37908().field_9236) {
                method_6475(pPlayer, pHand, heldItem);
                // Succeeds only when method_43048(3) returns 0; on success the bird runs
                // method_6170 and method_35055, stops navigating and broadcasts status 7;
                // otherwise it broadcasts status 6.
                if (field_5974.method_43048(3) == 0) {
                    method_6170(pPlayer);
                    method_35055();
                    field_6189.method_6340();
                    method_37908().method_8421(this, (byte) 7);
                } else {
                    method_37908().method_8421(this, (byte) 6);
                }
                // Starts eating only when method_24828 is true; startAmbientEating also refuses
                // without block support.
                if (this.method_24828()) {
                    startAmbientEating(eatAnimationTicks);
                }
            }
            // Both sides return method_29236 of the client flag, so the client answers without
            // doing the work done on the server.
            return class_1269.method_29236(method_37908().field_9236);
        }
        if (method_6171(pPlayer) && !wasFood) {
            if (!method_37908().field_9236) {
                // Stops eating, navigation and targeting before toggling so the bird does not keep
                // moving or eating after the command.
                stopAmbientEating();
                method_24346(!method_24345());
                field_6189.method_6340();
                method_5980(null);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        final class_1269 result = super.method_5992(pPlayer, pHand);
        if (!method_37908().field_9236 && wasFood && result.method_23665()) {
            startAmbientEating(eatAnimationTicks);
        }
        return result;
    }

    /**
     * Freezes the bird into a display pose. It copies the owner's tick into field_6012, zeroes
     * velocity and every rotation field listed, and sets shoulderPresentation so animationState
     * always picks SIT.
     */
    public final void prepareShoulderPresentation(int pOwnerTick) {
        shoulderPresentation = true;
        field_6012 = pOwnerTick;
        method_24830(true);
        method_6179(true);
        method_18799(class_243.field_1353);
        method_36457(0.0F);
        field_6004 = field_6220 = field_6283 = field_6259 = field_6241 = 0.0F;
        method_36456(0.0F);
        field_5982 = 0.0F;
    }

    /**
     * Rate limited: it logs only when the debug property is set, fewer than 120 samples are
     * logged, and at least five ticks have passed since the last sample. For example, the first
     * call at tick 3 passes because 3 - (-100) = 103. Each sample writes one line per registered
     * controller.
     */
    public final void reportRenderedAnimation(final AnimatableManager<?> pManager) {
        if (!DEBUG_ANIMATIONS
                        || animationDebugSamples >= 120
                        || field_6012 - lastAnimationDebugTick < 5) {
                return;
        }
        lastAnimationDebugTick = field_6012;
        animationDebugSamples++;
        for (AnimationController<?> controller : pManager.getAnimationControllers().values()) {
            AnimationProcessor.QueuedAnimation active = controller.getCurrentAnimation();
            // Calling clientAnimationPhysicalState here also rewrites clientHasBlockSupport as a
            // side effect.
            LogUtils.getLogger().info("BDA_BIRD_ANIMATION id={} type={} tick={} y={} ground={} blockSupport={} synced={} physical={} requested={} controller={} active={}",
                    method_5628(), method_5864(), field_6012, method_23318(), method_24828(),
                    hasAnimationBlockSupport(),
                    field_6011.method_12789(ANIMATION_LOCOMOTION),
                    clientAnimationPhysicalState(), lastAnimationRoute, controller.getClass().getSimpleName(),
                    active == null ? "none" : active.animationCache().name());
        }
    }

    /**
     * Status 10 restarts the countdown at the full eatAnimationTicks and status 11 clears it; the
     * stationary pose then follows through stationaryPose.update in method_6007.
     */
    @Override public void method_5711(final byte pId)
    {
        if (pId == 10) {
            eatAnimationTick = eatAnimationTicks;
        } else if (pId == 11) {
            eatAnimationTick = 0;
        } else {
            super.method_5711(pId);
        }
    }

    /**
     * Order matters. The server drops eating that can no longer continue before the pose update,
     * so a stopped meal is not held. The pose is refreshed again after super's tick and the
     * flapping step. After super, the client recomputes support while the server settles edges and
     * publishes the locomotion byte.
     */
    @Override public void method_6007()
    {
        if (!method_37908().field_9236
                        && this.shouldInterruptEating()) {
                stopAmbientEating();
        }
        stationaryPose.update(this, isAmbientEating());
        if (eatAnimationTick > 0) {
            eatAnimationTick--;
        }
        super.method_6007();
        if (method_37908().field_9236) {
            clientHasBlockSupport = !this.method_5816() && hasAnimationBlockSupport();
        } else {
            settleUnsupportedEdge();
            updateAuthoritativeAnimationLocomotion();
        }
        calculateFlapping();
        stationaryPose.update(this, isAmbientEating());
    }

    /**
     * flapSpeed rises by 1.2 per tick while off the ground and not method_5765, and falls by 0.3
     * otherwise, clamped to 0 to 1. While airborne, flapping is reset to 1 and then multiplied, so
     * it holds at 0.9 and flap grows by 1.8 per tick; on the ground it decays by 0.9 each tick.
     */
    private void calculateFlapping()
    {
        flapSpeed += (!method_24828() && !method_5765() ? 4 : -1) * 0.3F;
        flapSpeed = class_3532.method_15363(flapSpeed, 0.0F, 1.0F);
        if (!method_24828() && this.flapping < 1.0F) {
            this.flapping = 1.0F;
        }
        this.flapping *= 0.9F;
        class_243 movement = method_18798();
        // Slows any fall while airborne outside water: a vertical speed of -0.5 becomes -0.3.
        if (!method_24828() && !method_5816() && movement.field_1351 < 0.0D) {
            method_18799(movement.method_18805(1.0D, 0.6D, 1.0D));
        }
        flap += this.flapping * 2.0F;
    }

    /**
     * Eating stops when field_6235 is above zero, when block support is lost, when method_5816 or
     * method_5765 is true, and only while eating is active.
     */
    private boolean shouldInterruptEating() {
        return isAmbientEating()
                && (field_6235 > 0
                || !hasAnimationBlockSupport()
                || method_5816()
                || method_5765());
    }

    final boolean isAmbientEating() {
        return eatAnimationTick > 0;
    }

    /**
     * Refuses without block support, in water or in a vehicle. Math.max makes a zero or negative
     * length still give one tick of eating. Only the server broadcasts status 10; a client-side
     * call changes just the local state.
     */
    @Override public void startAmbientEating(int pAnimationTicks)
    {
        if (!hasAnimationBlockSupport()
                || method_5816()
                || method_5765()) {
            return;
        }
        eatAnimationTick = Math.max(1, pAnimationTicks);
        stationaryPose.begin(this);
        if (!method_37908().field_9236) {
            method_37908().method_8421(this, (byte) 10);
        }
    }

    @Override public void stopAmbientEating()
    {
        // Runs unconditionally, even when not eating, and the server always broadcasts status 11.
        eatAnimationTick = 0;
        stationaryPose.end(this);
        if (!method_37908().field_9236) {
            method_37908().method_8421(this, (byte) 11);
        }
    }

    /**
     * While method_24345 is true, navigation is idle and the bird is out of water and any vehicle,
     * all movement input is cleared. Horizontal speed is zeroed and upward speed is clamped to
     * zero so the bird can only settle down: 0.2 becomes 0, while -0.1 stays.
     */
    @Override public void method_6091(final class_243 pTravelVector)
    {
        if (method_24345() && field_6189.method_6357() && !method_5816() && !method_5765()) {
            field_6189.method_6340();
            method_6100(false);
            method_5875(false);
            method_6125(0.0F);
            method_18800(0.0D, Math.min(0.0D, method_18798().field_1351), 0.0D);
            super.method_6091(class_243.field_1353);
            return;
        }
        // Enforces the pose both before and after super's travel step, so the step cannot leave
        // the bird displaced.
        if (stationaryPose.isActive()) {
            stationaryPose.enforce(this);
            super.method_6091(class_243.field_1353);
            stationaryPose.enforce(this);
            return;
        }
        super.method_6091(pTravelVector);
    }

    /**
     * Returns false whenever the stationary pose is active.
     */
    @Override public boolean method_5810()
    {
        return !stationaryPose.isActive() && super.method_5810();
    }

    /**
     * True whenever the bird is off the ground and method_5816 is false.
     */
    public boolean method_6581() {
        return !this.method_24828() && !method_5816();
    }

    protected boolean method_60716()
    {
        return true;
    }

    /**
     * Requires a non-null owner that is itself on the ground, on top of super's check.
     */
    @Override public boolean method_60714()
    {
        final class_1309 owner = method_35057();
        return owner != null && owner.method_24828() && super.method_60714();
    }

    /**
     * Empty body, so super's behaviour for this hook does not run for these birds.
     */
    protected void method_5623(double pY, boolean pOnGround, class_2680 pState, class_2338 pPosition)
    {
    }

    /**
     * Baby birds (method_6109) use the type's base dimensions scaled by 0.5 whatever the pose;
     * adults defer to super.
     */
    @Override public class_4048 method_55694(class_4050 pPose)
    {
        return method_6109()
                        ? method_5864().method_18386().method_18383(0.5F)
                        : super.method_55694(pPose);
    }

    /**
     * Every subclass returns the loot key of class_1299.field_6104 rather than its own type's.
     */
    public class_5321<class_52> method_5991() {
        return class_1299.field_6104.method_16351();
    }

    @Override public void method_5652(class_2487 pTag)
    {
        super.method_5652(pTag);
        // Saved after super so the settlement data sits in the same tag as the rest of the entity.
        SettlementAnimalBehavior.save(pTag, settlementRole, settlementCenter);
    }

    /**
     * A loaded assignment is kept only when this subclass supports the role and a center exists;
     * otherwise both fields are cleared. Going through bda$setSettlementAssignment means
     * method_18408 is reapplied on load.
     */
    @Override public void method_5749(class_2487 pTag)
    {
        super.method_5749(pTag);
        SettlementAnimalBehavior.Assignment assignment = SettlementAnimalBehavior.load(pTag);
        if (bda$supportsSettlementRole(assignment.role()) && assignment.center() != null) {
            bda$setSettlementAssignment(assignment.role(), assignment.center());
        } else {
            settlementRole = SettlementAnimalRole.NONE;
            settlementCenter = null;
        }
    }

    /**
     * Only Seagull with SEAGULL and Crow with CROW pass; every other pairing, including NONE, is
     * rejected.
     */
    @Override public boolean bda$supportsSettlementRole(SettlementAnimalRole pRole)
    {
        return (this instanceof Seagull && pRole == SettlementAnimalRole.SEAGULL)
                || (this instanceof Crow && pRole == SettlementAnimalRole.CROW);
    }

    /**
     * Unsupported roles leave the current assignment unchanged. A bird that fails method_6181 also
     * gets method_18408 with radius 28, matching the 28-block limit in
     * acceptsSettlementWanderPosition.
     */
    @Override public void bda$setSettlementAssignment(SettlementAnimalRole pRole, class_2338 pCenter)
    {
        if (!bda$supportsSettlementRole(pRole)) {
            return;
        }
        settlementRole = pRole;
        settlementCenter = pCenter.method_10062();
        if (!method_6181()) {
            method_18408(settlementCenter, 28);
        }
    }

    @Override public SettlementAnimalRole bda$settlementRole()
    {
        return settlementRole;
    }

    @Nullable @Override public class_2338 bda$settlementCenter()
    {
        return settlementCenter;
    }

    /**
     * A settlement role counts only for a bird that fails method_6181, has a center, and whose
     * role SettlementAnimalRules accepts.
     */
    final boolean hasSettlementBirdRole() {
        return !method_6181()
                && settlementCenter != null
                && SettlementAnimalRules.isSettlementBirdRole(settlementRole);
    }

    /**
     * Without a role any position is accepted. Otherwise the point must lie within 28 blocks of
     * the center horizontally and its block must pass SettlementBirdGoal.isOutdoorAir; a point 30
     * blocks east of the center fails regardless of height.
     */
    final boolean acceptsSettlementWanderPosition(class_243 pPosition) {
        if (!hasSettlementBirdRole()) {
            return true;
        }
        return SettlementAnimalRules.isWithinHorizontalRadius(pPosition.field_1352, pPosition.field_1350,
                        settlementCenter.method_10263(), settlementCenter.method_10260(), 28.0D)
                && SettlementBirdGoal.isOutdoorAir(method_37908(), class_2338.method_49638(pPosition));
    }

    final boolean isAtOutdoorSettlementPosition() {
        return !hasSettlementBirdRole() || SettlementBirdGoal.isOutdoorAir(method_37908(), method_24515());
    }

    /**
     * Settlement foraging reuses the same tick count as eating.
     */
    final int settlementForageTicks() {
        return eatAnimationTicks;
    }

    /**
     * Created on first call and the same instance returned afterwards.
     */
    public AnimatableInstanceCache<?> useCustomCache() {
        if (entityAnimationCache == null) {
            entityAnimationCache = new InstancedAnimatableInstanceCache(this);
        }
        return entityAnimationCache;
    }

    public class_2960 getControllerResource() {
        return controllerResource;
    }

    /**
     * Removes any existing "main" controller before adding a fresh one, so re-registration never
     * leaves two.
     */
    public <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> pRegistrar) {
        pRegistrar.remove("main");
        lastAnimationRoute = BirdAnimationRules.Route.STOP;
        pRegistrar.add(new BirdAnimationController<>(this, "main", 0, this::animationState));
    }

    /**
     * Picks a route, then swaps IDLE for SECONDARY_IDLE when that animation exists and
     * floorMod(uuid hash + tick / 100, 4) is 0. This gives each bird one 100-tick window in four,
     * offset by its uuid; for example, hash 6 at tick 250 gives 8 mod 4 = 0, so ticks 200 to 299
     * play it. floorMod keeps negative hashes in range. The animation is reset, and
     * lastAnimationRoute updated, only when shouldReset agrees.
     */
    private PlayState animationState(AnimationState<BDAFlyingBird> pState) {
        BirdAnimationRules.Route route = shoulderPresentation
                        ? BirdAnimationRules.Route.SIT
                        : BirdAnimationRules.select(
                                clientAnimationPhysicalState(),
                                isAmbientEating(),
                                pState.isMoving(),
                                method_6172());
        if (route == BirdAnimationRules.Route.IDLE
                        && secondaryIdleAnimation != null
                        && Math.floorMod(method_5667().hashCode() + field_6012 / 100, 4)
                                        == 0) {
            route = BirdAnimationRules.Route.SECONDARY_IDLE;
        }
        if (BirdAnimationRules.shouldReset(lastAnimationRoute, route)) {
            pState.resetCurrentAnimation();
            lastAnimationRoute = route;
        }
        return switch (route) {
            case SWIM -> pState.setAndContinue(swimAnimation != null ? swimAnimation : flyAnimation);
            case FLY -> pState.setAndContinue(flyAnimation);
            case EAT -> pState.setAndContinue(eatAnimation);
            case WALK -> pState.setAndContinue(walkAnimation);
            case SIT -> pState.setAndContinue(sitAnimation);
            case SECONDARY_IDLE -> pState.setAndContinue(secondaryIdleAnimation);
            case IDLE -> pState.setAndContinue(idleAnimation);
            case STOP -> PlayState.STOP;
        };
    }

    /**
     * Decodes the server's byte and combines it with locally measured water and block support. It
     * refreshes clientHasBlockSupport each time it runs.
     */
    private BirdAnimationRules.PhysicalState clientAnimationPhysicalState() {
        BirdAnimationRules.PhysicalState synced = BirdAnimationRules.PhysicalState.fromNetworkId(
                field_6011.method_12789(ANIMATION_LOCOMOTION));
        clientHasBlockSupport = !method_5816() && hasAnimationBlockSupport();
        return BirdAnimationRules.clientPhysicalState(synced, method_5816(), clientHasBlockSupport);
    }

    /**
     * Acts only when the bird is on the ground, not in a vehicle or water, and lacks block
     * support. Otherwise it probes just under the feet for block tops and, for each one, computes
     * the horizontal step that brings the center inside that top, shrunk by a quarter of the
     * smaller width. For example, feet 0.5 wide over a top spanning x 4.0 to 5.0 give a margin of
     * 0.125, so a center at x 5.1 needs -0.225.
     */
    private void settleUnsupportedEdge() {
        if (!method_24828() || method_5765() || method_5816() || hasAnimationBlockSupport()) {
            return;
        }
        if (!method_24345() && !this.field_6189.method_6357()) {
            // While moving over an unsupported edge, lift off instead of staying grounded on it.
            if (isAmbientEating()) {
                stopAmbientEating();
            }
            method_24830(false);
            class_243 movement = method_18798();
            method_18800(movement.field_1352, Math.max(0.12D, movement.field_1351),
                    movement.field_1350);
            return;
        }
        class_238 feet = method_5829();
        class_238 probe = new class_238(
                feet.field_1323, feet.field_1322 - ANIMATION_SUPPORT_PROBE_DEPTH,
                feet.field_1321, feet.field_1320, feet.field_1322 + 0.001D,
                feet.field_1324);
        class_243 nearest = null;
        for (class_265 shape : method_37908().method_20812(this, probe)) {
            for (class_238 collision : shape.method_1090()) {
                if (!BirdAnimationRules.isBlockTopContact(feet, collision)) {
                    continue;
                }
                double marginX = Math.min(feet.method_17939() * 0.25D,
                        collision.method_17939() * 0.25D);
                double marginZ = Math.min(feet.method_17941() * 0.25D,
                        collision.method_17941() * 0.25D);
                class_243 inward = new class_243(
                        class_3532.method_15350(method_23317(), collision.field_1323 + marginX, collision.field_1320 - marginX) - method_23317(),
                        0.0D,
                        class_3532.method_15350(method_23321(), collision.field_1321 + marginZ, collision.field_1324 - marginZ) - method_23321());
                if (nearest == null || inward.method_1027() < nearest.method_1027()) {
                    nearest = inward;
                }
            }
        }
        // Offsets under 0.001 blocks (squared 1.0E-6) are treated as already in place.
        if (nearest == null || nearest.method_1027() < 1.0E-6D) {
            return;
        }
        if (isAmbientEating()) {
            stopAmbientEating();
        }
        // Steps longer than 0.1 blocks are cut to 0.1, so the bird slides back over several ticks;
        // the extra -0.02 keeps it pressed onto the block.
        if (nearest.method_1027() > ANIMATION_ASCENT_EPSILON) {
            nearest = nearest.method_1029().method_1021(0.1D);
        }
        this.method_5784(class_1313.field_6308, nearest.method_1031(0.0D, -0.02D, 0.0D));
    }

    /**
     * Water rules out block support. The tree-perch test only counts when support exists. The
     * tracker is written only when the byte changes, so unchanged values are not marked for
     * sending.
     */
    private void updateAuthoritativeAnimationLocomotion() {
        boolean inWater = method_5816();
        boolean hasBlockSupport = !inWater && hasAnimationBlockSupport();
        consecutiveBlockSupportTicks = BirdAnimationRules.nextBlockSupportTicks(
                inWater, hasBlockSupport, consecutiveBlockSupportTicks);
        BirdAnimationRules.PhysicalState physicalState = BirdAnimationRules.physicalState(
                inWater, consecutiveBlockSupportTicks, hasBlockSupport && isStationaryTreePerch());
        byte networkId = physicalState.networkId();
        if (field_6011.method_12789(ANIMATION_LOCOMOTION) != networkId) {
            field_6011.method_12778(ANIMATION_LOCOMOTION, networkId);
        }
    }

    /**
     * The probe is inset on each side by the smaller of 0.02 and a fifth of the width, so a
     * 0.5-wide bird uses 0.02. It spans from 0.08 below the feet to 0.01 above, and any box
     * BirdAnimationRules.isSupportingBlockTop accepts counts as support.
     */
    final boolean hasAnimationBlockSupport() {
        // A rising bird never counts as supported by a block.
        if (this.method_18798().field_1351 > ANIMATION_ASCENT_EPSILON) {
            return false;
        }
        class_238 bounds = method_5829();
        double horizontalInset = Math.min(0.02D,
                bounds.method_17939() * 0.2D);
        class_238 supportProbe = new class_238(
                bounds.field_1323 + horizontalInset, bounds.field_1322 - ANIMATION_SUPPORT_PROBE_DEPTH,
                bounds.field_1321 + horizontalInset, bounds.field_1320 - horizontalInset,
                bounds.field_1322 + ANIMATION_ASCENT_EPSILON, bounds.field_1324 - horizontalInset);
        for (class_265 shape : method_37908().method_20812(this, supportProbe)) {
            for (class_238 collision : shape.method_1090()) {
                if (BirdAnimationRules.isSupportingBlockTop(bounds, collision)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies only to tree-preferring birds with idle navigation and squared horizontal speed at
     * most 0.0025. It tests the block 0.04 below the feet against class_2397 or the field_15475
     * tag.
     */
    private boolean isStationaryTreePerch()
    {
        if (!this.prefersTrees || !this.field_6189.method_6357()) {
            return false;
        }
        class_243 movement = method_18798();
        if (movement.method_37268() > PERCH_HORIZONTAL_SPEED_SQUARED) {
            return false;
        }
        class_2338 supportPosition = class_2338.method_49637(
                        method_23317(), method_5829().field_1322 - 0.04D, method_23321());
        class_2680 support = method_37908().method_8320(supportPosition);
        return support.method_26204() instanceof class_2397 || support.method_26164(class_3481.field_15475);
    }

    @Nullable protected class_3414 method_5994()
    {
        return class_3417.field_15132;
    }

    protected class_3414 method_6011(final class_1282 pDamageSource)
    {
        return class_3417.field_15077;
    }

    protected class_3414 method_6002()
    {
        return class_3417.field_15234;
    }

    protected void method_5712(class_2338 pPosition, class_2680 pState)
    {
        // Step sounds use volume 0.12 and this bird's fixed voicePitch without variation.
        method_5783(class_3417.field_14602, 0.12F, voicePitch);
    }

    protected boolean method_5776()
    {
        // Returns true once field_28627 passes the value set by the last flap sound.
        return field_28627 > nextFlap;
    }

    protected void method_5801()
    {
        method_5783(class_3417.field_14925, 0.12F, voicePitch);
        // Spacing grows with flap speed: at flapSpeed 1 the next sound waits until field_28627 has
        // grown by 0.5; at 0 the next increase already qualifies.
        nextFlap = field_28627 + flapSpeed / 2.0F;
    }

    public float method_6017()
    {
        // Varies voicePitch by the difference of two method_43057 draws scaled by 0.08.
        return voicePitch + (field_5974.method_43057() - field_5974.method_43057()) * 0.08F;
    }

    public class_3419 method_5634() {
        return class_3419.field_15254;
    }

    public class_1924 method_48926() {
        return super.method_37908();
    }

    /**
     * Wander goal that refuses to run while method_24345 is true and filters every target through
     * the settlement limits.
     */
    private static final class BirdWanderGoal extends class_1395 {
        private final BDAFlyingBird bird;

        private BirdWanderGoal(BDAFlyingBird pBird, double pSpeedModifier)
        {
            super(pBird, pSpeedModifier);
            bird = pBird;
        }

        @Override public boolean method_6264()
        {
            return !bird.method_24345() && super.method_6264();
        }

        @Override public boolean method_6266()
        {
            return !bird.method_24345() && super.method_6266();
        }

        /**
         * Tries sources in order. On the ground, it rolls under 0.35 for tree birds or 0.65 for
         * others to get a 10 by 4 target. In water always, or airborne with nothing chosen and a
         * roll under 0.35, it gets a 12 by 8 target, which replaces any earlier one. Tree birds
         * may then try a perch when a roll reaches field_6626, and super is the last fallback. A
         * rejected target yields null with no retry.
         */
        @Override @Nullable protected class_243 method_6302()
        {
            class_243 position = null;
            float groundWanderChance = bird.prefersTrees ? 0.35F : 0.65F;
            if (bird.method_24828() && bird.method_59922().method_43057() < groundWanderChance) {
                position = class_5534.method_31527(bird, 10, 4);
            }
            if (bird.method_5816() || (position == null && !bird.method_24828() && bird.method_59922().method_43057() < 0.35F)) {
                position = class_5534.method_31527(bird, 12, 8);
            }
            if (position == null && bird.prefersTrees && bird.method_59922().method_43057() >= field_6626) {
                position = getTreePerch();
            }

            class_243 selected = position == null ? super.method_6302() : position;
            return selected != null && bird.acceptsSettlementWanderPosition(selected) ? selected : null;
        }

        /**
         * Scans a box reaching 5 blocks out horizontally and from 6 below to 8 above, 11 by 15 by
         * 11 positions, skipping the bird's own block. It returns the first position, in
         * method_10094 order, whose block below is class_2397 or tagged field_15475 and where both
         * that position and the one above pass method_22347.
         */
        @Nullable private class_243 getTreePerch()
        {
            class_2338 current = bird.method_24515();
            class_2338.class_2339 above = new class_2338.class_2339();
            for (class_2338 candidate : class_2338.method_10094(
                class_3532.method_15357(bird.method_23317() - 5.0D),
                class_3532.method_15357(bird.method_23318() - 6.0D),
                class_3532.method_15357(bird.method_23321() - 5.0D),
                class_3532.method_15357(bird.method_23317() + 5.0D),
                class_3532.method_15357(bird.method_23318() + 8.0D),
                class_3532.method_15357(bird.method_23321() + 5.0D))) {
                if (candidate.equals(current)) {
                    continue;
                }
                class_2680 support = bird.method_37908().method_8320(candidate.method_10074());
                if ((support.method_26204() instanceof class_2397 || support.method_26164(class_3481.field_15475))
                    && bird.method_37908().method_22347(candidate)
                    && bird.method_37908().method_22347(above.method_25505(candidate, class_2350.field_11036))) {
                    return class_243.method_24955(candidate);
                }
            }
            return null;
        }
    }
}
