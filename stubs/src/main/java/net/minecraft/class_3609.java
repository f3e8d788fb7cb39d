// Stand-in for Minecraft's FlowableFluid (class_3609): a fluid with still and falling states.
package net.minecraft;

import java.util.function.Supplier;

public class class_3609 extends class_3611 {
    private final Supplier<class_2680> block;
    private final class_3610 falling = new class_3610(this, 8, true);

    public class_3609(Supplier<class_2680> block) {
        this.block = block;
    }

    public class_3610 method_15729(boolean isFalling) { return isFalling ? falling : method_15785(); }

    @Override
    protected class_2680 method_15790(class_3610 state) { return block.get(); }
}
