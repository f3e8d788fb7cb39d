// Stand-in for Minecraft's StructureTags (class_7045): the tags this mod names, as keys into the registry's tags.
package net.minecraft;

public final class class_7045 {
    public static final class_6862<class_3195> field_37045 = class_6862.method_40092(class_7924.field_41246, class_2960.method_60656("standin/field_37045"));

    private class_7045() {
    }
}
