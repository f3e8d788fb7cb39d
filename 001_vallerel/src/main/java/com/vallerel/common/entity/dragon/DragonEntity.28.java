package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1366;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3959;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);

    private static final class_2940<Integer> ACTION_SEQUENCE = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> AERIAL_ATTACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> WATER_EXITING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final Animation BITE = playAndHold("bite_overlay");
    private static final Animation WARNING = loop("warning");

    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();

    private boolean threatWarningActive;
    private int crowdBreathCooldownTicks;
    private final DragonGroundHuntCommitment groundHuntCommitment = new DragonGroundHuntCommitment();
    private int waterExitRecoveryTicks;
    @Nullable
    private class_243 waterBankExitTarget;
    private DragonGroundSupport.Snapshot physicalGroundSupport = new DragonGroundSupport.Snapshot(false, 0, 0.0, 0.0);
    private boolean waterEscapeGoalOwnsMovement;

    public enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING,
        RESERVED_LEGACY_DEFEAT, SITTING
    }

    private enum ActionState {
        NONE, EAT, BONDING, BITE, PLASMA
    }

    private enum AerialAttackPhase {
        WARN, TAKEOFF, STAGE, TURN, APPROACH, FIRE, REPOSITION
    }

    private final class WaterEscapeGoal extends class_1352 {
        @Nullable
        private class_243 shoreDestination;
        private int rescanTicks;

        private WaterEscapeGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return method_5816() && !isVisuallyDowned() && !method_5782();
        }

        @Override
        public boolean method_6266() {
            return !isVisuallyDowned() && !method_5782()
                    && (method_5816() || field_6011.method_12789(WATER_EXITING) && !hasSubstantialGroundSupport());
        }

        @Override
        public void method_6269() {
            // This flag marks that the goal has taken over movement. It stays set until stop
            // clears it.
            waterEscapeGoalOwnsMovement = true;
            endGroundEncounterPresentation();
            field_6011.method_12778(AERIAL_ATTACKING, false);
            setAiFlightActive(false);
            // Any plasma action in progress is cancelled on entering water escape. A non-plasma
            // action is left running.
            if (getAction() == ActionState.PLASMA) {
                setAction(ActionState.NONE, 0);
            }
            useGroundWaterMovement();
            field_6011.method_12778(WATER_EXITING, true);
            shoreDestination = findDryShore();
            if (shoreDestination == null) {
                // When no dry shore is found, a fallback point gives the swim a direction.
                // shoreDestination is never left null after start.
                shoreDestination = fallbackWaterEscapePoint();
            }
            rescanTicks = 40;
        }

        @Override
        public void method_6268() {
            method_5875(false);
            // Periodically re-check the chosen shore and look for a better one when it became unusable
            if (--rescanTicks <= 0 || shoreDestination != null && isRejectedWaterBank(shoreDestination)) {
                DragonNavigationSnapshot.Status status = autonomousNavigation.snapshot().status();
                // Search again only when the shore is gone, rejected, or no longer an exit site,
                // or when navigation reports no route or unusable terrain. Otherwise a valid
                // target is kept and the path does not thrash.
                if (shoreDestination == null || isRejectedWaterBank(shoreDestination)
                        || !isWaterExitSite(class_2338.method_49638(shoreDestination))
                        || status == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                        || status == DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN) {
                    class_243 updatedShore = findDryShore();
                    // A failed search keeps the previous destination rather than clearing it, so
                    // the dragon keeps swimming somewhere.
                    if (updatedShore != null) {
                        shoreDestination = updatedShore;
                    }
                }
                rescanTicks = 40;
            }
            if (method_5816()) {
                swimTowardShore(shoreDestination);
            } else {
                tickWaterExitHandoff(shoreDestination);
            }
        }

        @Override
        public void method_6270() {
            waterEscapeGoalOwnsMovement = false;
            waterBankExitTarget = null;
            method_5875(false);
            // After leaving water there is a 100-tick recovery period.
            waterExitRecoveryTicks = 100;
            if (!method_6181()) {
                beginWildGroundActivity();
            }
            // Hand off to normal ground movement only with substantial ground support. Otherwise
            // water movement stays active so the dragon does not snag on the bank.
            if (hasSubstantialGroundSupport()) {
                completeWaterExitHandoff();
            } else {
                useGroundWaterMovement();
            }
            shoreDestination = null;
        }

        @Override
        public boolean method_38846() {
            return true;
        }
    }

    private final class CloseCrowdBreathGoal extends class_1352 {
        private int releaseTicks;
        private int recoveryTicks;
        private int presentationSequence;
        private boolean released;

        private CloseCrowdBreathGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            // Crowd breath starts only when at least two targets qualify. With fewer, close bite
            // handles the fight.
            return !shouldPrioritizeThreatEscape()
                    && crowdBreathTargets().size() >= 2;
        }

        @Override
        public boolean method_6266() {
            return !shouldPrioritizeThreatEscape() && hasAutonomousLandingContact()
                    && canAdmitAutonomousCombatTarget(method_5968())
                    && !isFireSuppressed() && (releaseTicks > 0 || recoveryTicks > 0);
        }

        @Override
        public void method_6269() {
            useGroundFeedingNavigation();
            method_5942().method_6340();
            updateFiringAim();
            presentationSequence = beginCrowdBreathPresentation();
            released = false;
            // 12 ticks of windup come before release, then 12 ticks of recovery after it.
            releaseTicks = 12;
            recoveryTicks = 12;
        }

        @Override
        public void method_6268() {
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
            class_1309 target = method_5968();
            if (target == null) {
                return;
            }
            faceCombatPoint(target.method_5829().method_1005(), 60.0F);
            if (releaseTicks > 0) {
                updateFiringAim();
            }
            // On the release tick the crowd is checked again. With two or more attackers the
            // breath fires with an 80-tick cooldown. Otherwise a short 20-tick cooldown applies
            // and recovery is skipped, so the goal ends.
            if (releaseTicks > 0 && --releaseTicks == 0) {
                List<class_1309> attackers = crowdBreathTargets();
                if (attackers.size() >= 2) {
                    fireCrowdBreath(attackers);
                    released = true;
                    crowdBreathCooldownTicks = 80;
                } else {
                    crowdBreathCooldownTicks = 20;
                    recoveryTicks = 0;
                }
            } else if (releaseTicks == 0) {
                // Recovery only counts down after release has happened. With releaseTicks at zero,
                // this runs down the 12 recovery ticks.
                recoveryTicks--;
            }
        }

        @Override
        public void method_6270() {
            if (releaseTicks > 0) {
                // Interrupted before release, the goal gets at least a 20-tick cooldown without
                // shortening a longer one that is already set.
                crowdBreathCooldownTicks = Math.max(20, crowdBreathCooldownTicks);
            }
            // The presentation is cancelled only if the breath never fired. A fired breath is left
            // to finish.
            if (!released) {
                cancelCrowdBreathPresentation(presentationSequence);
            }
            releaseTicks = 0;
            recoveryTicks = 0;
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private void updateFiringAim() {
            // Only the NIGHT_FURY profile captures an aim point, taken from the first listed
            // attacker.
            if (strikeProfile() != StrikeDragonSpeciesProfile.NIGHT_FURY) {
                return;
            }
            var attackers = crowdBreathTargets();
            if (!attackers.isEmpty()) {
                captureFiringAim(attackers.getFirst().method_5829().method_1005());
            }
        }
    }

    private final class CloseBiteGoal extends class_1366 {
        private CloseBiteGoal() {
            super(DragonEntity.this, 1.35D, true);
        }

        @Override
        public boolean method_6264() {
            class_1309 pTarget = method_5968();
            // Close bite is excluded whenever two or more crowd targets exist, which keeps it
            // separate from crowd breath.
            return pTarget != null && crowdBreathTargets().size() < 2
                    && hasStableGroundSupport()
                    && canAdmitAutonomousCombatTarget(pTarget)
                    && !hasTameSitCommand() && !method_5782() && !method_5816()
                    && !method_5771() && !method_6479()
                    && shouldUseCloseBite(pTarget) && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            class_1309 target = method_5968();
            // The goal can continue without line of sight while a ground hunt keeps the last-seen
            // position. Its pathing then checks whether that position is reachable instead of
            // using the parent's check.
            return target != null && (DragonCombatKnowledge.canAim(DragonEntity.this, target)
                    || retainsLastSeenGroundHunt(target))
                    && !shouldPrioritizeThreatEscape()
                    && crowdBreathTargets().size() < 2
                    && (hasStableGroundSupport() || retainsSupportedGroundHuntStep(target))
                    && canAdmitAutonomousCombatTarget(target)
                    && !hasTameSitCommand() && !method_5782() && !method_5816()
                    && !method_5771() && !method_6479()
                    && (isWildPreyTarget(target) ? shouldUseCloseBite(target)
                    : method_5858(target) <= 20.25D)
                    && (DragonCombatKnowledge.canAim(DragonEntity.this, target)
                    ? super.method_6266()
                    : DragonCombatKnowledge.position(DragonEntity.this, target)
                    .map(position -> method_18407(class_2338.method_49638(position)))
                    .orElse(false));
        }

        @Override
        public void method_6269() {
            useGroundFeedingNavigation();
            if (isWildPreyTarget(method_5968())) {
                groundHuntCommitment.begin();
                method_5728(groundHuntCommitment.shouldRun(getAction() == ActionState.BITE));
            }
            super.method_6269();
        }

        @Override
        public void method_6270() {
            groundHuntCommitment.release();
            method_5728(false);
            super.method_6270();
        }

        @Override
        protected void method_6288(class_1309 pTarget) {
            // Attack only while on the ground with the body's center supported. This avoids biting
            // from a ledge edge.
            if (method_24828() && physicalGroundSupport().centerSupported()) {
                super.method_6288(pTarget);
            }
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            // When the hunt commitment gives up, for example because no route progress is being
            // made, sprinting and navigation stop for this tick.
            if (isWildPreyTarget(target) && groundHuntCommitment.tick(
                    autonomousNavigation.routeProgressThisTick(),
                    autonomousNavigation.isPlanningRoute())) {
                method_5728(false);
                method_5942().method_6340();
                return;
            } else if (isWildPreyTarget(target)) {
                method_5728(groundHuntCommitment.shouldRun(getAction() == ActionState.BITE));
            }
            if (!DragonCombatKnowledge.canAim(DragonEntity.this, target)) {
                var known = DragonCombatKnowledge.position(DragonEntity.this, target);
                // Without line of sight, path to the last known position while the hunt is
                // retained. Otherwise stand still.
                if (retainsLastSeenGroundHunt(target) && known.isPresent()) {
                    class_243 destination = known.get();
                    method_5942().method_6337(destination.field_1352, destination.field_1351, destination.field_1350, 1.35D);
                    method_5988().method_20248(destination.field_1352, destination.field_1351, destination.field_1350);
                } else {
                    method_5942().method_6340();
                }
                return;
            }
            // During a bite the dragon halts and turns toward the target's eyes, up to 35 degrees
            // per tick, instead of chasing.
            if (target != null && getAction() == ActionState.BITE) {
                method_5942().method_6340();
                method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
                faceCombatPoint(target.method_33571(), 35.0F);
                return;
            }
            super.method_6268();
        }
    }

    private final class RivalOpeningPlasmaGoal extends class_1352 {
        private class_1309 opponent;
        private UUID answered;
        private int retryTick;
        private int elapsed;
        private int windup;
        private int actionSequence;
        private boolean released;

        private RivalOpeningPlasmaGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            class_1309 target = method_5968();
            return strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                    && target != null && field_6012 >= retryTick
                    && !target.method_5667().equals(answered)
                    && !isAiFlightActive() && admitted(target);
        }

        private boolean admitted(class_1309 target) {
            return target != null && canAdmitAutonomousCombatTarget(target)
                    && BdaDragonTargeting.isBdaDragon(target) && hasGroundCombatContact()
                    && !isFireSuppressed() && DragonCombatKnowledge.canAim(DragonEntity.this, target)
                    && method_5739(target) > 3.5D && method_5739(target) <= 32.0D;
        }

        @Override
        public boolean method_6266() {
            // The goal ends after firing, after 40 ticks, when the target changes, or when
            // admission fails. Since elapsed counts every unreleased tick, a shot that never
            // clears gives up after 40 ticks.
            return !released && elapsed < 40 && opponent == method_5968() && admitted(opponent);
        }

        @Override
        public void method_6269() {
            opponent = method_5968();
            elapsed = 0;
            windup = 0;
            released = false;
            actionSequence = -1;
        }

        @Override
        public void method_6268() {
            if (released) {
                return;
            }
            elapsed++;
            if (!admitted(opponent)) {
                return;
            }
            holdAutonomousGroundCombat(opponent);
            class_243 aim = opponent.method_5829().method_1005();
            faceCombatPoint(aim, 24.0F);
            class_243 mouth = getBreathOrigin();
            class_243 ray = aim.method_1020(mouth);
            // The shot is clear only when the head-relative tracking limits (42 and 30) accept the
            // ray and a block raycast from mouth to aim hits nothing.
            boolean clear = DragonWeaponAimRules.canTrack(FlightQuaternion.fromHeadingDegrees(field_6283),
                    new FlightVector(ray.field_1352, ray.field_1351, ray.field_1350), 42.0D, 30.0D)
                    && method_37908().method_17742(new class_3959(mouth, aim, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, DragonEntity.this)).method_17783()
                    == class_239.class_240.field_1333;
            // A blocked or untrackable line resets the windup, so the shot fires only after an
            // unbroken run of clear ticks.
            if (!clear) {
                windup = 0;
                return;
            }
            captureFiringAim(aim);
            // The first clear tick starts a 6-tick windup and the 18-tick PLASMA action. Each
            // later clear tick counts down, and the shot fires when the count reaches zero.
            if (windup == 0) {
                windup = 6;
                setAction(ActionState.PLASMA, 18);
                actionSequence = field_6011.method_12789(ACTION_SEQUENCE);
            } else if (--windup == 0) {
                firePlasmaAt(aim);
                released = true;
                // Remember who was answered so the same opponent never triggers this opening shot
                // twice. Only a target with a different UUID re-enables the goal.
                answered = opponent.method_5667();
            }
        }

        @Override
        public void method_6270() {
            // Clear PLASMA only if the action sequence still matches the value recorded at windup.
            // A different sequence means a later action replaced ours, and that action must not be
            // cancelled.
            if (!released && actionSequence == field_6011.method_12789(ACTION_SEQUENCE)
                    && getAction() == ActionState.PLASMA) {
                setAction(ActionState.NONE, 0);
            }
            // A released shot allows an immediate retry on the next target. An abandoned attempt
            // waits 80 ticks before the goal can start again.
            retryTick = field_6012 + (released ? 0 : 80);
            opponent = null;
        }

        @Override
        public boolean method_38846() {
            return true;
        }
    }

    private final class AerialPlasmaAttackGoal extends class_1352 {
        private AerialAttackPhase phase = AerialAttackPhase.TAKEOFF;
        private boolean airborneOpponent;
        private int shotCooldownTicks;
        private int plasmaReleaseTicks;
        @Nullable
        private class_243 firingRunTarget;
        private int legTicks;
        private int warningTicks;
        private long lastWarningTick = Long.MIN_VALUE;
        @Nullable
        private UUID lastWarningTarget;
        @Nullable
        private class_243 escapeDestination;
        private double previousThreatDistance;
        @Nullable
        private NightFuryAttackPass attackPass;
        @Nullable
        private class_1309 passTarget;
        private class_243 recoveryDestination;
        private int blockedTicks;
        private int recoveryTicks;
        private int recoveryAttempts;
        private int retryCombatTick;

        private AerialPlasmaAttackGoal() {
            method_6265(java.util.EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return field_6012 >= retryCombatTick
                    && canUseAutonomousFlight()
                    && !hasTameSitCommand()
                    && canUseAerialPlasmaAttack(method_5968());
        }

        @Override
        public boolean method_6266() {
            // Continuing uses the same conditions as starting, so losing eligibility ends the goal
            // at once.
            return method_6264();
        }

        @Override
        public void method_6269() {
            class_1309 target = method_5968();
            if (target == null) {
                return;
            }
            blockedTicks = 0;
            recoveryTicks = 0;
            recoveryAttempts = 0;
            recoveryDestination = null;
            long now = method_37908().method_8510();
            previousThreatDistance = method_19538().method_1022(DragonCombatKnowledge.positionOrHold(DragonEntity.this, target));
            // A warning counts as recent for 400 ticks (20 × 20) against the same target. The
            // repeat is then skipped and the dragon launches instead.
            boolean recentWarning = target.method_5667().equals(lastWarningTarget)
                    && now - lastWarningTick < 20L * 20L;
            if (DragonThreatResponseRules.shouldWarn(
                    hasSubstantialGroundSupport(), !method_6181(),
                    isEligibleHostileTarget(target) || isEligibleHooliganTarget(target),
                    bolaRecovery.graceTicks() > 0, heardProjectile(),
                    previousThreatDistance, false, recentWarning)) {
                phase = AerialAttackPhase.WARN;
                warningTicks = 20;
                lastWarningTarget = target.method_5667();
                lastWarningTick = now;
                threatWarningActive = true;
                holdAutonomousGroundCombat(target);
                setBehavior(BehaviorState.WARNING);
            } else {
                launch(target);
            }
            // target is already known to be non-null here, because the method returned early
            // otherwise.
            shotCooldownTicks = NightFuryBehaviorRules.aerialInitialDelayTicks(target != null && isEligibleHostileTarget(target), target != null && isWildPreyTarget(target));
            plasmaReleaseTicks = 0;
            if (target != null) {
                planPass(target);
            }
        }

        private boolean heardProjectile() {
            return hasRecentThreateningProjectile();
        }
    }
}
