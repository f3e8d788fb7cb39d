// Stand-in for Minecraft's OreFeatureConfig (class_3124): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_3124 {
    public static class class_5876 {
        public final class_2680 field_29069;

        public class_5876(class_2680 state) {
            this.field_29069 = state;
        }
    }
}
