package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class GronckleEntity extends class_1321
        implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final Animation HOVER = loop("hover");
    private int autonomousLandingGroundLockTicks;

    @Nullable private UUID pendingFeedPlayer;
    @Nullable private UUID pendingBondPlayer;
    private boolean usingOfferingGroundMovement;
    @Nullable private class_1409 cachedGroundNavigation;

    private enum OwnerFollowPhase {
        GROUND,
        DEPARTURE,
        FLIGHT,
        APPROACH,
        DESCEND
    }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        private final DragonFollowHover airborneHover = new DragonFollowHover();
        private final DragonGroundFollowRecovery groundRecovery = new DragonGroundFollowRecovery();
        @Nullable
        private class_1309 owner;
        private OwnerFollowPhase phase = OwnerFollowPhase.GROUND;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 terrainCheckPocket = class_243.field_1353;
        private int groundRetargetTicks;
        private int terrainCheckTicks;
        private boolean cachedTerrainObstruction;
        private class_243 lastOwnerPosition = class_243.field_1353;
        private float pocketYaw;
        private DragonFollowRules.FollowSlot followSlot = DragonFollowRules.followSlot(0);
        private boolean holdingPocket;
        private boolean restingNearOwner;
        private int ownerMovementGraceTicks;
        private boolean waterEscapeToOwnerBank;
        private int groundPursuitTicks;
        private boolean groundRunning;
        private int groundRunMinimumTicks;

        CommandFollowOwnerGoal(boolean pRecallJourney) {
            this.recallJourney = pRecallJourney;
        }

        public boolean method_6266() {
            // Stop following once a descent has begun.
            if (phase == OwnerFollowPhase.DESCEND
                    || getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) return false;
            if (!canFollow(owner)) return false;
            // On the ground, following ends when the owner is not flying, the dragon stands on
            // supported dry ground with no water escape pending, and the follow rules say ground
            // pursuit should not go on.
            if (phase == OwnerFollowPhase.GROUND && !DragonAirborneFollow.isFlying(owner)
                    && hasAutonomousLandingSupport() && !method_5816()
                    && !waterEscapeToOwnerBank && !DragonFollowRules.shouldContinueGroundFollow(
                            method_5858(owner),
                            DragonRecallServerService.isApproachingOwner(GronckleEntity.this, owner),
                            owner.method_23318() - method_23318(),
                            owner.method_24828())) return false;
            // Airborne phases continue only while autonomous flight is allowed and the flight
            // phase is not grounded; ground and departure always continue once the checks above
            // pass.
            return phase == OwnerFollowPhase.GROUND
                    || phase == OwnerFollowPhase.DEPARTURE
                    || (canUseAutonomousFlight() && getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED);
        }

        @Override
        public void method_6269() {
            airborneHover.reset();
            groundRecovery.reset();
            groundRetargetTicks = 0; terrainCheckTicks = 0; cachedTerrainObstruction = false;
            // With no owner yet the last known position falls back to the origin and the pocket
            // heading to the dragon's own yaw.
            lastOwnerPosition = owner == null ? class_243.field_1353 : owner.method_19538();
            pocketYaw = owner == null ? method_36454() : owner.method_36454();
            // The slot depends on the dragon's UUID hash, so each dragon keeps the same slot each
            // time the goal starts.
            followSlot = DragonFollowRules.followSlot(method_5667().hashCode());
            holdingPocket = false;
            restingNearOwner = false;
            waterEscapeToOwnerBank = false;
            ownerMovementGraceTicks = 0;
            groundPursuitTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;

            // A dragon already flagged as flying, or one recalled with no landing support beneath
            // it, starts straight in catch-up flight rather than walking first.
            if ((Boolean)field_6011.method_12789(AI_FLYING) || (recallJourney && !hasAutonomousLandingSupport())) {
                beginCatchUpFlight();
                return;
            }
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318())
                    || shouldTakeImmediateWaterFollowFlight(owner)) { beginCatchUpFlight(); return; }
            phase = OwnerFollowPhase.GROUND;
            beginOfferingGroundMovement();
        }

        @Override
        public void method_6268() {
            // A recall renews its navigation ownership every tick.
            if (recallJourney) autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RECALL, 4);
            owner = method_35057();
            if (owner == null) return;
            airborneHover.observeOwner(DragonAirborneFollow.isFlying(owner), owner.method_19538(), DragonAirborneFollow.velocity(owner));
            updatePocketHeading();

            // An owner who takes off while the dragon is approaching to land cancels the landing
            // and sends it back into catch-up flight.
            if (DragonAirborneFollow.isFlying(owner) && phase == OwnerFollowPhase.APPROACH) {
                beginCatchUpFlight();
            }

            switch (phase) {
                case GROUND -> tickGroundFollow();
                case DEPARTURE -> tickGroundDeparture();
                case FLIGHT -> tickCatchUpFlight();
                case APPROACH -> tickLandingApproach();
                // While descending, the descent is re-issued every tick toward the stored landing
                // target.
                case DESCEND -> beginControlledDescent(landingTarget);
            }
        }

        @Override
        public void method_6270() {
            airborneHover.reset();
            groundRecovery.reset();
            // Every follow field is reset to its starting value so the next start cannot reuse an
            // old target, pocket or run state.
            finishAutonomousMovement();
            owner = null;
            phase = OwnerFollowPhase.GROUND;
            landingTarget = class_243.field_1353; landingApproachTarget = class_243.field_1353;
            terrainCheckPocket = class_243.field_1353; terrainCheckTicks = 0;
            cachedTerrainObstruction = false;
            lastOwnerPosition = class_243.field_1353;
            holdingPocket = false;
            restingNearOwner = false;
            waterEscapeToOwnerBank = false;
            ownerMovementGraceTicks = 0;
            groundPursuitTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
        }

        @Override
        public boolean method_38846() { return true; }

        private boolean canFollow(@Nullable class_1309 pOwner) {
            // The goal's recall flag must match the server's recall state, so the recall goal and
            // the ordinary follow goal never run at the same time.
            return pOwner != null && recallJourney == DragonRecallServerService.isApproachingOwner(GronckleEntity.this, pOwner)
                && !BdaDragonTargeting.isBolaRestrained(GronckleEntity.this) && pOwner.method_5805() && (!(pOwner instanceof class_1657 player) || !player.method_7325())
                && getCommand() == DragonCommand.FOLLOW
                && !method_24345() && !method_5782() && !method_6479()
                && pendingFeedPlayer == null && pendingBondPlayer == null
                && method_5968() == null;
        }

        private boolean shouldTakeImmediateWaterFollowFlight(@Nullable class_1309 pOwner) {
            return canUseAutonomousFlight()
                    && (method_5816() || pOwner != null
                    && DragonFollowRules.shouldTakeImmediateWaterFollowFlight(
                            pOwner.method_5816(),
                            pOwner.method_24828(),
                            pOwner.method_37908().method_8316(pOwner.method_24515().method_10074()).method_15767(class_3486.field_15517),
                            pOwner.method_37908().method_8316(pOwner.method_24515().method_10084()).method_15767(class_3486.field_15517),
                            DragonConfigValues.oceanFollowFlight()
                    ));
        }

        private void tickGroundFollow() {
            if (owner == null) return;
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318()) && canUseAutonomousFlight()
                    && !autonomousNavigation.departureFailed()) {
                beginCatchUpFlight();
                return;
            }
            boolean immediateWaterFlight = shouldTakeImmediateWaterFollowFlight(owner);
            if (immediateWaterFlight) {
                beginCatchUpFlight();
                return;
            }
            // Without landing support the dragon cannot walk, so the flying flag is cleared and it
            // stops there for this tick.
            if (!hasAutonomousLandingSupport()) {
                field_6011.method_12778(AI_FLYING, false);
                method_5875(false);
                return;
            }
            if (!usingOfferingGroundMovement) beginOfferingGroundMovement();
            class_243 pocket = followPocket();
            if (pocket == null) return;
            double ownerDistanceSquared = method_5858(owner);
            double pocketDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pocket.field_1352, pocket.field_1350);

            boolean recalling = DragonRecallServerService.isApproachingOwner(
                    GronckleEntity.this, owner);
            // Resting is hysteretic: the previous resting state is passed back in, so the dragon
            // does not flip between stopping and moving at the edge of range.
            restingNearOwner = DragonFollowRules.shouldRestNearOwner(
                    restingNearOwner, ownerDistanceSquared,
                    owner.method_23318() - method_23318(),
                    ownerMovementGraceTicks > 0, recalling, method_6057(owner));
            if (restingNearOwner) {
                stopAtFollowPocket();
                return;
            }

            // 200 blocks is compared squared so no square root is needed; beyond this range the
            // terrain-obstruction probe is skipped and the distance alone decides flight.
            boolean beyondCatchUpRange = ownerDistanceSquared >= 200.0 * 200.0;
            // The terrain probe uses a cached result and runs only in range and when no landing
            // ground-lock is active.
            boolean terrainObstruction = !beyondCatchUpRange
                    && autonomousLandingGroundLockTicks == 0
                    && cachedTerrainObstruction(pocket);
            if (autonomousLandingGroundLockTicks == 0 && !autonomousNavigation.departureFailed()
                    && ((recallJourney && DragonFollowRules.shouldTakeRecallFlight(ownerDistanceSquared))
                    || DragonFollowRules.shouldTakeCatchUpFlight(ownerDistanceSquared, terrainObstruction))) {
                beginCatchUpFlight();
                return;
            }

            boolean recallArrived = recallJourney
                    && DragonRecallServerService.hasReachedOwner(GronckleEntity.this, owner);
            boolean pocketAtGroundHeight = DragonFollowRules.isGroundFollowHeight(
                    pocket.field_1351 - method_23318());
            // Holding a reached pocket stops the dragon until, for a recall, the owner is no
            // longer reached, or otherwise the pocket leaves ground height or moves far enough to
            // resume; this gap between reach and resume keeps it from jittering.
            if (holdingPocket) {
                if (recallJourney ? recallArrived
                        : pocketAtGroundHeight
                                && !DragonFollowRules.shouldResumeGroundFollow(pocketDistanceSquared)) {
                    stopAtFollowPocket();
                    return;
                }
                holdingPocket = false;
                restingNearOwner = false;
            } else if (recallJourney ? recallArrived
                    : pocketAtGroundHeight && DragonFollowRules.hasReachedFollowPocket(pocketDistanceSquared)) {
                holdingPocket = true;
                stopAtFollowPocket();
                return;
            }

            // A dragon stuck on the ground while the owner stands on the ground may lift off to
            // recover, but not during a landing ground-lock or after a failed departure.
            if (canUseAutonomousFlight() && autonomousLandingGroundLockTicks == 0
                    && !autonomousNavigation.departureFailed() && owner.method_24828()
                    && groundRecovery.shouldRecover(GronckleEntity.this, pocket)) {
                beginCatchUpFlight();
                return;
            }
            ++groundPursuitTicks;
            DragonFollowRules.GroundRunIntent runIntent =
                    DragonFollowRules.nextGroundRunIntent(groundRunning,
                            groundRunMinimumTicks, owner.method_5624(), ownerDistanceSquared,
                            groundPursuitTicks);
            // On a recall the dragon runs whenever it is more than 4 blocks from the pocket,
            // ignoring the run intent, while the intent's minimum-tick countdown is still carried
            // forward.
            groundRunning = recallJourney ? pocketDistanceSquared > 4.0 * 4.0 : runIntent.running();
            groundRunMinimumTicks = runIntent.minimumTicksRemaining();
            double speed = groundRunning ? 1.05 : 0.70;

            // A clear straight route is steered to directly at the dragon's own height and resets
            // the repath timer; otherwise the pathfinder is asked again only every 14 ticks.
            if (hasClearDirectGroundRoute(pocket)) {
                method_5942().method_6340();
                method_5962().method_6239(
                        pocket.field_1352, method_23318(), pocket.field_1350, speed);
                groundRetargetTicks = 14;
            } else if (--groundRetargetTicks <= 0) {
                groundRetargetTicks = 14;
                method_5942().method_6337(
                        pocket.field_1352, pocket.field_1351, pocket.field_1350, speed);
            }
            // Radians to degrees, float precision.
            float ownerYaw = (float) (class_3532.method_15349(
                    owner.method_23321() - method_23321(),
                    owner.method_23317() - method_23317()) * 57.2957763671875) - 90.0F;
            // Glancing is gated by the tick count and the UUID hash, so dragons glance at
            // different moments instead of together.
            if (DragonFollowRules.shouldGlanceAtOwner(field_6012, method_5667().hashCode(),
                    ownerYaw - method_36454())) {
                method_5988().method_6226(owner, 10.0F, 10.0F);
            }
        }

        private void stopAtFollowPocket() {
            groundRecovery.reset();
            groundPursuitTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
            // Stopping only takes place when the navigation grants a ground hold; if not, movement
            // this tick is left as it was.
            if (!autonomousNavigation.holdPosition(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    DragonNavigationSnapshot.Mode.GROUND,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) return;
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            // Horizontal momentum is damped to 55% per tick so the dragon eases to a stop;
            // vertical motion is kept so gravity still applies.
            method_18800(motion.field_1352 * 0.55, motion.field_1351, motion.field_1350 * 0.55);
        }

        private void beginCatchUpFlight() {
            groundRecovery.reset();
            if (!canUseAutonomousFlight()) {
                phase = OwnerFollowPhase.GROUND;
                enforceLifeStageFlightGate();
                return;
            }
            // Taking off from dry, supported ground needs a clear departure; when the spot is not
            // clear the goal runs a departure phase first, which calls back into this method once
            // the departure is prepared.
            if (!method_5816() && hasAutonomousLandingSupport()
                    && !autonomousNavigation.departureClearHere()) {
                phase = OwnerFollowPhase.DEPARTURE;
                tickGroundDeparture();
                return;
            }
            restoreDefaultMovement();
            phase = OwnerFollowPhase.FLIGHT;
            landingTarget = class_243.field_1353; landingApproachTarget = class_243.field_1353;
            // Flight that starts from water is remembered so the dragon heads for the owner's bank
            // instead of landing back in the water.
            if (method_5816()) waterEscapeToOwnerBank = true;
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
            class_243 motion = method_18798();
            // Downward motion is zeroed at takeoff so the first flight tick does not keep sinking;
            // horizontal motion is kept.
            method_18800(motion.field_1352, Math.max(motion.field_1351, 0.0), motion.field_1350);
        }

        private void tickGroundDeparture() {
            class_243 pocket = followPocket();
            if (pocket == null) return;
            if (!usingOfferingGroundMovement) beginOfferingGroundMovement();
            if (autonomousNavigation.prepareDeparture(
                    DragonNavigationSnapshot.Owner.FOLLOW, cachedGroundNavigation, pocket)) {
                beginCatchUpFlight();
            } else if (autonomousNavigation.poweredDepartureInProgress()) {
                field_6011.method_12778(AI_FLYING, true);
                setFlightPhase(GronckleFlightRules.FlightPhase.TAKEOFF);
                method_5875(true);
            } else if (autonomousNavigation.departureFailed()) {
                phase = OwnerFollowPhase.GROUND;
                groundRetargetTicks = 0;
            }
        }

        private void tickCatchUpFlight() {
            if (owner == null) return;
            // The water escape flag is kept according to the rules and dropped as soon as the
            // owner is flying and the dragon is out of the water.
            waterEscapeToOwnerBank = GronckleRules.retainsWaterFollowEscape(
                    waterEscapeToOwnerBank, method_5816());
            if (DragonAirborneFollow.isFlying(owner) && !method_5816()) {
                waterEscapeToOwnerBank = false;
            }
            double horizontalOwnerDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(),
                    owner.method_23317(), owner.method_23321());

            if (waterEscapeToOwnerBank) {
                if (GronckleRules.shouldHandoffWaterFollowToOwnerBank(
                                waterEscapeToOwnerBank, method_5816())
                        && DragonFollowRules.shouldBeginLanding(horizontalOwnerDistanceSquared)
                        && beginLandingNearOwnerBank()) {
                    waterEscapeToOwnerBank = false;
                    return;
                }
                int ownerX = class_3532.method_15357(owner.method_23317());
                int ownerZ = class_3532.method_15357(owner.method_23321());
                int ownerSurfaceY = method_37908().method_8624(
                        class_2902.class_2903.field_13203, ownerX, ownerZ);
                // Cruise height over the owner's bank is at least 8 blocks above both the owner
                // and the highest surface in that column, so the approach clears the terrain.
                double ownerCruiseY = Math.max(
                        owner.method_23318() + 8.0, ownerSurfaceY + 8.0);
                retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                flyDirectlyTo(new class_243(owner.method_23317(), ownerCruiseY,
                        owner.method_23321()), 1.15);
                return;
            }

            // Only an owner on the ground, with no water flight needed and no landing support
            // under the dragon, within landing range starts a landing near the pocket.
            if (!DragonAirborneFollow.isFlying(owner)
                    && !shouldTakeImmediateWaterFollowFlight(owner)
                    && !hasAutonomousLandingSupport()
                    && DragonFollowRules.shouldBeginLanding(horizontalOwnerDistanceSquared)
                    && beginLandingNearFollowPocket()) {
                return;
            }

            class_243 pocket = followPocket();
            if (pocket == null) {
                // With no pocket and the owner flying, the dragon hovers in place at 65% of its
                // current velocity, constrained by the navigation.
                if (DragonAirborneFollow.isFlying(owner) && !method_24828()
                        && !method_5816() && !autonomousNavigation.departureInProgress()
                        && retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.HOVER)
                        && autonomousNavigation.holdPosition(
                                autonomousNavigationOwner(),
                        DragonNavigationSnapshot.Mode.AIR,
                        DragonNavigationSnapshot.Phase.ARRIVAL)) {
                    method_5942().method_6340();
                    method_5962().method_6239(method_23317(), method_23318(),
                            method_23321(), 0.0);
                    method_18799(autonomousNavigation.constrainVelocity(
                            autonomousNavigation.integrationVelocity().method_1021(0.65), false));
                }
                return;
            }

            if (recallJourney && DragonAirborneFollow.isFlying(owner)) {
                // A recalled dragon aims 2 blocks above the pocket while the owner flies.
                pocket = pocket.method_1031(0.0, 2.0, 0.0);
            }

            pocket = DragonAirborneFollow.target(owner, pocket);
            int targetX = class_3532.method_15357(pocket.field_1352);
            int targetZ = class_3532.method_15357(pocket.field_1350);
            int surfaceY = method_37908().method_8624(
                    class_2902.class_2903.field_13203, targetX, targetZ);
            // The cruise height follows a flying owner's pocket, or is 8 blocks above a grounded
            // owner, and never below 8 above the target's surface.
            double cruiseY = Math.max(DragonAirborneFollow.isFlying(owner)
                    ? pocket.field_1351 : owner.method_23318() + 8.0, surfaceY + 8.0);

            // Hover handling near the target takes this tick over when it applies; otherwise the
            // dragon cruises toward the target.
            if (tickAirborneHover(new class_243(
                    pocket.field_1352, cruiseY, pocket.field_1350))) {
                return;
            }
            retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
            flyDirectlyTo(new class_243(
                    pocket.field_1352, cruiseY, pocket.field_1350), 1.15);
        }

    }

}
