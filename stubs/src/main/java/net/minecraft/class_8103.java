// Stand-in for Minecraft's DamageTypeTags (class_8103): the tags this mod names, as keys into the registry's tags.
package net.minecraft;

public final class class_8103 {
    public static final class_6862<class_8110> field_42246 = class_6862.method_40092(class_7924.field_42534, class_2960.method_60656("standin/field_42246"));
    public static final class_6862<class_8110> field_42249 = class_6862.method_40092(class_7924.field_42534, class_2960.method_60656("standin/field_42249"));

    private class_8103() {
    }
}
