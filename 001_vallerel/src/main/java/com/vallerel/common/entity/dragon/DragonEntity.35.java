package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements
        BlueEntity,
        DragonThreat,
        class_1432,
        class_1603,
        DragonProfileHost,
        DragonLifeStageHost,
        HatchableDragon,
        MountedDragonHost,
        DragonSoundHost,
        DragonAnimationDiagnosticSource,
        DragonBreathSource,
        BolaRecoveryHost,
        DragonNavigationAccess,
        DragonAwarenessAccess,
        NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private enum LongFlightPhase {
        TAKEOFF,
        CRUISE,
        HOVER,
        APPROACH,
        DESCEND,
        EMERGENCY_DESCEND
    }

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);

    /*
     * Wander goal that manages the landing approach, stalled landing recovery and emergency descent.
     */
    private final class NightFuryWanderGoal extends class_1352 {
        private LongFlightPhase phase = LongFlightPhase.TAKEOFF;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 rejectedLandingTarget = class_243.field_1353;
        private int rejectedLandingTicks;
        private int landingNoProgressTicks;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;
        private boolean landingRecoveryHandoff;

        /**
         * Tamed dragons and dragons without a home are never restricted; otherwise the target must
         * pass method_18407 and lie within 176 blocks horizontally of the home, comparing block
         * centers and squared distances.
         */
        private boolean isWithinWildHomeLeash(int pTargetX, int pTargetZ) {
            if (method_6181() || !method_18410()) {
                return true;
            }
            class_2338 home = method_18412();
            class_2338 target = new class_2338(pTargetX, home.method_10264(), pTargetZ);
            double radius = 176.0D;
            return method_18407(target)
                    && horizontalDistanceSquared(pTargetX + 0.5D, pTargetZ + 0.5D, home.method_10263() + 0.5D,
                            home.method_10260() + 0.5D) <= radius * radius;
        }

        private void applyEmergencyDescent() {
            if (settleOnNearbyGround()) {
                return;
            }
            phase = LongFlightPhase.EMERGENCY_DESCEND;
            // field_1353 marks that no target is set, so the identity check skips site validation
            // when none was chosen.
            boolean validTarget = landingTarget != class_243.field_1353
                    && isAutonomousOpenLandingSite(class_2338.method_49638(landingTarget));
            // With no usable site nearby, hands off to the managed landing lifecycle and holds
            // flight in the recovery phase with no distance limit instead of approaching.
            if (!validTarget && !chooseEmergencyLandingDestination()) {
                landingRecoveryHandoff = beginManagedLandingLifecycle();
                dragonAwareness().decisions().choose("roam/recovery", "no nearby landing pad; move search area",
                        method_37908().method_8510());
                holdAutonomousFlight(DragonNavigationSnapshot.Phase.RECOVERY, Double.POSITIVE_INFINITY);
                return;
            }
            // Approaches a point 18 blocks out from the site before the final descent.
            landingApproachTarget = terminalLandingApproachTarget(landingTarget, 18.0D);
            phase = LongFlightPhase.APPROACH;
            resetLandingProgress();
        }

        private boolean updateLandingProgress(class_243 pProgressTarget) {
            double distance = method_19538().method_1022(pProgressTarget);
            // While a route is still being planned, progress is not judged, for up to 400 planning
            // ticks; after that a slow planner counts as stalled like any other.
            if (autonomousNavigation.isPlanningRoute() && ++landingPlanningTicks < 400) {
                return false;
            }
            // Route movement above 0.05 this tick resets the best distance to infinity, so the
            // next comparison counts as progress and a detour that first moves away is not taken
            // for a stall.
            if (autonomousNavigation.routeProgressThisTick() > 0.05D) {
                bestLandingDistance = Double.POSITIVE_INFINITY;
            }
            if (madeMeaningfulLandingProgress(distance, bestLandingDistance)) {
                bestLandingDistance = distance;
                landingNoProgressTicks = 0;
                return false;
            }
            // Reports a stall only after 100 consecutive ticks without meaningful progress; any
            // progress resets the count to zero.
            return ++landingNoProgressTicks >= 100;
        }

        private void resetLandingProgress() {
            landingPlanningTicks = 0;
            landingNoProgressTicks = 0;
            bestLandingDistance = Double.POSITIVE_INFINITY;
        }

        /**
         * Sets the stalled target aside for 200 ticks, clears both landing targets and the
         * progress counters, then picks a new site through the emergency descent path.
         */
        private void rejectStalledLandingAndReplan() {
            rejectedLandingTarget = landingTarget;
            rejectedLandingTicks = 200;
            landingTarget = class_243.field_1353;
            landingApproachTarget = class_243.field_1353;
            resetLandingProgress();
            applyEmergencyDescent();
        }
    }
}
