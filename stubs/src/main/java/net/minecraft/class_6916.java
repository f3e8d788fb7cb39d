// Stand-in for Minecraft's DensityFunctionTypes (class_6916): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_6916 {
    private class_6916() {
    }

    public static class_6910 method_40481(int fromY, int toY, double fromValue, double toValue) {
        return new class_6910() {
            public double method_40464(class_6910.class_6912 pos) {
                double delta = Math.clamp((pos.comp_372() - fromY) / (double) (toY - fromY), 0.0, 1.0);
                return fromValue + delta * (toValue - fromValue);
            }
            public double comp_377() { return Math.min(fromValue, toValue); }
            public double comp_378() { return Math.max(fromValue, toValue); }
        };
    }

    public interface class_7050 extends class_6910 {
    }
}
