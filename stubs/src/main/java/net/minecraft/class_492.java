// Stand-in for Minecraft's MerchantScreen (class_492): the screen of a trading menu.
package net.minecraft;

public class class_492 extends class_465<class_1728> {
    public class_492(class_1728 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
    }
}
