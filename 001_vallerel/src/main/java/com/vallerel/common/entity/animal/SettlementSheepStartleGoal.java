/*
 * Makes a settlement sheep flee the nearest startling entity within 12 blocks for 60 ticks.
 * method_6264 scans only when its cooldown runs out. It sorts nearby entities that pass
 * method_5805 and fail method_7325 into ThreatKind values, keeps the closest one inside its kind's
 * radius, and requires an escape point. method_6269 marks the sheep startled and moves it at 1.45,
 * method_6268 re-plans the escape every 10 ticks while the threat passes method_5805, and
 * method_6270 clears the state.
 */
package com.vallerel.common.entity.animal;

import com.vallerel.common.entity.dragon.DragonThreat;

import java.util.EnumSet;

import net.minecraft.class_1297;
import net.minecraft.class_1352;
import net.minecraft.class_1541;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_5532;

import org.jetbrains.annotations.Nullable;

final class SettlementSheepStartleGoal extends class_1352 {
    /**
     * Sets how far the scan box is widened; the largest ThreatKind radius, 12 for EXPLOSIVE,
     * equals it.
     */
    private static final double SEARCH_RADIUS = 12.0D;
    private static final int FLEE_TICKS = 3 * 20;

    private final BDASheep sheep;
    @Nullable private class_1297 threat;
    @Nullable private class_243 escape;
    private int remainingTicks;
    /**
     * Decremented on every method_6264 call; it is reset to 8 after a scan and to 12 after the
     * goal stops, so the next scan comes on the 9th or 13th call.
     */
    private int scanCooldown;

    SettlementSheepStartleGoal(BDASheep sheep) {
        this.sheep = sheep;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // A sheep for which method_5987 or method_5765 holds never starts fleeing.
        if (!this.sheep.hasSettlementSheepRole() || this.sheep.method_5987() || this.sheep.method_5765()) {
            return false;
        }
        if (scanCooldown-- > 0) {
            return false;
        }

        // The cooldown is reset before the search, so a scan that finds no threat also waits 8
        // calls.
        scanCooldown = 8;
        threat = this.findNearestThreat();
        if (threat == null) {
            return false;
        }
        escape = this.findEscape(threat);
        return escape != null;
    }

    @Override
    public boolean method_6266() {
        return this.sheep.hasSettlementSheepRole()
                && remainingTicks > 0
                && escape != null
                && !this.sheep.method_5942().method_6357();
    }

    @Override
    public void method_6269() {
        class_243 currentEscape = escape;
        if (currentEscape == null) {
            return;
        }
        remainingTicks = FLEE_TICKS;
        // Gives startSettlementStartle the same 60 ticks as remainingTicks.
        this.sheep.startSettlementStartle(FLEE_TICKS);
        this.sheep.method_5942().method_6340();
        this.sheep.method_5942().method_6337(currentEscape.field_1352, currentEscape.field_1351,
                currentEscape.field_1350, 1.45D);
    }

    @Override
    public void method_6268() {
        --remainingTicks;
        class_1297 currentThreat = threat;
        // remainingTicks is decremented first, so re-planning happens at 50, 40, 30, 20, 10 and 0;
        // once the threat fails method_5805, the last escape point is kept.
        if (currentThreat != null && currentThreat.method_5805() && remainingTicks % 10 == 0) {
            class_243 redirected = this.findEscape(currentThreat);
            if (redirected != null) {
                escape = redirected;
                this.sheep.method_5942().method_6337(redirected.field_1352, redirected.field_1351,
                        redirected.field_1350, 1.45D);
            }
        }
    }

    @Override
    public void method_6270() {
        threat = null;
        escape = null;
        remainingTicks = 0;
        scanCooldown = 12;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Nullable
    private class_1297 findNearestThreat() {
        class_1297 nearest = null;
        // Candidates are compared by method_5858, the same squared value that isStartlingThreat
        // expects.
        double nearestDistance = Double.MAX_VALUE;
        for (class_1297 candidate : this.sheep.method_37908().method_8333(
                this.sheep,
                this.sheep.method_5829().method_1014(SEARCH_RADIUS),
                current -> current.method_5805() && !current.method_7325())) {
            SettlementAnimalRules.ThreatKind kind = classify(candidate);
            if (kind == null) {
                continue;
            }
            double distance = this.sheep.method_5858(candidate);
            // Only threats inside their kind's radius count, so a hostile mob at squared distance
            // 81 is ignored even though it lies in the 12-block scan.
            if (distance < nearestDistance && SettlementAnimalRules.isStartlingThreat(kind, distance)) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    @Nullable
    private class_243 findEscape(class_1297 threat) {
        // First tries class_5532.method_31511 with 10 and 5, relative to the threat's position,
        // and accepts the result only if it lies inside the settlement home.
        class_243 structuralEscape = class_5532.method_31511(
                this.sheep,
                10,
                5,
                threat.method_19538());
        if (structuralEscape != null && this.sheep.isInsideSettlementHome(structuralEscape)) {
            return structuralEscape;
        }

        class_243 away = this.sheep.method_19538().method_1020(threat.method_19538()).method_18805(1.0D, 0.0D, 1.0D);
        // When sheep and threat share a column, the flat direction is near zero, so a random
        // direction is used instead of normalizing a zero vector.
        if (away.method_1027() < 1.0E-6D) {
            double angle = this.sheep.method_59922().method_43058() * Math.PI * 2.0D;
            away = new class_243(Math.cos(angle), 0.0D, Math.sin(angle));
        } else {
            away = away.method_1029();
        }

        // Moves 6 blocks along the flat direction; if that point falls outside the home, the
        // center is returned instead, and a null center keeps method_6264 from starting the goal.
        class_243 fallback = this.sheep.method_19538().method_1019(away.method_1021(6.0D));
        return this.sheep.isInsideSettlementHome(fallback)
                ? fallback
                : this.sheep.settlementCenterPosition();
    }

    @Nullable
    private static SettlementAnimalRules.ThreatKind classify(class_1297 entity) {
        // The order of checks sets priority, and a class_1676 must have a squared method_18798
        // length of at least 0.0625 to count.
        if (entity instanceof class_1541) {
            return SettlementAnimalRules.ThreatKind.EXPLOSIVE;
        }
        if (entity instanceof DragonThreat) {
            return SettlementAnimalRules.ThreatKind.DRAGON;
        }
        if (entity instanceof class_1569) {
            return SettlementAnimalRules.ThreatKind.HOSTILE_MOB;
        }
        if (entity instanceof class_1676 && entity.method_18798().method_1027() >= 0.25D * 0.25D) {
            return SettlementAnimalRules.ThreatKind.FAST_PROJECTILE;
        }
        if (entity instanceof class_1657 player && player.method_5624()) {
            return SettlementAnimalRules.ThreatKind.SPRINTING_PLAYER;
        }
        return null;
    }
}
