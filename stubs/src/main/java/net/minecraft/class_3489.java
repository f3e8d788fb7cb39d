// Stand-in for Minecraft's ItemTags (class_3489): the tags this mod names, by their vanilla ids; class_1802 binds their members.
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_15527 = method_15102("fishes");
    public static final class_6862<class_1792> field_49955 = method_15102("parrot_food");

    private class_3489() {
    }

    private static class_6862<class_1792> method_15102(String id) {
        return class_6862.method_40092(class_7924.field_41197, class_2960.method_60656(id));
    }
}
