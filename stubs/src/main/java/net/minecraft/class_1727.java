// Stand-in for Minecraft's TradeOutputSlot (class_1727): the result slot of a merchant menu; taking the result pays for it and makes the trade.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1727 extends class_1735 {
    private final class_1725 merchantInventory;
    @Nullable private final class_3988 merchant;

    public class_1727(@Nullable class_3988 merchant, class_1725 merchantInventory, int index, int x, int y) {
        super(merchantInventory, index, x, y);
        this.merchant = merchant;
        this.merchantInventory = merchantInventory;
    }

    @Override
    public boolean method_7680(class_1799 stack) {
        return false;
    }

    /** The payment (in either order) is taken from the payment slots, then the merchant trades the offer. */
    @Override
    public void method_7667(class_1657 player, class_1799 stack) {
        class_1914 offer = merchantInventory.tradeOffer();
        if (offer != null) {
            class_1799 first = merchantInventory.method_5438(0);
            class_1799 second = merchantInventory.method_5438(1);
            if (offer.method_16953(first, second) || offer.method_16953(second, first)) {
                // No trade statistic is counted for the player here, unlike Minecraft.
                if (merchant != null) merchant.method_8262(offer);
                else offer.method_8244();
                merchantInventory.method_5447(0, first);
                merchantInventory.method_5447(1, second);
            }
        }
        super.method_7667(player, stack);
    }
}
