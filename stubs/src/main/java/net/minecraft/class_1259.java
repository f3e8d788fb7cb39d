// Stand-in for Minecraft's BossBar (class_1259): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1259 {
    protected class_2561 field_5777;
    protected float field_5774 = 1.0F;
    protected class_1260 field_5778;
    protected class_1261 field_5779;
    protected boolean field_5776;
    protected boolean field_5775;
    protected boolean field_5773;

    /**
     * Takes no UUID, unlike Minecraft's BossBar, whose constructor also takes one as the bar's id.
     */
    public class_1259(class_2561 name, class_1260 color, class_1261 style) {
        this.field_5777 = name;
        this.field_5778 = color;
        this.field_5779 = style;
    }

    public void method_5413(class_2561 name) { field_5777 = name; }

    public void method_5408(float percent) { field_5774 = percent; }

    public class_1259 method_5406(boolean darkenSky) {
        field_5776 = darkenSky;
        return this;
    }

    public class_1259 method_5410(boolean dragonMusic) {
        field_5775 = dragonMusic;
        return this;
    }

    public class_1259 method_5411(boolean thickenFog) {
        field_5773 = thickenFog;
        return this;
    }

    public enum class_1260 { field_5784 }

    public enum class_1261 { field_5795 }
}
