/*
 * Clears targets aimed at a territorial rival, or at a DragonThreat, and keeps them cleared for
 * DISENGAGEMENT_TICKS. With a rival present, method_6264 starts the goal in two cases: a
 * withdrawal that mayWithdraw and shouldRetreat both allow, or a respected rival that the actor is
 * still fighting. Without a rival, it starts on low health against a DragonThreat target.
 * method_6269 records the rival's UUID, may call withdraw, sets the deadline and runs method_6268
 * once. method_6266 keeps the goal alive only while that rival or threat is still the sole concern
 * and the deadline has not passed.
 */
package com.vallerel.common.entity.dragon;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1321;
import net.minecraft.class_1352;

/** Restores every unowned BDA attacker to a legitimate state once pursuit is impossible or intent has ceased. */
public final class DragonRivalDisengagementGoal extends class_1352 {
    /**
     * Added to the method_8510 counter in method_6269 to give until.
     */
    private static final int DISENGAGEMENT_TICKS = 160;
    private final class_1321 actor;
    private long until;
    /**
     * Null when the goal started against a DragonThreat rather than a rival. Both method_6266 and
     * method_6268 branch on it.
     */
    private UUID territorialRival;

    public DragonRivalDisengagementGoal(class_1321 owner) {
        actor = owner;
        method_6265(EnumSet.of(class_1352.class_4134.field_18408));
    }

    @Override public boolean method_6264() {
        class_1308 rival = DragonTerritorialRetreat.rival(actor);
        if (rival != null) {
            // Any method_6065 entity other than the rival blocks the start, so this goal never
            // clears targets in a fight that involves a third party.
            if (actor.method_6065() != null && actor.method_6065() != rival) {
                return false;
            }
            DragonTerritorialRetreatState state = ((DragonTerritorialRetreatHost) actor).territorialRetreat();
            long now = actor.method_37908().method_8510();
            // Parsed as (mayWithdraw and shouldRetreat) or (respects and the rival holds the
            // method_5968 or method_6065 slot). Either half alone starts the goal.
            return DragonTerritorialRetreat.mayWithdraw(actor)
                    && state.shouldRetreat(actor.method_6032(), actor.method_6063(), now)
                    || state.respects(rival.method_5667(), now)
                    && (actor.method_5968() == rival || actor.method_6065() == rival);
        }
        // Without a rival, the ratio method_6032 / method_6063 must be at or below
        // RETREAT_HEALTH_FRACTION. For example, 4 of 20 gives 0.2 and qualifies, while 5 of 20
        // gives 0.25 and does not.
        return DragonTerritorialRetreat.mayWithdraw(actor)
                && !actor.method_5782()
                && actor.method_5968() instanceof DragonThreat
                && actor.method_6032() / actor.method_6063() <= DragonRivalryRules.RETREAT_HEALTH_FRACTION;
    }

    @Override public boolean method_6266() {
        // On the rival branch, the goal ends when the rival is gone or no longer respected, or
        // when both slots are empty. It also ends when either slot now holds an entity with a
        // different UUID.
        if (territorialRival != null && (DragonTerritorialRetreat.rival(actor) == null
                || !((DragonTerritorialRetreatHost) actor).territorialRetreat().respects(territorialRival,
                actor.method_37908().method_8510())
                || (actor.method_5968() == null && actor.method_6065() == null)
                || (actor.method_5968() != null && !territorialRival.equals(actor.method_5968().method_5667()))
                || (actor.method_6065() != null && !territorialRival.equals(actor.method_6065().method_5667())))) {
            return false;
        }
        // The deadline comparison is strict, so with until = t + 160 the goal runs through t +
        // 159. Any non-null slot must be a DragonThreat, and that includes the rival itself on the
        // rival branch.
        return actor.method_5805() && (territorialRival != null || BdaDragonTargeting.isWildBdaDragon(actor))
                && !actor.method_5782()
                && actor.method_37908().method_8510() < until
                && (actor.method_5968() == null || actor.method_5968() instanceof DragonThreat)
                && (actor.method_6065() == null || actor.method_6065() instanceof DragonThreat);
    }

    @Override public void method_6269() {
        class_1308 rival = DragonTerritorialRetreat.rival(actor);
        // The UUID is captured only here, so a later change of rival is ignored until the goal
        // starts again.
        territorialRival = rival == null ? null : rival.method_5667();
        if (rival != null && DragonTerritorialRetreat.mayWithdraw(actor)
                && ((DragonTerritorialRetreatHost) actor).territorialRetreat().shouldRetreat(actor.method_6032(), actor.method_6063(),
                actor.method_37908().method_8510())) {
            // withdraw runs only on the withdrawal path. A start caused only by respects clears
            // targets without withdrawing.
            DragonTerritorialRetreat.withdraw(actor);
        }
        until = actor.method_37908().method_8510() + DISENGAGEMENT_TICKS;
        // Clears the slots at once instead of waiting for the next method_6268 call.
        method_6268();
    }

    @Override public void method_6268() {
        if (territorialRival != null) {
            // Matching is by UUID, so only slots aimed at the recorded rival are cleared. The
            // early return skips the DragonThreat pass entirely.
            if (actor.method_5968() != null && territorialRival.equals(actor.method_5968().method_5667())) {
                actor.method_5980(null);
            }
            if (actor.method_6065() != null && territorialRival.equals(actor.method_6065().method_5667())) {
                actor.method_6015(null);
            }
            return;
        }
        // Threat branch: any DragonThreat in either slot is removed.
        if (actor.method_5968() instanceof DragonThreat) {
            actor.method_5980(null);
        }
        if (actor.method_6065() instanceof DragonThreat) {
            actor.method_6015(null);
        }
    }

    @Override public boolean method_38846() { return true; }
}
