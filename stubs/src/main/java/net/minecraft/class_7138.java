// Stand-in for Minecraft's NoiseConfig (class_7138): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_7138 {
    private final class_6910 finalDensity;
    private final class_6544.class_6552 field_38258 = new class_6544.class_6552();

    /**
     * The seed is ignored here, unlike Minecraft's seeded noise.
     */
    public class_7138(class_5284 settings, long seed) {
        this.finalDensity = settings.finalDensity();
    }

    public class_6544.class_6552 method_42371() {
        return field_38258;
    }

    class_6910 finalDensity() {
        return finalDensity;
    }
}
