// Stand-in for Minecraft's RevengeGoal (class_1399): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;

public class class_1399 extends class_1352 {
    private final class_1314 mob;
    private final Class<?>[] field_6637;
    private int field_6638;

    public class_1399(class_1314 mob, Class<?>... noRevengeTypes) {
        this.mob = mob;
        this.field_6637 = noRevengeTypes;
        method_6265(EnumSet.of(class_4134.field_18408));
    }

    @Override
    public boolean method_6264() {
        class_1309 attacker = mob.method_6065();
        // Minecraft also skips player attackers under the universal-anger game rule; this stub has
        // no such check.
        if (mob.method_6117() == field_6638 || attacker == null) return false;
        for (Class<?> type : field_6637) if (type.isAssignableFrom(attacker.getClass())) return false;
        return mob.method_18395(attacker);
    }

    @Override
    public void method_6269() {
        mob.method_5980(mob.method_6065());
        field_6638 = mob.method_6117();
    }

    @Override
    public boolean method_6266() {
        class_1309 target = mob.method_5968();
        return target != null && mob.method_18395(target);
    }

    @Override
    public void method_6270() { mob.method_5980(null); }
}
