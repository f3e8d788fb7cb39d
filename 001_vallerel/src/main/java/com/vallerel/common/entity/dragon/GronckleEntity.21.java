package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.EnumSet;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603, DragonThreat,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private static final Animation HOVER = loop("hover");

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private int restTicks;
    private int autonomousLandingGroundLockTicks;
    private int autonomousGroundDwellTicks;

    /**
     * Autonomous roaming flight: picks a landing spot, takes off, cruises toward it,
     * approaches and then descends.
     */
    private final class FlightRoamGoal extends class_1352 {
        private class_243 cruiseTarget = class_243.field_1353;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 approachTarget = class_243.field_1353;
        private int hoverTicks;
        private int takeoffTicks;
        private boolean landingForEncounter;

        private FlightRoamGoal() {
            // The goal claims move, look and jump so no other goal steers the dragon during
            // flight.
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return !GronckleEntity.this.method_5782() && GronckleEntity.this.canUseAutonomousFlight()
                    && GronckleEntity.this.hasAutonomousLandingSupport()
                    && GronckleEntity.this.autonomousLandingGroundLockTicks == 0
                    && GronckleEntity.this.autonomousGroundDwellTicks == 0
                    && GronckleEntity.this.method_5942().method_6357() && GronckleEntity.this.method_5968() == null
                    && !GronckleEntity.this.hasActiveTamingSession() && !GronckleEntity.this.method_24345()
                    && (!GronckleEntity.this.method_6181() || GronckleEntity.this.getCommand() == DragonCommand.WANDER)
                    && GronckleEntity.this.restTicks == 0
                    && !GronckleEntity.this.method_5816()
                    && GronckleEntity.this.field_5974.method_43048(420) == 0
                    && !GronckleEntity.this.hasUnclaimedOfferingReady()
                    && chooseDestination();
        }

        @Override
        public boolean method_6266() {
            // The first descent tick ends the goal, so the landing is completed by
            // finishAutonomousMovement in method_6270.
            if (!GronckleEntity.this.canUseAutonomousFlight() || GronckleEntity.this.hasUnclaimedOfferingReady()
                    || GronckleEntity.this.method_5782() || GronckleEntity.this.method_5816()
                    || GronckleEntity.this.getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND
                    || GronckleEntity.this.method_24345() || GronckleEntity.this.method_5968() != null
                    || GronckleEntity.this.method_6479()
                    || (GronckleEntity.this.method_6181()
                    && GronckleEntity.this.getCommand() != DragonCommand.WANDER)) {
                return false;
            }
            // During a wild encounter the flight keeps running, even with a taming session open,
            // until the dragon has landed on support.
            if (GronckleEntity.this.hasWildEncounterLock()) {
                return !GronckleEntity.this.hasAutonomousLandingSupport()
                        || GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED;
            }
            // Outside an encounter the flight ends on a taming session or once the dragon is
            // grounded on support.
            return !GronckleEntity.this.hasActiveTamingSession()
                    && (GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.GROUNDED
                    || !GronckleEntity.this.hasAutonomousLandingSupport());
        }

        @Override
        public void method_6269() {
            // A life stage that forbids flight can change between the check and the start; here
            // the flight gate is applied instead of taking off.
            if (!GronckleEntity.this.canUseAutonomousFlight()) {
                GronckleEntity.this.enforceLifeStageFlightGate();
                return;
            }
            this.takeoffTicks = 24;
            this.hoverTicks = 0;
            this.landingForEncounter = false;
            GronckleEntity.this.restoreDefaultMovement();
            // Any ground path is stopped so ground navigation does not pull against the takeoff.
            GronckleEntity.this.method_5942().method_6340();
            GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
        }

        @Override
        public void method_6268() {
            // Fall distance is cleared every flight tick so landing afterwards does no fall
            // damage.
            GronckleEntity.this.field_6017 = 0.0F;
            class_1657 encounterPlayer = GronckleEntity.this.getWildEncounterPlayer();
            if (encounterPlayer != null) {
                GronckleEntity.this.method_5988().method_6226(encounterPlayer, 30.0F, 30.0F);
                // An encounter player makes an airborne dragon land near its current position, and
                // this happens only once per run; a dragon still on landing support is not
                // redirected.
                if (!this.landingForEncounter && !GronckleEntity.this.hasAutonomousLandingSupport()) {
                    this.landingForEncounter = true;
                    this.chooseEncounterLandingTarget();
                    GronckleEntity.this.beginControlledDescent(this.landingTarget);
                }
            }
            switch (GronckleEntity.this.getFlightPhase()) {
                case TAKEOFF -> {
                    GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF);
                    GronckleEntity.this.flyDirectlyTo(this.cruiseTarget, 1.15D);
                    // While a departure is still running, or something else has already changed
                    // the phase, the takeoff counter is not spent.
                    if (GronckleEntity.this.autonomousNavigation.departureInProgress()
                            || GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.TAKEOFF) {
                        return;
                    }
                    // Takeoff also ends early once the dragon has left its landing support and is
                    // within 2 blocks below cruise height; otherwise it ends when the 24-tick
                    // counter runs out.
                    boolean airborne = !GronckleEntity.this.hasAutonomousLandingSupport()
                            && GronckleEntity.this.method_23318() >= this.cruiseTarget.field_1351 - 2.0D;
                    if (--this.takeoffTicks <= 0 || airborne) {
                        GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                    }
                }
                case CRUISE -> {
                    GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                    GronckleEntity.this.flyDirectlyTo(this.cruiseTarget, 1.15D);
                    if (GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.CRUISE) {
                        return;
                    }
                    // The radius for switching to APPROACH depends on the height left to lose
                    // above the landing spot, so a higher cruise begins its approach at a distance
                    // set by that height drop.
                    double approachDistance = GronckleAutonomousFlightRules.approachStartDistance(
                            GronckleEntity.this.method_23318() - this.landingTarget.field_1351);
                    if (horizontalDistanceSquared(GronckleEntity.this.method_23317(), GronckleEntity.this.method_23321(),
                            this.landingTarget.field_1352, this.landingTarget.field_1350)
                            <= approachDistance * approachDistance) {
                        GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                    }
                }
                case APPROACH -> {
                    GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                    GronckleEntity.this.flyDirectlyTo(this.approachTarget, 0.72D);
                    if (GronckleEntity.this.getFlightPhase() != GronckleFlightRules.FlightPhase.APPROACH) {
                        return;
                    }
                    if (GronckleEntity.this.readyForControlledTouchdown(this.landingTarget, this.approachTarget)) {
                        GronckleEntity.this.beginControlledDescent(this.landingTarget);
                    }
                }
                // A hover phase is pushed back into APPROACH so the dragon keeps flying toward the
                // approach point instead of stalling in the air.
                case HOVER -> GronckleEntity.this.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.APPROACH);
                // The descent is restarted toward the stored landing target each tick the goal
                // still sees this phase.
                case DESCEND -> GronckleEntity.this.beginControlledDescent(this.landingTarget);
                default -> {
                }
            }
        }

        @Override
        public void method_6270() {
            GronckleEntity.this.finishAutonomousMovement();
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        /**
         * Only loaded columns are probed, at the dragon's own block height, and a failed probe
         * costs one of 32 tries; when all 32 fail, method_6264 is false and no flight starts.
         */
        private boolean chooseDestination() { // A flight is only chosen when a landing spot for it is found.
            for (int attempt = 0; attempt < 32; attempt++) {
                double angle = GronckleEntity.this.field_5974.method_43058() * Math.PI * 2.0D;
                double distance = GronckleFlightRules.cruiseDistance(GronckleEntity.this.field_5974.method_43058());
                int targetX = class_3532.method_15357(GronckleEntity.this.method_23317() + Math.cos(angle) * distance);
                int targetZ = class_3532.method_15357(GronckleEntity.this.method_23321() + Math.sin(angle) * distance);
                class_2338 probe = new class_2338(targetX, GronckleEntity.this.method_24515().method_10264(), targetZ);
                if (GronckleEntity.this.method_37908().method_22340(probe)) {
                    class_243 landing = GronckleEntity.this.tryNearbyLandingTarget(targetX, targetZ);
                    if (landing != null) {
                        double altitudeGain = GronckleFlightRules.cruiseAltitudeGain(
                                GronckleEntity.this.field_5974.method_43058());
                        // Cruise height is the same gain measured from whichever is higher, the
                        // dragon or the landing spot, so a flight toward higher ground still ends
                        // above it; the 0.12 offset slightly lowers the landing-relative option.
                        double cruiseY = Math.max(GronckleEntity.this.method_23318() + altitudeGain,
                                landing.field_1351 - 0.12D + altitudeGain);
                        this.landingTarget = landing;
                        this.cruiseTarget = new class_243(targetX + 0.5D, cruiseY, targetZ + 0.5D);
                        // The approach point hangs 6 blocks straight above the landing spot, so
                        // APPROACH slows down over the spot before the controlled descent starts.
                        this.approachTarget = new class_243(this.landingTarget.field_1352,
                                this.landingTarget.field_1351 + 6.0D,
                                this.landingTarget.field_1350);
                        return true;
                    }
                }
            }
            return false;
        }

        private void chooseEncounterLandingTarget() {
            int centerX = class_3532.method_15357(GronckleEntity.this.method_23317());
            int centerZ = class_3532.method_15357(GronckleEntity.this.method_23321());
            // Rings of growing radius up to 8 are searched, so the nearest usable column wins;
            // corner columns are tested twice. If nothing is found, landingTarget keeps its
            // previous value, which is the zero vector when no destination was ever chosen.
            for (int radius = 0; radius <= 8; radius++) {
                for (int offset = -radius; offset <= radius; offset++) {
                    if (tryEncounterLandingTarget(centerX + offset, centerZ - radius)
                            || tryEncounterLandingTarget(centerX + offset, centerZ + radius)
                            || tryEncounterLandingTarget(centerX - radius, centerZ + offset)
                            || tryEncounterLandingTarget(centerX + radius, centerZ + offset)) {
                        return;
                    }
                }
            }
        }

        private boolean tryEncounterLandingTarget(int pX, int pZ) {
            class_2338 probe = new class_2338(pX, GronckleEntity.this.method_24515().method_10264(), pZ);
            if (!GronckleEntity.this.method_37908().method_22340(probe)) {
                return false;
            }
            class_243 landing = GronckleEntity.this.tryNearbyLandingTarget(pX, pZ);
            if (landing == null) {
                return false;
            }
            this.landingTarget = landing;
            return true;
        }
    }
}
