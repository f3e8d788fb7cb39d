package com.vallerel.common.menu.hooligan;

import com.vallerel.common.BDAMenuTypes;
import com.vallerel.common.entity.hooligan.HooliganEntity;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1728;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1916;
import net.minecraft.class_3917;

/**
 * Merchant menu whose second payment slot is usable only when at least one
 * current Hooligan offer asks for a second cost item.
 */
public final class HooliganMerchantMenu extends class_1728 {

    /**
     * Constructor without a bound merchant, as used when the menu is created from its menu type.
     */
    public HooliganMerchantMenu(int pContainerId, class_1661 pPlayerInventory) {
        // The replacement runs after super, so the slot at index 1 already exists and its
        // container, index and position can be copied.
        super(pContainerId, pPlayerInventory);
        installConditionalSecondPaymentSlot();
    }

    /**
     * Constructor that binds the menu to a Hooligan and prepares its trade offers.
     */
    public HooliganMerchantMenu(int pContainerId,
                                class_1661 pPlayerInventory,
                                HooliganEntity pHooligan) {
        super(pContainerId, pPlayerInventory, pHooligan);
        installConditionalSecondPaymentSlot();
        // Offers are prepared only when a Hooligan is bound; the merchant-less constructor leaves
        // them as the superclass set them.
        pHooligan.prepareTradeOffers();
    }

    @Override
    public class_3917<?> method_17358() {
        return BDAMenuTypes.hooliganMerchant();
    }

    /**
     * @return true when any current offer has a second cost item.
     */
    public boolean usesSecondPaymentSlot() {
        return usesSecondPaymentSlot(method_17438());
    }

    /**
     * Static so any offer list can be checked. An empty list gives false, which leaves the second
     * payment slot inactive.
     */
    static boolean usesSecondPaymentSlot(class_1916 pOffers) {
        return pOffers.stream().anyMatch(
                offer -> !offer.method_8247().method_7960());
    }

    private void installConditionalSecondPaymentSlot() {
        // Reuses the container, container index and screen position of slot 1 so the replacement
        // behaves and renders in the same place.
        class_1735 originalSlot = method_7611(1);
        class_1735 conditionalSlot = new ConditionalSecondPaymentSlot(
                originalSlot.field_7871,
                originalSlot.method_34266(),
                originalSlot.field_7873,
                originalSlot.field_7872,
                this);
        // The constructor does not take this value, so it is carried over to keep the
        // replacement's field_7874 equal to the original's.
        conditionalSlot.field_7874 = originalSlot.field_7874;
        // Replaced in place rather than added, so index 1 and every later slot index stay
        // unchanged.
        field_7761.set(1, conditionalSlot);
    }

    /**
     * Replaces the vanilla second payment slot; it is inactive and refuses
     * placement and pickup when no offer requires a second payment.
     */
    private static final class ConditionalSecondPaymentSlot extends class_1735 {

        private final HooliganMerchantMenu menu;

        private ConditionalSecondPaymentSlot(class_1263 pContainer,
                                             int pSlot,
                                             int pX,
                                             int pY,
                                             HooliganMerchantMenu pMenu) {
            super(pContainer, pSlot, pX, pY);
            this.menu = pMenu;
        }

        @Override
        public boolean method_7682() {
            // Evaluated on every call, so the slot follows the current offer list without being
            // rebuilt.
            return menu.usesSecondPaymentSlot();
        }

        @Override
        public boolean method_7680(class_1799 pStack) {
            // Placement is refused exactly when the slot is inactive.
            return method_7682();
        }

        @Override
        public boolean method_7674(class_1657 pPlayer) {
            // Pickup follows the same rule, so items cannot be taken from the slot while it is
            // inactive.
            return method_7682();
        }
    }
}
