/*
 * Picks a rival dragon, watches it, warns it, and only then hands it to the base perceived-target
 * logic as a real target. eligible screens candidates: both sides must be DragonLifeStageHost
 * instances, territorial retreat must permit the target, and a known position must exist. A
 * current BDA-versus-BDA target is kept while both remain combat-capable; every other candidate
 * goes through mayObserve. method_6269 only begins observation, and method_6268 steps through
 * observing, warning and engaging, timed from began. Once engaged, method_6266 defers to
 * mustDisengage and the base class, and method_6270 clears warnings and sets a retry delay.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;

import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;

/** Acquires only live BDA rivals that are currently perceivable or intentionally remembered. */
public final class DragonRivalTargetGoal extends PerceivedDragonTargetGoal<class_1309> {
    private final class_1308 actor;
    private final Predicate<class_1309> eligibility;
    /**
     * Counter value when observation started. The phase timing in method_6268 and the encounter
     * length in method_6266 both measure from it.
     */
    private long began;
    /**
     * Last counter value at which canAim succeeded. Used for the pre-engagement sight grace.
     */
    private long lastVisible;
    /**
     * method_6264 refuses to start before this counter value.
     */
    private long retryAfter;
    private class_1309 rival;
    /**
     * False while observing and warning. It becomes true once the base start leaves the rival as
     * the method_5968 target, which moves method_6266 and method_6270 onto their engaged paths.
     */
    private boolean engaged;

    public DragonRivalTargetGoal(class_1308 mob, Predicate<class_1309> eligibilityTest) {
        super(mob, class_1309.class, eligibilityTest, DragonRivalryRules.CHALLENGE_RANGE,
                DragonRivalryRules.RETENTION_RANGE);
        actor = mob;
        eligibility = eligibilityTest;
    }

    /**
     * Classifies by runtime type, checked in the order shown. Unmatched types become OTHER, which
     * mayObserve and mayEscalate always reject.
     */
    public static DragonRivalryRules.Species species(class_1309 entity) {
        return entity instanceof DeadlyNadderEntity ? DragonRivalryRules.Species.DEADLY_NADDER
                : entity instanceof DragonEntity ? DragonRivalryRules.Species.NIGHT_FURY
                : entity instanceof GronckleEntity ? DragonRivalryRules.Species.GRONCKLE
                : DragonRivalryRules.Species.OTHER;
    }

    public static boolean eligible(class_1308 actor, class_1309 other, boolean available) {
        if (!(actor instanceof DragonLifeStageHost actorStage)
                || !(other instanceof DragonLifeStageHost otherStage)) {
            return false;
        }
        if (!DragonTerritorialRetreat.permitsTarget(actor, other)) {
            return false;
        }
        // Without a known position the candidate cannot be measured, so it is rejected.
        class_243 known = DragonCombatKnowledge.position(actor, other).orElse(null);
        if (known == null) {
            return false;
        }
        // An existing, non-allied BDA target skips the range, health, species and territory
        // checks. It only needs to be available, alive, and paired with a combat-capable stage on
        // both sides.
        if (actor.method_5968() == other && BdaDragonTargeting.isBdaDragon(actor)
                && BdaDragonTargeting.isBdaDragon(other) && !actor.method_5722(other)) {
            return available && other.method_5805()
                    && DragonLifeStageRules.canUseCombat(actorStage.getDragonLifeStage())
                    && DragonLifeStageRules.canUseCombat(otherStage.getDragonLifeStage());
        }
        // available is narrowed to a living other while the actor has no target. The territory
        // argument passes when method_18410 is false, or when method_18407 accepts the known
        // block.
        return DragonRivalryRules.mayObserve(species(actor), species(other),
                DragonLifeStageRules.canUseCombat(actorStage.getDragonLifeStage()),
                DragonLifeStageRules.canUseCombat(otherStage.getDragonLifeStage()),
                BdaDragonTargeting.isTamedOrOwned(actor), BdaDragonTargeting.isTamedOrOwned(other),
                actor.method_5722(other),
                available && other.method_5805() && actor.method_5968() == null,
                actor.method_6032() / actor.method_6063(),
                actor.method_19538().method_1022(known),
                !actor.method_18410()
                        || actor.method_18407(class_2338.method_49638(known)));
    }

    /**
     * The goal starts only outside controlled attention, after the retry delay and with no current
     * target, and then defers to the base search.
     */
    @Override public boolean method_6264() {
        return !DragonControlledRivalAttentionGoal.isControlled(actor)
                && actor.method_37908().method_8510() >= retryAfter && actor.method_5968() == null && super.method_6264();
    }

    @Override public void method_6269() {
        // Takes the base class's chosen candidate but assigns no target yet; only the observation
        // visuals begin.
        rival = selectedTarget();
        began = actor.method_37908().method_8510();
        engaged = false;
        lastVisible = began;
        if (actor instanceof DragonEntity dragon) {
            dragon.beginRivalObservation(rival);
        } else if (actor instanceof GronckleEntity gronckle) {
            gronckle.beginRivalObservation(rival);
        }
    }

    @Override public boolean method_6266() {
        if (DragonControlledRivalAttentionGoal.isControlled(actor)) {
            return false;
        }
        // Before engagement, losing sight is tolerated for up to 20 counter steps. A rival last
        // seen at 100 keeps the goal alive through 120.
        if (!engaged) {
            return actor.method_5968() == null && rival != null && rival.method_5805() && eligibility.test(rival)
                    && (DragonCombatKnowledge.canAim(actor, rival)
                    || actor.method_37908().method_8510() - lastVisible <= 20L);
        }
        // The encounter length is clamped to Integer.MAX_VALUE before the int cast. mayWithdraw
        // fills the retreatProne parameter of mustDisengage.
        return rival != null && !DragonRivalryRules.mustDisengage(rival.method_5805(), actor.method_5722(rival),
                actor.method_6032() / actor.method_6063(),
                (int) Math.min(Integer.MAX_VALUE, actor.method_37908().method_8510() - began),
                DragonTerritorialRetreat.mayWithdraw(actor))
                && super.method_6266();
    }

    @Override public boolean method_38846() { return true; }

    @Override public void method_6268() {
        // The phase sequence stops advancing once engaged, or as soon as any target has been set
        // by other code.
        if (engaged || rival == null || actor.method_5968() != null) {
            return;
        }
        long now = actor.method_37908().method_8510();
        boolean visible = DragonCombatKnowledge.canAim(actor, rival);
        if (visible) {
            lastVisible = now;
            actor.method_5988().method_6226(rival, 20.0F, 20.0F);
        }
        // With OBSERVE_TICKS 20 and WARNING_TICKS 60, warning begins 20 after began. Engagement is
        // tried from 80 on, but only on calls where the rival is visible.
        if (now - began < DragonRivalryRules.OBSERVE_TICKS) {
            return;
        }
        // beginRivalWarning is repeated on every call after the observe mark, not just once.
        if (actor instanceof DragonEntity dragon) {
            dragon.beginRivalWarning(rival);
        } else if (actor instanceof GronckleEntity gronckle) {
            gronckle.beginRivalWarning(rival);
        }
        // Pairs that may not escalate stay in warning until method_6266 ends the goal.
        if (!DragonRivalryRules.mayEscalate(species(actor), species(rival),
                BdaDragonTargeting.isTamedOrOwned(actor), BdaDragonTargeting.isTamedOrOwned(rival),
                actor.method_5722(rival) || rival.method_5722(actor))) {
            return;
        }
        if (now - began >= DragonRivalryRules.WARNING_TICKS + DragonRivalryRules.OBSERVE_TICKS && visible) {
            if (actor instanceof DragonEntity dragon) {
                dragon.endRivalWarning();
            } else if (actor instanceof GronckleEntity gronckle) {
                gronckle.endRivalWarning();
            }
            // Only the base start assigns the target, and engaged records whether it ended up on
            // this rival.
            super.method_6269();
            engaged = actor.method_5968() == rival;
            if (engaged) {
                DragonTerritorialRetreat.beginPair(actor, rival);
            }
        }
    }

    @Override public void method_6270() {
        // A dead rival allows an immediate retry; otherwise the next start waits 20.
        retryAfter = actor.method_37908().method_8510()
                + (rival != null && !rival.method_5805() ? 0 : 20);
        if (actor instanceof DragonEntity dragon) {
            dragon.endRivalWarning();
        } else if (actor instanceof GronckleEntity gronckle) {
            gronckle.endRivalWarning();
        }
        // Only runs that reached the base start call the base stop.
        if (engaged) {
            super.method_6270();
        }
        rival = null;
    }
}
