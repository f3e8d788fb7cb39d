// Stand-in for Minecraft's PointOfInterestTypes (class_7477): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_7477 {
    public static final class_5321<class_4158> field_39291 = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("point_of_interest_type")),
            class_2960.method_60656("home"));

    /** The home point of interest: the head half of a bed. */
    static final class_6880<class_4158> HOME = new class_6880.class_6883<>(field_39291, new class_4158(java.util.Set.of(), 1, 1));

    private class_7477() {
    }

    /** The point-of-interest type a block state stands for, if any. */
    static java.util.Optional<class_6880<class_4158>> typeOf(class_2680 state) {
        // Only bed heads have a type here; Minecraft maps many more blocks.
        return state.method_26204() instanceof class_2244 && state.method_11654(class_2244.field_9967) == class_2742.field_12560
                ? java.util.Optional.of(HOME) : java.util.Optional.empty();
    }
}
