// Stand-in for Minecraft's FluidState (class_3610): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_3610 {
    private final class_3611 fluid;
    private final int level;
    private final boolean falling;

    class_3610(class_3611 fluid, int level, boolean falling) {
        this.fluid = fluid;
        this.level = level;
        this.falling = falling;
    }

    public class_3611 method_15772() { return fluid; }

    public boolean method_39360(class_3611 f) { return fluid == f; }

    public boolean method_15769() { return fluid.method_15794(); }

    /**
     * World and pos are ignored here, whereas the game's flowing fluids give 1.0 when the same
     * fluid is above.
     */
    public float method_15763(class_1922 world, class_2338 pos) { return method_15769() ? 0.0F : level / 9.0F; }

    public boolean method_15767(class_6862<class_3611> tag) { return class_7923.field_41173.method_47983(fluid).method_40220(tag); }

    public class_2680 method_15759() { return fluid.method_15790(this); }
}
