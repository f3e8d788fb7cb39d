// Stand-in for Minecraft's MathHelper (class_3532): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /**
     * Sine and cosine are exact here, while the game reads them from a precomputed table, so
     * results can differ slightly.
     */
    public static float method_15374(float a) { return (float) Math.sin(a); }

    public static float method_15362(float a) { return (float) Math.cos(a); }

    public static int method_15375(float v) { return (int) Math.floor(v); }

    public static int method_15357(double v) { return (int) Math.floor(v); }

    public static int method_15386(float v) { return (int) Math.ceil(v); }

    public static int method_15384(double v) { return (int) Math.ceil(v); }

    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /**
     * The game uses its own table-based approximation of atan2, so its angles can differ slightly
     * from this exact one.
     */
    public static double method_15349(double y, double x) { return Math.atan2(y, x); }

    public static double method_33723(double v) { return v * v; }

    public static float method_16439(float t, float a, float b) { return a + t * (b - a); }

    public static double method_16436(double t, double a, double b) { return a + t * (b - a); }

    public static float method_15393(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float method_17821(float t, float from, float to) { return from + t * method_15393(to - from); }

    public static float method_15388(float from, float to, float step) {
        float diff = method_15393(to - from);
        return from + method_15363(diff, -step, step);
    }

    public static float method_20306(float value, float mean, float delta) {
        return mean + method_15363(method_15393(value - mean), -delta, delta);
    }
}
