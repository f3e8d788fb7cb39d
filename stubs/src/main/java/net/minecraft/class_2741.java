// Stand-in for Minecraft's Properties (class_2741): the block-state properties this mod names.
package net.minecraft;

import java.util.List;

public final class class_2741 {
    public static final class_2753 field_12481 = class_2753.method_11844("facing",
            List.of(class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039));
    public static final class_2746 field_12489 = class_2746.method_11825("north");
    public static final class_2746 field_12487 = class_2746.method_11825("east");
    public static final class_2746 field_12540 = class_2746.method_11825("south");
    public static final class_2746 field_12527 = class_2746.method_11825("west");
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged");
    public static final class_2746 field_12514 = class_2746.method_11825("persistent");
    public static final class_2746 field_12548 = class_2746.method_11825("lit");
    public static final class_2754<class_2778> field_12503 = class_2754.method_11850("shape", class_2778.class);

    private class_2741() {
    }
}
