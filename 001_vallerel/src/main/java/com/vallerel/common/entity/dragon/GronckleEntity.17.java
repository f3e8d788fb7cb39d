package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.EnumSet;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_5134;
import net.minecraft.class_5535;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603, DragonThreat,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private static final class_2940<Byte> REST =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    @Nullable
    private class_1309 rivalWarningTarget;
    private static final class_2940<Boolean> AI_FLYING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private static final Animation SIT = loop("sit");
    private static final Animation SLEEP = loop("sleep");

    private int restTicks;
    private int ordinaryActiveTicks;
    private final DragonCompanionIdle companionIdle = new DragonCompanionIdle();
    private int meleeCooldownTicks;
    private int autonomousRangedReleaseTicks;
    private int autonomousGroundDwellTicks;
    private DragonJuvenilePanicGoal juvenilePanic;
    private boolean usingOfferingGroundMovement;
    @Nullable
    private class_1409 cachedGroundNavigation;

    private enum Action {
        NONE,
        BITE,
        EAT,
        FIRE,
        BONDING
    }

    private final class WildEncounterHoldGoal extends class_1352 {

        private WildEncounterHoldGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return hasAutonomousLandingSupport()
                    && !DragonControlledRivalAttentionGoal.isControlled(GronckleEntity.this)
                    && (getWildEncounterPlayer() != null
                    || rivalWarningTarget != null && method_5968() == null);
        }

        @Override
        public boolean method_6266() {
            return method_6264();
        }

        @Override
        public void method_6269() {
            // The first tick runs immediately on start, so the hold pose applies without a
            // one-tick gap.
            method_6268();
        }

        @Override
        public void method_6268() {
            // A rival warning takes priority over a wild encounter player, but only while there is
            // no attack target.
            if (rivalWarningTarget != null && method_5968() == null) {
                holdRivalAttention();
                return;
            }
            class_1657 player = getWildEncounterPlayer();
            if (player != null) {
                holdWildEncounterPose(player);
            }
        }

        @Override
        public boolean method_38846() {
            return true;
        }
    }

    private final class HeavyBiteGoal extends class_1352 {

        private HeavyBiteGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            class_1309 target = method_5968();
            return canBiteTarget(target);
        }

        @Override
        public boolean method_6266() {
            return method_6264();
        }

        @Override
        public void method_6270() {
            // While mounted or during taming, navigation is left alone because another controller
            // is steering.
            if (method_5782() || hasActiveTamingSession()) {
                return;
            }
            method_5942().method_6340();
            restoreDefaultMovement();
        }

        @Override
        public void method_6269() {
            if (hasAutonomousLandingSupport()) {
                beginOfferingGroundMovement();
            }
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            // When the target becomes invalid mid-goal, movement stops but the goal stays in
            // place. method_6266 ends it on its next check.
            if (!canBiteTarget(target)) {
                method_5942().method_6340();
                return;
            }

            method_5988().method_6226(target, 30.0F, 30.0F);
            method_5942().method_6335(target, 1.0D);

            // The bite needs the cooldown at zero and squared distance within the squared width
            // plus 5. canBiteTarget is checked again after looking and moving, so the bite uses
            // the current state.
            if (meleeCooldownTicks == 0
                    && method_5858(target) <= method_17681() * method_17681() + 5.0D
                    && canBiteTarget(target)) {
                method_6121(target);
                // 28 ticks pass between bites.
                meleeCooldownTicks = 28;
            }
        }

        private boolean canBiteTarget(@Nullable class_1309 pTarget) {
            // Biting is blocked while a ranged release is still counting down, and it needs
            // landing support or an ordinary ground step.
            return pTarget != null
                    && autonomousRangedReleaseTicks == 0
                    && (hasAutonomousLandingSupport() || isOrdinaryGroundStep())
                    && DragonCombatKnowledge.canAim(GronckleEntity.this, pTarget)
                    && !shouldUseCrowdLava(pTarget)
                    && method_6057(pTarget)
                    && GronckleRules.canUseHeavyBite(
                    DragonLifeStageRules.canUseCombat(getDragonLifeStage()),
                    method_5782(),
                    method_24345() || getCommand() == DragonCommand.SIT,
                    method_6479(),
                    hasActiveTamingSession(),
                    method_5816(),
                    pTarget.method_5816(),
                    pTarget.method_5805(),
                    admitsAutonomousCombat(pTarget),
                    method_5858(pTarget));
        }
    }

    private final class RestGoal extends class_1352 {
        private long nextDecisionTick;
        private DragonDiscretionaryActivityPolicy.Choice selected =
                DragonDiscretionaryActivityPolicy.Choice.NONE;

        private RestGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private boolean ordinaryAllowed() {
            return !method_5782()
                    && !hasActiveTamingSession()
                    && !method_24345()
                    && !DragonRecallServerService.isRecalling(GronckleEntity.this)
                    && !method_6479()
                    && method_5968() == null
                    && (!method_6181() || getCommand() == DragonCommand.WANDER
                    || getCommand() == DragonCommand.FOLLOW);
        }

        private boolean canRest() {
            return ordinaryAllowed()
                    && ownerAllowsRest()
                    && method_24828()
                    && !method_5816()
                    && !method_6581()
                    && method_5942().method_6357();
        }

        private boolean canCompanionSit() {
            return method_6181()
                    && ordinaryAllowed()
                    && ownerAllowsRest()
                    && rivalWarningTarget == null
                    && !juvenilePanic.running()
                    && getAction() == Action.NONE
                    && hasAutonomousLandingSupport()
                    && !method_5816()
                    && !method_6581()
                    && method_35057() != null
                    && !DragonAirborneFollow.isFlying(method_35057());
        }

        private boolean ownerAllowsRest() {
            return !method_6181() || companionIdle.ready() && (getCommand() == DragonCommand.WANDER
                    || method_35057() != null && method_5858(method_35057()) <= 324.0D);
        }

        private boolean recentStimulus(long now) {
            return awareness.memory().interestingSound(now, 0L).isPresent()
                    || awareness.memory().actors().stream()
                    .anyMatch(actor -> actor.hostile()
                            && awareness.memory().isVisible(actor.id(), now));
        }

        private DragonDiscretionaryActivityPolicy.Selection evaluate(
                DragonDiscretionaryActivityPolicy.Choice current,
                boolean restAllowed
        ) {
            long now = method_37908().method_8510();
            return DragonDiscretionaryActivityPolicy.evaluate(
                    DragonDiscretionaryActivityPolicy.Profile.GRONCKLE,
                    new DragonDiscretionaryActivityPolicy.Inputs(
                            now,
                            ordinaryAllowed(),
                            hasAutonomousLandingSupport()
                                    && !method_6581()
                                    && !method_5816(),
                            restAllowed,
                            !method_5942().method_6357(),
                            method_37908().method_23886(),
                            recentStimulus(now),
                            method_6032() / Math.max(1.0D, method_6063()),
                            getMountedFlightStamina()
                                    / Math.max(1.0D, getMountedFlightMaximumStamina()),
                            ordinaryActiveTicks,
                            current,
                            current == DragonDiscretionaryActivityPolicy.Choice.ROAM
                                    ? 0L : now + restTicks
                    )
            );
        }

        @Override
        public boolean method_6264() {
            if (method_6181()) {
                selected = DragonDiscretionaryActivityPolicy.Choice.SIT;
                return canCompanionSit();
            }
            long now = method_37908().method_8510();
            if (now < nextDecisionTick) {
                return false;
            }
            // Wild decisions are throttled to once every 20 ticks. Tamed dragons skip the throttle
            // and always request SIT.
            nextDecisionTick = now + 20L;
            DragonDiscretionaryActivityPolicy.Selection selection = evaluate(
                    DragonDiscretionaryActivityPolicy.Choice.ROAM,
                    ownerAllowsRest() && autonomousGroundDwellTicks <= 0
                            && ordinaryActiveTicks >= 160
            );
            awareness.decisions().recordUtility(selection);
            selected = selection.selected();
            return selected == DragonDiscretionaryActivityPolicy.Choice.SIT
                    || selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP;
        }

        @Override
        public boolean method_6266() {
            if (method_6181()) {
                return canCompanionSit();
            }
            if (!canRest() || restTicks <= 0) {
                return false;
            }
            // A sleeping dragon re-evaluates when something stirs and may wake up or drop to sitting.
            if (selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                    && recentStimulus(method_37908().method_8510())) {
                DragonDiscretionaryActivityPolicy.Selection selection =
                        evaluate(selected, true);
                selected = selection.selected();
                // The rest deadline is recorded only when the choice becomes SIT. Sleep and waking
                // choices record 0.
                awareness.decisions().recordUtility(
                        new DragonDiscretionaryActivityPolicy.Selection(
                                selection.tick(),
                                selected,
                                selection.reason(),
                                selected == DragonDiscretionaryActivityPolicy.Choice.SIT
                                        ? method_37908().method_8510() + restTicks : 0L,
                                selection.candidates()
                        )
                );
                if (selected != DragonDiscretionaryActivityPolicy.Choice.SIT
                        && selected != DragonDiscretionaryActivityPolicy.Choice.SLEEP) {
                    return false;
                }
                // REST encodes 0 for none, 1 for sitting and 2 for sleeping. It is rewritten here
                // so a sleeping dragon that drops to sitting changes pose right away.
                field_6011.method_12778(
                        REST,
                        (byte) (selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                                ? 2 : 1)
                );
            }
            return true;
        }

        @Override
        public void method_6269() {
            // Wild rest lasts 240 to 720 ticks. Tamed dragons get 2 ticks, which method_6268 keeps
            // refreshing, so a companion sits exactly as long as canCompanionSit stays true.
            restTicks = method_6181() ? 2 : 240 + field_5974.method_43048(481);
            field_6011.method_12778(
                    REST,
                    (byte) (selected == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                            ? 2 : 1)
            );
            method_5942().method_6340();
            DragonDiscretionaryActivityPolicy.Selection prior =
                    awareness.decisions().utility();
            // The latest decision is rewritten with the actual choice and end tick once resting
            // begins. When no decision was recorded yet, nothing is written.
            if (prior != null) {
                awareness.decisions().recordUtility(
                        new DragonDiscretionaryActivityPolicy.Selection(
                                prior.tick(),
                                selected,
                                prior.reason(),
                                method_37908().method_8510() + restTicks,
                                prior.candidates()
                        )
                );
            }
        }

        @Override
        public void method_6270() {
            restTicks = 0;
            // Clearing REST to 0 is what ends the sit or sleep pose when the goal stops.
            field_6011.method_12778(REST, (byte) 0);
        }

        @Override
        public void method_6268() {
            if (method_6181()) {
                restTicks = 2;
            }
            holdTamingPose(false);
        }
    }

    private final class GroundStrollGoal extends class_1394 {
        private int nextRouteTick;
        private class_243 previousHeading = class_243.field_1353;
        private class_243 routeStart = class_243.field_1353;
        private DragonNavigationProgress progress =
                new DragonNavigationProgress(80, 160, 400);
        private boolean exhausted;
        @Nullable
        private class_11 selectedPath;
        @Nullable
        private DragonGroundNavigation.GroundRouteReceipt groundReceipt;

        private GroundStrollGoal() {
            super(GronckleEntity.this, 0.85D);
            method_6303(60);
            method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            // Stroll attempts wait for nextRouteTick and are suppressed while an unclaimed
            // offering is ready.
            return field_6012 >= nextRouteTick
                    && canRoamOnGround()
                    && super.method_6264()
                    && !hasUnclaimedOfferingReady();
        }

        @Override
        public boolean method_6266() {
            class_11 path = currentOwnedPath();
            // The goal continues while the route is still awaiting a ground route, or while the
            // path is complete and not finished.
            return !exhausted && canRoamOnGround() && !hasUnclaimedOfferingReady()
                    && path != null && (groundNavigation().isAwaitingGroundRoute()
                    || path.method_21655() && !path.method_46());
        }

        private DragonGroundNavigation groundNavigation() {
            // The cast relies on cachedGroundNavigation always being created as a
            // DragonGroundNavigation in method_6302, which runs before any route is started.
            return (DragonGroundNavigation) cachedGroundNavigation;
        }

        @Nullable
        private class_11 currentOwnedPath() {
            // A path counts as owned only while the cached ground navigation is the active one. If
            // anything swaps navigation, the goal stops believing it controls the route.
            return method_5942() == cachedGroundNavigation
                    ? groundNavigation().groundRouteFor(groundReceipt) : null;
        }

        @Override
        @Nullable
        protected class_243 method_6302() {
            // The ground navigation is created lazily, once, and then reused. This keeps route
            // receipts tied to the same instance across attempts.
            if (cachedGroundNavigation == null) {
                cachedGroundNavigation = new DragonGroundNavigation(GronckleEntity.this, method_37908());
                cachedGroundNavigation.method_6354(true);
                cachedGroundNavigation.method_35139(true);
            }
            // Up to six candidates are tried. The first four also require heading continuity when
            // a previous heading exists, with squared length above 0.5. The last two relax that
            // rule so the dragon can turn around.
            for (int attempt = 0; attempt < 6; attempt++) {
                class_243 candidate = class_5535.method_31543(() -> {
                    class_2338 direction = class_5535.method_31541(field_5974, 20, 3);
                    class_2338 pos =
                            class_5535.method_31537(GronckleEntity.this, 20, field_5974, direction);
                    return method_37908().method_22340(pos)
                            && cachedGroundNavigation.method_6333(pos) ? pos : null;
                }, GronckleEntity.this::method_6149);
                if (candidate == null) {
                    continue;
                }
                class_243 offset = candidate.method_1020(method_19538())
                        .method_18805(1.0D, 0.0D, 1.0D);
                if (!NightFuryBehaviorRules.usefulGroundRoute(
                        offset.method_1027(),
                        offset.method_1029().method_1026(previousHeading),
                        attempt < 4 && previousHeading.method_1027() > 0.5D)) {
                    continue;
                }

                class_2338 feet = class_2338.method_49638(candidate);
                // A candidate is rejected if the feet block fails the checks at this line, holds
                // any fluid, or would make the shifted bounding box collide.
                if (!method_18407(feet)
                        || !method_37908().method_8316(feet).method_15769()
                        || !method_37908().method_8587(
                        GronckleEntity.this,
                        method_5829().method_997(candidate.method_1020(method_19538()))
                )) {
                    continue;
                }

                selectedPath = cachedGroundNavigation.method_6348(feet, 0);
                // A path is accepted if it is already complete or is still pending on the ground
                // navigation.
                if (selectedPath != null
                        && (selectedPath.method_21655()
                        || groundNavigation().isPendingGroundRoute(selectedPath))) {
                    return candidate;
                }
            }
            // When every attempt fails, route picking backs off for 40 ticks instead of searching
            // every tick.
            nextRouteTick = field_6012 + 40;
            return null;
        }

        @Override
        public void method_6269() {
            routeStart = method_19538();
            exhausted = false;
            if (selectedPath == null) {
                exhausted = true;
                return;
            }
            double pathLength = 0.0D;
            class_243 previous = routeStart;
            // Only the first 512 nodes are summed. Each leg is measured from the previous point,
            // starting at routeStart. The final leg to the goal is added after the loop, so a path
            // with zero nodes still gets the straight-line distance.
            for (int node = 0; node < Math.min(512, selectedPath.method_38()); node++) {
                class_243 point = selectedPath.method_47(GronckleEntity.this, node);
                pathLength += point.method_1022(previous);
                previous = point;
            }
            class_243 destination = new class_243(field_6563, field_6562, field_6561);
            pathLength += previous.method_1022(destination);
            // The execution allowance comes from the measured path length and the straight-line
            // distance. A pending route is passed along as well, so the timeout fits this route
            // rather than a fixed value. The 80 and 400 values match the goal's default progress
            // settings.
            progress = new DragonNavigationProgress(
                    80,
                    DragonGroundRouteAllowance.executionTicks(
                            pathLength,
                            routeStart.method_1022(destination),
                            groundNavigation().isPendingGroundRoute(selectedPath),
                            method_45325(class_5134.field_23719),
                            0.85D
                    ),
                    400
            );
            // The 0.85 speed must match the speed passed to the superclass constructor and to
            // executionTicks. If they differ, the allowance no longer fits how fast the dragon
            // actually walks.
            boolean accepted = groundNavigation().moveToCompleteGroundRoute(
                    selectedPath,
                    0.85D,
                    GronckleEntity.this::beginOfferingGroundMovement
            );
            // The receipt is kept only when the route is accepted. currentOwnedPath resolves
            // through the receipt, so a rejected route ends the goal at once through exhausted.
            groundReceipt = accepted ? groundNavigation().groundRouteReceipt() : null;
            exhausted = currentOwnedPath() == null;
        }

        @Override
        public void method_6268() {
            exhausted = progress.tickRoute(
                    autonomousNavigation.routeProgressThisTick(),
                    autonomousNavigation.isPlanningRoute()
            );
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        @Override
        public void method_6270() {
            // Only horizontal travel counts. The heading is updated only after at least 2 blocks
            // of movement, since the squared length must be at least 4. Short hops do not reset
            // the preferred direction.
            class_243 traveled = method_19538().method_1020(routeStart)
                    .method_18805(1.0D, 0.0D, 1.0D);
            if (traveled.method_1027() >= 4.0D) {
                previousHeading = traveled.method_1029();
            }
            // The next stroll may start 80 to 160 ticks later, because method_43048(81) yields
            // 0..80.
            nextRouteTick = field_6012 + 80 + field_5974.method_43048(81);
            boolean ownsPath = currentOwnedPath() != null;
            groundReceipt = null;
            selectedPath = null;
            // Navigation is stopped and default movement restored only when this goal still owns
            // the path. It is also skipped while mounted or during taming, so those controllers
            // are not overridden.
            if (!ownsPath || method_5782() || hasActiveTamingSession()) {
                return;
            }
            super.method_6270();
            restoreDefaultMovement();
        }

        private boolean canRoamOnGround() {
            return !method_5782()
                    && !BdaDragonTargeting.isBolaRestrained(GronckleEntity.this)
                    && !hasActiveTamingSession()
                    && (hasAutonomousLandingSupport()
                    || usingOfferingGroundMovement && !method_5942().method_6357())
                    && !field_6011.method_12789(AI_FLYING)
                    && getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED
                    && !method_24345()
                    && method_5968() == null
                    && !method_6479()
                    && !method_5816()
                    && (!method_6181() || getCommand() == DragonCommand.WANDER);
        }
    }

    private final class MountedAwareRandomLookGoal extends class_1376 {
        private MountedAwareRandomLookGoal() {
            super(GronckleEntity.this);
        }

        @Override
        public boolean method_6264() {
            // Idle looking is suppressed while mounted or during taming so it does not fight rider
            // or taming head control.
            return !method_5782()
                    && !hasActiveTamingSession()
                    && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return !method_5782()
                    && !hasActiveTamingSession()
                    && super.method_6266();
        }
    }

}
