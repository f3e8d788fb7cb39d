// Stand-in for Minecraft's StopFollowingCustomerGoal (class_1390): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;

public class class_1390 extends class_1352 {
    private final class_3988 merchant;

    public class_1390(class_3988 merchant) {
        this.merchant = merchant;
        method_6265(EnumSet.of(class_4134.field_18407, class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        class_1657 customer = merchant.method_8257();
        // Minecraft also demands an open customer screen and no knockback on the merchant; this
        // stub checks neither.
        return merchant.method_5805() && !merchant.method_5799() && merchant.method_24828() && customer != null
                && merchant.method_5858(customer) <= 16.0;
    }

    @Override
    public void method_6269() { merchant.method_5942().method_6340(); }

    @Override
    public void method_6270() { merchant.method_8259(null); }
}
