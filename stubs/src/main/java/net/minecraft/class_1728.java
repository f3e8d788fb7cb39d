// Stand-in for Minecraft's MerchantScreenHandler (class_1728): the members this mod calls, with the trading that the host does.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1728 extends class_1703 {
    @Nullable private final class_3988 merchant;
    private final class_1725 field_7861;

    public class_1728(int syncId, class_1661 playerInventory) {
        this(syncId, playerInventory, null);
    }

    public class_1728(int syncId, class_1661 playerInventory, @Nullable class_3988 merchant) {
        super(null, syncId);
        this.merchant = merchant;
        this.field_7861 = new class_1725(merchant);
        method_7621(new class_1735(field_7861, 0, 136, 37));
        method_7621(new class_1735(field_7861, 1, 162, 37));
        method_7621(new class_1727(merchant, field_7861, 2, 220, 37));
        addPlayerInventory(playerInventory, 108, 84);
    }

    public class_1916 method_17438() {
        return field_7861.offers();
    }

    public void method_7650(int index) {
        field_7861.setOfferIndex(index);
    }

    /** The selected trade: the payment slots go back to the player, then are filled from the inventory with what the offer asks. */
    public void method_20215(int index) {
        if (index < 0 || index >= method_17438().size()) return;
        for (int slot = 0; slot < 2; slot++) {
            class_1799 payment = field_7861.method_5438(slot);
            if (payment.method_7960()) continue;
            method_7616(payment, 3, field_7761.size(), true);
            field_7861.method_5447(slot, payment);
            if (!payment.method_7960()) return;
        }
        class_1914 offer = method_17438().get(index);
        method_20214(0, offer.method_57556());
        offer.method_57557().ifPresent(second -> method_20214(1, second));
    }

    /** Moves matching items from the player's inventory into the payment slot, up to a full stack. */
    private void method_20214(int paymentSlot, class_9306 item) {
        for (int index = 3; index < field_7761.size(); index++) {
            class_1799 stack = field_7761.get(index).method_7677();
            class_1799 payment = field_7861.method_5438(paymentSlot);
            if (!stack.method_31574(item.item()) || !payment.method_7960() && !class_1799.method_31577(stack, payment)) continue;
            int moved = Math.min(stack.method_7914() - payment.method_7947(), stack.method_7947());
            if (moved <= 0) return;
            field_7861.method_5447(paymentSlot, stack.method_46651(payment.method_7947() + moved));
            stack.method_7934(moved);
        }
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Only removal of the merchant closes the menu here; Minecraft requires the player to
        // still be its customer.
        return merchant == null || !merchant.method_31481();
    }

    /** Shift-click: a taken result goes to the player's inventory and is paid for. */
    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // Inventory items go to the payment slots here; Minecraft moves them between main
        // inventory and hotbar instead.
        if (index != 2) return index < 2 ? quickMoveInto(index, 3, field_7761.size(), true) : quickMoveInto(index, 0, 2, false);
        class_1799 taken = quickMoveInto(index, 3, field_7761.size(), true);
        if (!taken.method_7960()) field_7761.get(index).method_7667(player, taken);
        return taken;
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        for (int i = 0; i < 2; i++) {
            class_1799 stack = field_7861.method_5441(i);
            if (!stack.method_7960()) player.method_31548().method_7394(stack);
        }
    }
}
