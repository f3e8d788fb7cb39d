/*
 * A goal keeps a controlled, tamed dragon or Gronckle attending to one rival. It starts in
 * observation and switches to a warning once twenty ticks have passed. It lasts while the rival
 * stays eligible and in aim, or was in aim within the last twenty ticks. Starting captures the
 * rival and the start time. Each tick refreshes visibility and re-sends the observation or
 * warning, and stopping ends the warning on the entity.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;

/** Lets a controlled tame dragon watch and then warn a rival without targeting it. */
public final class DragonControlledRivalAttentionGoal extends PerceivedDragonTargetGoal<class_1309> {
    private final class_1308 actor;
    private final Predicate<class_1309> eligibility;
    private class_1309 rival;
    private long began;
    private long lastVisible;

    public DragonControlledRivalAttentionGoal(class_1308 actor, Predicate<class_1309> eligibility) {
        super(actor, class_1309.class, eligibility, 28.0, 28.0);
        this.actor = actor;
        this.eligibility = eligibility;
        // The flag set passed to method_6265 is empty, so no class_4134 flag is claimed.
        method_6265(EnumSet.noneOf(class_1352.class_4134.class));
    }

    /**
     * Control needs tamed or owned status plus at least one of: method_5782, method_24345 on a
     * class_1321, or a SIT command.
     */
    public static boolean isControlled(class_1308 actor) {
        if (!BdaDragonTargeting.isTamedOrOwned(actor)) return false;
        return actor.method_5782()
                || actor instanceof class_1321 tame && tame.method_24345()
                || actor instanceof DragonProfileHost host && host.getCommand() == DragonCommand.SIT;
    }

    @Override
    public boolean method_6264() {
        return isControlled(actor) && actor.method_5968() == null && super.method_6264();
    }

    @Override
    public void method_6269() {
        rival = selectedTarget();
        // Both timestamps start at the same world time, so the warning delay and the visibility
        // grace count from the start.
        began = lastVisible = actor.method_37908().method_8510();
        attend(false);
    }

    @Override
    public boolean method_6266() {
        return isControlled(actor)
                && actor.method_5968() == null
                && rival != null
                && rival.method_5805()
                && eligibility.test(rival)
                && (DragonCombatKnowledge.canAim(actor, rival) || actor.method_37908().method_8510() - lastVisible <= 20L);
    }

    @Override
    public void method_6268() {
        if (rival == null) return;
        long now = actor.method_37908().method_8510();
        if (DragonCombatKnowledge.canAim(actor, rival)) lastVisible = now;
        // With began at 1000, ticks before 1020 observe and ticks from 1020 on warn. The call
        // repeats every tick.
        attend(now - began >= 20L);
    }

    /**
     * Actors that are neither DragonEntity nor GronckleEntity receive no observation or warning.
     */
    private void attend(boolean warning) {
        if (actor instanceof DragonEntity dragon) {
            if (warning) dragon.beginRivalWarning(rival);
            else dragon.beginRivalObservation(rival);
        } else if (actor instanceof GronckleEntity gronckle) {
            if (warning) gronckle.beginRivalWarning(rival);
            else gronckle.beginRivalObservation(rival);
        }
    }

    @Override
    public void method_6270() {
        if (actor instanceof DragonEntity dragon) dragon.endRivalWarning();
        else if (actor instanceof GronckleEntity gronckle) gronckle.endRivalWarning();
        rival = null;
    }

    @Override
    public boolean method_38846() {
        return true;
    }
}
