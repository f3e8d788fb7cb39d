// Stand-in for Minecraft's StructureTags (class_7045): the tags this mod names, by their vanilla ids.
package net.minecraft;

public final class class_7045 {
    public static final class_6862<class_3195> field_37045 = method_41006("village");

    private class_7045() {
    }

    private static class_6862<class_3195> method_41006(String id) {
        return class_6862.method_40092(class_7924.field_41246, class_2960.method_60656(id));
    }
}
