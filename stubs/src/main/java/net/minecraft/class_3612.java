// Stand-in for Minecraft's Fluids (class_3612): the fluids this mod names, registered by identifier.
package net.minecraft;

import java.util.List;

public final class class_3612 {
    public static final class_3611 field_15906 = class_2378.method_10230(class_7923.field_41173, class_2960.method_60656("empty"), new class_3611() {
        @Override
        protected class_2680 method_15790(class_3610 state) { return class_2246.field_10124.method_9564(); }

        @Override
        public boolean method_15794() { return true; }
    });
    /**
     * Only this still water is put in the water tag, while the game's tag also holds flowing
     * water.
     */
    public static final class_3609 field_15910 = class_2378.method_10230(class_7923.field_41173, class_2960.method_60656("water"),
            new class_3609(() -> class_2246.field_10382.method_9564()));

    static {
        ((class_2370<class_3611>) class_7923.field_41173).bindTag(class_3486.field_15517, List.of(field_15910));
    }

    private class_3612() {
    }
}
