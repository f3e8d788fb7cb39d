// Stand-in for Minecraft's MerchantInventory (class_1725): two payment slots and a result slot that shows what the payment buys.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_1725 implements class_1263 {
    @Nullable private final class_3988 merchant;
    private final class_1916 merchantlessOffers = new class_1916();
    private final List<class_1799> stacks = new ArrayList<>(Collections.nCopies(3, class_1799.field_8037));
    @Nullable private class_1914 tradeOffer;
    private int offerIndex = -1;

    public class_1725(@Nullable class_3988 merchant) {
        this.merchant = merchant;
    }

    /** The merchant's offers; a menu without a merchant keeps the list it is sent. */
    public class_1916 offers() {
        return merchant != null ? merchant.method_8264() : merchantlessOffers;
    }

    @Override
    public int method_5439() {
        return stacks.size();
    }

    @Override
    public boolean method_5442() {
        return stacks.stream().allMatch(class_1799::method_7960);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return stacks.get(slot);
    }

    /** Taking from the result slot takes the whole result; taking a payment recomputes the result. */
    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 removed = slot == 2 ? class_1262.method_5428(stacks, slot) : class_1262.method_5430(stacks, slot, amount);
        if (slot != 2) updateOffers();
        return removed;
    }

    @Override
    public class_1799 method_5441(int slot) {
        return class_1262.method_5428(stacks, slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        stacks.set(slot, stack);
        if (slot != 2) updateOffers();
    }

    @Override
    public void method_5431() {
        updateOffers();
    }

    @Override
    public boolean method_5443(class_1657 player) {
        return merchant == null || merchant.method_8257() == player;
    }

    /** The trade is selected by the player; from now on only that offer can fill the result. */
    public void setOfferIndex(int index) {
        this.offerIndex = index;
        updateOffers();
    }

    @Nullable
    public class_1914 tradeOffer() {
        return tradeOffer;
    }

    /** The result slot shows the sold item of the offer that the payment (in either order) pays, unless that offer is used up. */
    public void updateOffers() {
        class_1799 first = stacks.get(0);
        class_1799 second = stacks.get(1);
        class_1914 offer = offers().method_8267(first, second, offerIndex);
        if (offer == null) offer = offers().method_8267(second, first, offerIndex);
        tradeOffer = offer != null && !offer.method_8255() ? offer : null;
        // The merchant is not told which item is shown here, as Minecraft does after each update.
        stacks.set(2, tradeOffer != null ? tradeOffer.method_18019() : class_1799.field_8037);
    }
}
