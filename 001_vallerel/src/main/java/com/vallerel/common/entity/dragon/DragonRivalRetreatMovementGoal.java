/*
 * Moves a dragon away from its rival's last known position in a series of escape legs, as long as
 * the retreat state reports escaping. Each leg samples points 16 and then 10 units out along the
 * horizontal away direction, turned by up to 1.05 radians. It takes the first point that passes
 * the world, collision and passage checks and lies at least 4 farther from the threat. method_6268
 * steers toward that point, picks a new leg on arrival or after 40 calls without progress, and
 * holds in place when no point works under known pursuit. After three legs, the escape ends
 * through finishEscape unless pursuit is still known.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;

import java.util.EnumSet;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/** Steers a dragon away from its known rival through bounded escape legs. */
public final class DragonRivalRetreatMovementGoal extends class_1352 {
    private final class_1308 actor;
    private final DragonTerritorialRetreatHost host;
    /**
     * Target of the current leg. It is the actor's own position while holding, and null before the
     * first leg or after finish.
     */
    private class_243 destination;
    private class_243 knownThreat;
    /**
     * Grounded mode at the time the leg was chosen. If the host's mode differs in method_6268, a
     * new leg is forced.
     */
    private boolean ground;
    private boolean holding;
    /**
     * Number of legs begun since method_6269. Once it reaches 3, further legs are taken only while
     * pursuit is known.
     */
    private int legs;
    /**
     * Count of consecutive method_6268 calls that made no progress of more than 0.2. At 40, a new
     * leg is chosen.
     */
    private int stalled;
    /**
     * Smallest distance to destination seen in this leg. It starts at the full leg length.
     */
    private double bestDistance;

    public DragonRivalRetreatMovementGoal(class_1308 actor) {
        this.actor = actor;
        host = (DragonTerritorialRetreatHost) actor;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override public boolean method_6264() {
        class_1308 rival = DragonTerritorialRetreat.rival(actor);
        // The retreat state is updated with current pursuit before escaping is asked. Because
        // method_6266 reuses this method, the update runs on every continue check as well.
        host.territorialRetreat().retainEscape(actor.method_37908().method_8510(),
                rival != null && DragonTerritorialRetreat.knownPursuit(rival, actor));
        return rival != null && host.canUseTerritorialRetreat()
                && host.territorialRetreat().escaping(actor.method_37908().method_8510());
    }

    @Override public boolean method_6266() { return method_6264(); }

    @Override public void method_6269() {
        class_1308 rival = DragonTerritorialRetreat.rival(actor);
        knownThreat = rival == null ? null
                : DragonCombatKnowledge.position(actor, rival).orElse(null);
        legs = 0;
        stalled = 0;
        destination = null;
        // Paired with endTerritorialRetreatMovement in method_6270.
        host.beginTerritorialRetreatMovement();
        chooseLeg();
    }

    private void chooseLeg() {
        ground = host.territorialRetreatGrounded();
        destination = null;
        stalled = 0;
        holding = false;
        class_1308 rival = DragonTerritorialRetreat.rival(actor);
        boolean pursued = rival != null && DragonTerritorialRetreat.knownPursuit(rival, actor);
        knownThreat = rival == null ? null
                : DragonCombatKnowledge.position(actor, rival).orElse(null);
        // A fourth leg (legs + 1 = 4) needs known pursuit. An unknown threat position always leads
        // to holding if pursued and finishing otherwise.
        if (knownThreat == null || legs + 1 > 3 && !pursued) {
            if (pursued) {
                destination = actor.method_19538();
                bestDistance = 0.0;
                holding = true;
            } else {
                finish();
            }
            return;
        }
        legs++;
        // Builds a horizontal vector from the threat to the actor by zeroing Y. For example, actor
        // (10,64,0) and threat (0,70,0) give (10,0,0).
        class_243 away = actor.method_19538().method_1020(knownThreat).method_18805(1.0, 0.0, 1.0);
        // When the threat is directly above or below, the vector is near zero, so the negated
        // horizontal part of method_5720 supplies the direction.
        if (away.method_1027() < 1.0E-6) {
            away = actor.method_5720().method_18805(-1.0, 0.0, -1.0);
        }
        away = away.method_1029();
        // The longer distance is tried first, and the straight angle before each symmetric pair of
        // turns, giving ten candidates in that order. The first one to pass is used.
        for (double distance : new double[]{16.0, 10.0}) {
            for (float angle : new float[]{0.0F, 0.55F, -0.55F, 1.05F, -1.05F}) {
                class_243 point = actor.method_19538().method_1019(away.method_1024(angle).method_1021(distance));
                class_2338 center = class_2338.method_49638(point);
                // Rejects the candidate unless method_22343 passes for the block box reaching 4
                // out on each side, 6 down and 4 up around it.
                if (!actor.method_37908().method_22343(center.method_10069(-4, -6, -4), center.method_10069(4, 4, 4))) {
                    continue;
                }
                if (ground) {
                    // Ground legs cast a ray from 2 above to 6 below the point. They need hit type
                    // field_1332 and method_15769 true at the hit block, and the hit location
                    // becomes the point.
                    class_3965 hit = actor.method_37908().method_17742(new class_3959(
                            point.method_1031(0.0, 2.0, 0.0), point.method_1031(0.0, -6.0, 0.0),
                            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, actor));
                    if (hit.method_17783() != class_239.class_240.field_1332 || !actor.method_37908().method_8316(hit.method_17777()).method_15769()) {
                        continue;
                    }
                    point = hit.method_17784();
                } else {
                    // Air legs raise the point by 1.5 instead.
                    point = point.method_1031(0.0, 1.5, 0.0);
                }
                // Moves the actor's current box by the offset to the candidate, so the checks test
                // the space the actor would fill there.
                class_238 motionBox = actor.method_5829().method_997(point.method_1020(actor.method_19538()));
                if (!actor.method_37908().method_8587(actor, motionBox) || actor.method_37908().method_22345(motionBox)
                        || (!ground && !((DragonNavigationAccess) actor).dragonNavigation().hasClearPassage(point))
                        || point.method_1022(knownThreat) < actor.method_19538().method_1022(knownThreat) + 4.0) {
                    continue;
                }
                destination = point;
                bestDistance = actor.method_19538().method_1022(point);
                return;
            }
        }
        // No candidate passed, so the goal holds in place if pursued and otherwise ends the
        // escape.
        if (pursued) {
            destination = actor.method_19538();
            bestDistance = 0.0;
            holding = true;
        } else {
            finish();
        }
    }

    @Override public void method_6268() {
        if (!method_6264()) {
            return;
        }
        if (ground != host.territorialRetreatGrounded()) {
            chooseLeg();
        }
        if (destination == null) {
            return;
        }
        double distance = actor.method_19538().method_1022(destination);
        // Progress means beating the best distance by more than 0.2. With best 12.0, a distance of
        // 11.9 counts as stalled and 11.7 resets stalled.
        if (distance + 0.2 < bestDistance) {
            bestDistance = distance;
            stalled = 0;
        } else {
            stalled++;
        }
        // Arrival within 1.5 ends a moving leg. A holding leg cannot beat bestDistance 0.0, so it
        // re-evaluates only after 40 stalled calls.
        if (!holding && distance < 1.5 || stalled >= 40) {
            chooseLeg();
            // chooseLeg may have called finish and left destination null.
            if (destination == null) {
                return;
            }
        }
        host.steerTerritorialRetreat(destination, ground);
    }

    private void finish() {
        // Reached both from chooseLeg, when it gives up, and from method_6270.
        host.territorialRetreat().finishEscape(actor.method_37908().method_8510());
    }

    @Override public void method_6270() {
        finish();
        host.endTerritorialRetreatMovement();
        destination = null;
        knownThreat = null;
    }

    @Override public boolean method_38846() { return true; }
}
