// Stand-in for Minecraft's AnimalEntity (class_1429): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public abstract class class_1429 extends class_1296 {
    protected int field_6745;
    @Nullable protected UUID field_6744;

    protected class_1429(class_1299<? extends class_1429> type, class_1937 world) { super(type, world); }

    /**
     * Any non-air block below passes here; Minecraft also wants a block animals may spawn on and
     * enough light.
     */
    public static boolean method_20663(class_1299<? extends class_1429> type, class_1936 world, class_3730 reason, class_2338 pos, class_5819 random) {
        return !world.method_8320(pos.method_10074()).method_26215();
    }

    public abstract boolean method_6481(class_1799 stack);

    @Override
    protected void method_5958() {
        if (method_5618() != 0) field_6745 = 0;
        super.method_5958();
    }

    @Override
    public void method_6007() {
        super.method_6007();
        if (method_5618() != 0) field_6745 = 0;
        // Minecraft also shows heart particles every ten love ticks; this stub shows none.
        if (field_6745 > 0) field_6745--;
    }

    @Override
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (method_6481(stack)) {
            int age = method_5618();
            if (!method_37908().field_9236 && age == 0 && method_6482()) {
                method_6475(player, hand, stack);
                method_6480(player);
                return class_1269.field_5812;
            }
            if (method_6109()) {
                method_6475(player, hand, stack);
                method_5615(-age / 200);
                return class_1269.method_29236(method_37908().field_9236);
            }
            if (method_37908().field_9236) return class_1269.field_21466;
        }
        return super.method_5992(player, hand);
    }

    protected void method_6475(class_1657 player, class_1268 hand, class_1799 stack) { stack.method_57008(1, player); }

    public boolean method_6482() { return field_6745 <= 0; }

    public void method_6480(@Nullable class_1657 player) {
        field_6745 = 600;
        if (player != null) field_6744 = player.method_5667();
        method_37908().method_8421(this, (byte) 18);
    }

    public boolean method_6479() { return field_6745 > 0; }

    public void method_6477() { field_6745 = 0; }

    public boolean method_6474(class_1429 other) {
        return other != this && other.getClass() == getClass() && method_6479() && other.method_6479();
    }

    public void method_24650(class_3218 world, class_1429 other) {
        class_1296 child = method_5613(world, other);
        if (child == null) return;
        child.method_7217(true);
        child.method_5808(method_23317(), method_23318(), method_23321(), 0.0F, 0.0F);
        method_49794(world, other, child);
        world.method_8649(child);
    }

    /**
     * Minecraft also credits the loving player with the bred-animals statistic and advancement,
     * and drops experience when mob loot is on; this stub does neither.
     */
    public void method_49794(class_3218 world, class_1429 other, @Nullable class_1296 baby) {
        method_5614(6000);
        other.method_5614(6000);
        method_6477();
        other.method_6477();
        world.method_8421(this, (byte) 18);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("InLove", field_6745);
        if (field_6744 != null) nbt.method_25927("LoveCause", field_6744);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        field_6745 = nbt.method_10550("InLove");
        field_6744 = nbt.method_25928("LoveCause") ? nbt.method_25926("LoveCause") : null;
    }
}
