/*
 * Picks a target for a mob through the perceived-target goal base, accepting a candidate only when
 * the caller's eligibility test passes and the candidate is either the actor's current method_5968
 * value or a rival seen fighting the actor's side. The goal does not start while the actor is
 * controlled or already has a target that passes method_5805. On start it ends any rival warning,
 * then hands over to the base class. Sides are decided by tamed-or-owned status, with method_5722
 * as an extra check for tamed actors.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.DragonMemory;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;

import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

/**
 * Lets a dragon target rival dragons that are fighting dragons on its own side.
 */
public final class DragonGroupDefenseGoal extends PerceivedDragonTargetGoal<class_1309> {
    private final class_1308 actor;

    public DragonGroupDefenseGoal(class_1308 actor, Predicate<class_1309> eligible) {
        // Accepting the actor's existing method_5968 value lets an already chosen enemy pass
        // without the witnessed-fight scan.
        super(actor, class_1309.class,
                target -> eligible.test(target)
                        && (actor.method_5968() == target
                        || witnessedGroupFight(actor, target)),
                28.0,
                80.0);
        this.actor = actor;
    }

    @Override
    public boolean method_6264() {
        // Searching is skipped while controlled or while a current target still passes
        // method_5805, so a live existing target is kept.
        return !DragonControlledRivalAttentionGoal.isControlled(actor)
                && (actor.method_5968() == null || !actor.method_5968().method_5805())
                && super.method_6264();
    }

    @Override
    public void method_6269() {
        // Only these two entity types have a rival warning to end; any other actor type goes
        // straight to the base start.
        if (actor instanceof DragonEntity dragon) {
            dragon.endRivalWarning();
        } else if (actor instanceof GronckleEntity gronckle) {
            gronckle.endRivalWarning();
        }
        super.method_6269();
    }

    private static boolean sameSide(class_1308 actor, class_1309 other) {
        // The actor itself and entities failing method_5805 are excluded. The other must be a BDA
        // dragon with the same tamed-or-owned status. Two untamed dragons always match, while a
        // tamed actor also needs method_5722 toward the other.
        return other != actor
                && other.method_5805()
                && BdaDragonTargeting.isBdaDragon(other)
                && BdaDragonTargeting.isTamedOrOwned(actor)
                == BdaDragonTargeting.isTamedOrOwned(other)
                && (!BdaDragonTargeting.isTamedOrOwned(actor) || actor.method_5722(other));
    }

    private static boolean witnessedGroupFight(class_1308 actor, class_1309 enemy) {
        // Any failed precondition rejects: the enemy must be a class_1308 BDA dragon with the
        // opposite tamed status that the actor can aim at, and the actor must expose awareness and
        // sit on a class_3218 level.
        if (!(enemy instanceof class_1308 opponent)
                || !(actor instanceof DragonAwarenessAccess access)
                || !(actor.method_37908() instanceof class_3218 level)
                || !BdaDragonTargeting.isBdaDragon(enemy)
                || BdaDragonTargeting.isTamedOrOwned(actor)
                == BdaDragonTargeting.isTamedOrOwned(enemy)
                || !DragonCombatKnowledge.canAim(actor, enemy)) {
            return false;
        }
        // Direct case: the enemy is already aimed at someone on the actor's side.
        if (opponent.method_5968() != null && sameSide(actor, opponent.method_5968())) {
            return true;
        }
        // The 784.0 in the scan below is 28 squared, so it compares squared distance against a
        // 28-block radius.
        long now = level.method_8510();
        // Visible allies within 28 blocks that are already targeting the enemy.
        for (DragonMemory.Actor observation : access.dragonAwareness().memory().actors()) {
            // An observation counts only if it is visible at the current level time, its id
            // resolves to a class_1308 on the level, that entity passes sameSide and its target is
            // this exact enemy.
            if (access.dragonAwareness().memory().isVisible(observation.id(), now)
                    && observation.position().method_1025(actor.method_19538()) <= 784.0
                    && level.method_14190(observation.id()) instanceof class_1308 ally
                    && sameSide(actor, ally)
                    && ally.method_5968() == enemy) {
                return true;
            }
        }
        return false;
    }
}
