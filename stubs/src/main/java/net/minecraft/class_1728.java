// Stand-in for Minecraft's MerchantScreenHandler (class_1728): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1728 extends class_1703 {
    @Nullable private final class_3988 merchant;
    private final class_1277 merchantInventory = new class_1277(3);
    private final class_1916 offers = new class_1916();

    public class_1728(int syncId, class_1661 playerInventory) {
        this(syncId, playerInventory, null);
    }

    public class_1728(int syncId, class_1661 playerInventory, @Nullable class_3988 merchant) {
        super(null, syncId);
        this.merchant = merchant;
        method_7621(new class_1735(merchantInventory, 0, 136, 37));
        method_7621(new class_1735(merchantInventory, 1, 162, 37));
        method_7621(new class_1735(merchantInventory, 2, 220, 37));
        addPlayerInventory(playerInventory, 108, 84);
    }

    public class_1916 method_17438() {
        return merchant != null ? merchant.method_8264() : offers;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return merchant == null || !merchant.method_31481();
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        return index < 3 ? quickMoveInto(index, 3, field_7761.size(), true) : quickMoveInto(index, 0, 2, false);
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        for (int i = 0; i < 2; i++) {
            class_1799 stack = merchantInventory.method_5441(i);
            if (!stack.method_7960()) player.method_31548().method_7394(stack);
        }
    }
}
