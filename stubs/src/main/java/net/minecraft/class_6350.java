// Stand-in for Minecraft's AquiferSampler (class_6350): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_6350 {
    final class class_6351 {
        final int field_33576;
        final class_2680 field_33577;

        public class_6351(int y, class_2680 state) {
            this.field_33576 = y;
            this.field_33577 = state;
        }

        public class_2680 method_38318(int y) {
            return y < field_33576 ? field_33577 : class_2246.field_10124.method_9564();
        }
    }

    @FunctionalInterface
    interface class_6565 {
        class_6351 computeFluid(int x, int y, int z);
    }
}
