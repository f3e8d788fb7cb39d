/*
 * A goal runs a short warning display at a hostile attacker that recently hurt a grounded, healthy
 * dragon. The attacker must still be beyond four blocks. Start snapshots the hurt timestamp and
 * health, arms a 200-tick cooldown and calls present once. Each later tick re-validates, calls
 * present and counts down from 12. Stop hands the attacker to release exactly once, because it
 * clears the field.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1588;

public final class DragonDamageReactionGoal extends class_1352 {
    private final class_1321 dragon;
    private final BooleanSupplier grounded;
    private final Consumer<class_1309> present;
    private final Consumer<class_1309> release;
    private class_1309 attacker;
    private int hurtTimestamp;
    private int remainingTicks;
    private int nextWarningTick;
    private float healthAtStart;

    public DragonDamageReactionGoal(class_1321 dragon, BooleanSupplier grounded,
            Consumer<class_1309> present, Consumer<class_1309> release) {
        this.dragon = dragon;
        this.grounded = grounded;
        this.present = present;
        this.release = release;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // The cooldown gate comes first, and the dragon must have been hurt within the last 20
        // ticks.
        return dragon.field_6012 >= nextWarningTick
                && dragon.field_6012 - dragon.method_6117() <= 20
                && canWarn(dragon.method_5968());
    }

    private boolean canWarn(class_1309 attacker) {
        // The attacker must be a class_1588 and the same entity as the current method_5968 result.
        // Without this, a later target switch would keep warning the old one.
        return attacker instanceof class_1588 && dragon.method_5968() == attacker
                && DragonFollowDefense.isRecentAttacker(dragon, attacker)
                && DragonFollowDefense.permits(dragon, attacker) && !dragon.method_24345() && !dragon.method_5782() && !dragon.method_6479()
                && !dragon.method_5816() && !dragon.method_5771() && !BdaDragonTargeting.isBolaRestrained(dragon)
                && dragon.method_5805() && dragon.method_18395(attacker)
                && dragon.method_6032() > dragon.method_6063() * 0.5F
                && dragon.method_5858(attacker) > 16.0D && grounded.getAsBoolean()
                && DragonCombatKnowledge.position(dragon, attacker).isPresent();
    }

    @Override
    public void method_6269() {
        attacker = dragon.method_5968();
        hurtTimestamp = dragon.method_6117();
        healthAtStart = dragon.method_6032();
        remainingTicks = 12;
        // The cooldown is set at start, not at stop, so an interrupted warning still waits 200
        // ticks.
        nextWarningTick = dragon.field_6012 + 200;
        present.accept(attacker);
    }

    public boolean method_6266() {
        // A new hit changes method_6117 and a health drop falls below the snapshot. Either one
        // ends the warning at once.
        return remainingTicks > 0 && dragon.method_6117() == hurtTimestamp
                && dragon.method_6032() >= healthAtStart && canWarn(attacker);
    }

    @Override
    public void method_6268() {
        // The tick checks its own continuation, because conditions can change between the
        // framework's checks. When it calls method_6270 here, release still runs only once, since
        // attacker is then null.
        if (!method_6266()) { method_6270(); return; }
        present.accept(attacker);
        // If every check holds, present is called once at start and then on twelve ticks before
        // remainingTicks reaches zero.
        remainingTicks--;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6270() {
        if (attacker != null) release.accept(attacker);
        attacker = null;
        remainingTicks = 0;
    }
}
