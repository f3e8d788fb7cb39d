// Stand-in for Minecraft's BiomeTags (class_6908): the tags this mod names, by their vanilla ids.
package net.minecraft;

public final class class_6908 {
    public static final class_6862<class_1959> field_36508 = method_40434("is_deep_ocean");
    public static final class_6862<class_1959> field_36509 = method_40434("is_ocean");

    private class_6908() {
    }

    private static class_6862<class_1959> method_40434(String id) {
        return class_6862.method_40092(class_7924.field_41236, class_2960.method_60656(id));
    }
}
