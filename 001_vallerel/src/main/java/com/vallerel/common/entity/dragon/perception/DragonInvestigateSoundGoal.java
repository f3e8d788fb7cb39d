/*
 * Sends a dragon to a remembered stimulus area along a ground route and watches that spot for a
 * bounded time. The start check takes the most interesting stimulus newer than the one last
 * consumed from the dragon's awareness memory. Once started, it marks that stimulus consumed, runs
 * prepareGround and plans a path, replanning every 30 ticks when the navigator's method_6357
 * holds. It ends after 180 ticks, 30 ticks spent near the area, three rejected route attempts,
 * loss of eligibility, or a threat appearing, then waits 100 ticks before it may start again; each
 * stage is written to the decision log through note.
 */
package com.vallerel.common.entity.dragon.perception;

import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;

import java.util.EnumSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1408;
import net.minecraft.class_2338;
import net.minecraft.class_243;

/** Searches the heard area with the ordinary ground navigator for a bounded period. */
public final class DragonInvestigateSoundGoal extends class_1352 {
    private final class_1308 dragon;
    private final BooleanSupplier eligible;
    private final Runnable prepareGround;
    private DragonMemory.Sound event;
    /**
     * Id of the last investigated stimulus, passed to interestingStimulus so the same one is not
     * picked twice.
     */
    private long consumedSound;
    private int ticks;
    private int nextAttemptTick;
    /**
     * Counts ticks spent near the area in total, not consecutively; moving away does not reset it.
     */
    private int arrivalTicks;
    private boolean failed;
    /**
     * Consecutive route failures; three set failed, while waiting on a busy or loading planner
     * does not count.
     */
    private int rejectedAttempts;
    /**
     * The navigator and path this goal installed, kept so that stopping affects only that path and
     * not one another behaviour has since set.
     */
    private class_1408 ownedNavigation;
    private class_11 ownedPath;

    public DragonInvestigateSoundGoal(class_1308 dragon, BooleanSupplier eligible, Runnable prepareGround) {
        this.dragon = dragon;
        this.eligible = eligible;
        this.prepareGround = prepareGround;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override public boolean method_6264() {
        if (!eligible.getAsBoolean() || dragon.method_5968() != null || !dragon.method_24828()
                || dragon.field_6012 < nextAttemptTick || !(dragon instanceof DragonAwarenessAccess access)) {
            return false;
        }
        event = access.dragonAwareness().memory()
                .interestingStimulus(dragon.method_37908().method_8510(), consumedSound)
                .orElse(null);
        // Threatening stimuli are always accepted; others are accepted when method_6357 holds,
        // when the current ground route was planned after the stimulus, or when the stimulus lies
        // along that route's heading, so ordinary noises do not divert an unrelated route.
        return event != null && (event.threatening()
                || dragon.method_5942().method_6357()
                || dragon instanceof DragonNavigationAccess navigation
                && (!navigation.dragonNavigation().groundRoutePredates(event.tick())
                || DragonSenseGeometry.continuesGroundHeading(
                navigation.dragonNavigation().groundRouteHeading(),
                event.area().method_1020(dragon.method_19538()))));
    }

    @Override public void method_6269() {
        ticks = 0; arrivalTicks = 0; failed = false; rejectedAttempts = 0;
        ownedNavigation = null; ownedPath = null;
        // Consuming the stimulus at start means a later stop, for any reason, will not pick the
        // same stimulus again.
        consumedSound = event.id();
        prepareGround.run();
        note("investigate", event.kind() + (event.kind().equals("scent") ? " detected nearby" : " heard nearby"));
        repath();
    }

    private void repath() {
        class_243 area = event.area();
        class_11 route = dragon.method_5942().method_6348(class_2338.method_49638(area), 3);
        if (route == null) {
            DragonNavigationSnapshot.Status status = dragon instanceof DragonNavigationAccess access
                    ? access.navigationSnapshot().status()
                    : DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION;
            // These planner states are treated as temporary, so the goal waits for the next replan
            // without counting a failure.
            if (status == DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED
                    || status == DragonNavigationSnapshot.Status.PLANNING
                    || status == DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN) {
                note("investigate", "waiting for " + status.name().toLowerCase(Locale.ROOT));
            } else if (++rejectedAttempts >= 3) {
                failed = true;
                note("observe", "no ground route found after three attempts");
            }
            return;
        }
        // A route that could be planned but not installed also counts towards the three attempts.
        if (!dragon.method_5942().method_6334(route, 0.8D)) {
            if (++rejectedAttempts >= 3) {
                failed = true;
                note("observe", "movement ownership rejected the investigation route");
            }
            return;
        }
        // A successful install clears the failure count, so only three failures in a row end the
        // search.
        rejectedAttempts = 0;
        ownedNavigation = dragon.method_5942();
        ownedPath = ownedNavigation.method_6345();
    }

    @Override public boolean method_6266() {
        return !failed && ticks < 180 && arrivalTicks < 30 && eligible.getAsBoolean()
                && dragon.method_5968() == null;
    }

    @Override public void method_6268() {
        ticks++;
        class_243 area = event.area();
        dragon.method_5988().method_6230(area.field_1352, area.field_1351, area.field_1350, 18.0F, 15.0F);
        // Being near the area stops our own path so the dragon stays and watches, and arrival time
        // accumulates.
        if (dragon.method_24828() && dragon.method_19538().method_1025(area) <= 16.0D) {
            arrivalTicks++;
            stopOwnedPath();
            note("observe", "checking the heard area");
        } else if (ticks % 30 == 0 && dragon.method_5942().method_6357()) repath();
    }

    @Override public void method_6270() {
        stopOwnedPath();
        ownedNavigation = null; ownedPath = null;
        // The 100-tick cooldown is measured on field_6012, the same counter the start check
        // compares.
        nextAttemptTick = dragon.field_6012 + 100;
        // Reasons are checked in priority order, so a threat is reported even if the area had also
        // been checked.
        note("investigation ended",
                dragon.method_5968() != null ? "threat interrupted"
                : arrivalTicks >= 30 ? "area checked"
                : failed ? "route unavailable"
                : ticks >= 180 ? "search time elapsed" : "higher priority activity");
        event = null;
    }

    private void stopOwnedPath() {
        // Stops navigation only if the dragon still uses the same navigator and its current path
        // is still the exact path this goal installed.
        if (ownedNavigation != null && dragon.method_5942() == ownedNavigation
                && ownedNavigation.method_6345() == ownedPath) ownedNavigation.method_6340();
    }

    private void note(String behavior, String reason) {
        ((DragonAwarenessAccess) dragon).dragonAwareness().decisions()
                .choose(behavior, reason, dragon.method_37908().method_8510());
    }

    @Override public boolean method_38846() { return true; }
}
