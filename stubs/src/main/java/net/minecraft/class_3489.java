// Stand-in for Minecraft's ItemTags (class_3489): the tags this mod names, as keys into the registry's tags.
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_15527 = class_6862.method_40092(class_7924.field_41197, class_2960.method_60656("standin/field_15527"));
    public static final class_6862<class_1792> field_49955 = class_6862.method_40092(class_7924.field_41197, class_2960.method_60656("standin/field_49955"));

    private class_3489() {
    }
}
