// Stand-in for Minecraft's BiomeTags (class_6908): the tags this mod names, as keys into the registry's tags.
package net.minecraft;

public final class class_6908 {
    public static final class_6862<class_1959> field_36508 = class_6862.method_40092(class_7924.field_41236, class_2960.method_60656("standin/field_36508"));
    public static final class_6862<class_1959> field_36509 = class_6862.method_40092(class_7924.field_41236, class_2960.method_60656("standin/field_36509"));

    private class_6908() {
    }
}
