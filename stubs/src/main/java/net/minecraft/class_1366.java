// Stand-in for Minecraft's MeleeAttackGoal (class_1366): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1366 extends class_1352 {
    protected final class_1314 field_6503;
    private final double field_6500;
    private final boolean field_6502;
    @Nullable private class_11 field_6509;
    private int field_6501;
    private int field_24667;

    public class_1366(class_1314 mob, double speed, boolean pauseWhenMobIdle) {
        this.field_6503 = mob;
        this.field_6500 = speed;
        this.field_6502 = pauseWhenMobIdle;
        method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Minecraft's MeleeAttackGoal also refuses to start more than once per 20 world ticks;
        // this stub checks on every call.
        class_1309 target = field_6503.method_5968();
        if (target == null || !target.method_5805()) return false;
        field_6509 = field_6503.method_5942().method_6349(target, 0);
        return field_6509 != null || field_6503.method_42150(target);
    }

    @Override
    public boolean method_6266() {
        class_1309 target = field_6503.method_5968();
        if (target == null || !target.method_5805()) return false;
        if (!field_6502) return !field_6503.method_5942().method_6357();
        return field_6503.method_18407(target.method_24515()) && !(target instanceof class_1657 player && (player.method_7325() || player.method_7337()));
    }

    @Override
    public void method_6269() {
        field_6503.method_5942().method_6334(field_6509, field_6500);
        field_6503.method_19540(true);
        field_6501 = 0;
        field_24667 = 0;
    }

    @Override
    public void method_6270() {
        field_6503.method_19540(false);
        field_6503.method_5942().method_6340();
    }

    @Override
    public boolean method_38846() { return true; }

    @Override
    public void method_6268() {
        class_1309 target = field_6503.method_5968();
        if (target == null) return;
        field_6503.method_5988().method_6226(target, 30.0F, 30.0F);
        // Repaths every 4 to 10 calls; Minecraft's goal also mostly waits for sight and for the
        // target to move, adds delay for far targets and scales the count.
        if (--field_6501 <= 0) {
            field_6501 = 4 + field_6503.method_59922().method_43048(7);
            if (!field_6503.method_5942().method_6335(target, field_6500)) field_6501 += 15;
        }
        field_24667 = Math.max(field_24667 - 1, 0);
        method_6288(target);
    }

    protected void method_6288(class_1309 target) {
        if (method_53715(target)) {
            field_24667 = method_38847(20);
            field_6503.method_6104(class_1268.field_5808);
            field_6503.method_6121(target);
        }
    }

    protected boolean method_53715(class_1309 target) {
        return field_24667 <= 0 && field_6503.method_42150(target) && field_6503.method_5985().method_6369(target);
    }
}
