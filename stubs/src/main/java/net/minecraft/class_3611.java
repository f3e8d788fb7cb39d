// Stand-in for Minecraft's Fluid (class_3611): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_3611 {
    private final class_3610 defaultState = new class_3610(this, 8, false);

    public class_3610 method_15785() { return defaultState; }

    public boolean method_15780(class_3611 other) { return other == this; }

    /**
     * Fixed here; game fluids differ.
     */
    public int method_15789(class_4538 world) { return 5; }

    protected abstract class_2680 method_15790(class_3610 state);

    public boolean method_15794() { return false; }
}
