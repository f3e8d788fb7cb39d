// Stand-in for Minecraft's DamageTypeTags (class_8103): the tags this mod names, by their vanilla ids.
package net.minecraft;

public final class class_8103 {
    public static final class_6862<class_8110> field_42246 = method_48762("is_fire");
    public static final class_6862<class_8110> field_42249 = method_48762("bypasses_invulnerability");

    private class_8103() {
    }

    private static class_6862<class_8110> method_48762(String id) {
        return class_6862.method_40092(class_7924.field_42534, class_2960.method_60656(id));
    }
}
