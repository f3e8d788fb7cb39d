/*
 * Decides whether a tamed dragon may target a candidate, and the order of the checks matters.
 * Sitting and recall block every target first. Dragons not under the Follow command are then
 * allowed any target. Follow dragons may still hit back at a recent attacker, and otherwise they
 * defend only near a living owner in the same method_37908.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.server.dragon.DragonRecallServerService;

import net.minecraft.class_1309;
import net.minecraft.class_1321;

/** Centralizes sitting immobility plus Follow's owner defense and self-defense rules. */
public final class DragonFollowDefense {
    public static final double OWNER_DEFENSE_RADIUS = 20.0;

    private DragonFollowDefense() {
    }

    /**
     * Checks run in order: deny when method_6181 holds and the command is SIT, deny during recall,
     * and allow when method_6181 is false, method_5782 holds, the dragon is not a
     * DragonProfileHost, or the command is not FOLLOW.
     */
    public static boolean permits(class_1321 dragon, class_1309 candidate) {
        if (dragon.method_6181() && dragon instanceof DragonProfileHost host
            && host.getCommand() == DragonCommand.SIT) {
            return false;
        }
        if (dragon instanceof DragonProfileHost host && DragonRecallServerService.isRecalling(host)) {
            return false;
        }
        if (!dragon.method_6181() || dragon.method_5782() || !(dragon instanceof DragonProfileHost host)
            || host.getCommand() != DragonCommand.FOLLOW) {
            return true;
        }
        if (isRecentAttacker(dragon, candidate)) {
            return true;
        }
        class_1309 owner = dragon.method_35057();
        if (owner == null || !owner.method_5805() || candidate == null
            || owner.method_37908() != dragon.method_37908() || candidate.method_37908() != owner.method_37908()) {
            return false;
        }
        // Since && binds tighter than ||, the 80-unit rule needs the candidate to be the current
        // method_5968 target and to pass BdaDragonTargeting.isBdaDragon.
        return withinOwnerRadius(owner.method_5858(candidate))
            || dragon.method_5968() == candidate && BdaDragonTargeting.isBdaDragon(candidate)
                && owner.method_5858(candidate) <= 80.0 * 80.0;
    }

    /** True for the dragon's most recent attacker while it is within the self-defense window. */
    public static boolean isRecentAttacker(class_1321 dragon, class_1309 candidate) {
        // Requires the candidate to be method_6065 of the dragon, to pass method_5805 and not
        // method_31481, to share its method_37908, and to fail method_5722.
        return candidate != null && candidate == dragon.method_6065()
            && candidate.method_5805() && !candidate.method_31481()
            && candidate.method_37908() == dragon.method_37908() && !dragon.method_5722(candidate)
            && withinSelfDefenseWindow(dragon.field_6012 - dragon.method_6117(),
                dragon.method_5858(candidate));
    }

    /**
     * Accepts 0 to 200 ticks inclusive and up to 64 units, compared as squares; a negative tick
     * gap is refused.
     */
    static boolean withinSelfDefenseWindow(int ticksSinceAttack, double distanceSquared) {
        return ticksSinceAttack >= 0 && ticksSinceAttack <= 200
            && Double.isFinite(distanceSquared) && distanceSquared >= 0.0
            && distanceSquared <= 64.0 * 64.0;
    }

    /**
     * Squared distance up to 400, the 20-unit radius squared; NaN and negative values are refused.
     */
    static boolean withinOwnerRadius(double distanceSquared) {
        return Double.isFinite(distanceSquared)
            && distanceSquared >= 0.0
            && distanceSquared <= OWNER_DEFENSE_RADIUS * OWNER_DEFENSE_RADIUS;
    }
}
