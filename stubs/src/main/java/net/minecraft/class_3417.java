// Stand-in for Minecraft's SoundEvents (class_3417): the sounds this mod names, registered by identifier.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14572 = register("field_14572");
    public static final class_3414 field_14602 = register("field_14602");
    public static final class_3414 field_14627 = register("field_14627");
    public static final class_3414 field_14634 = register("field_14634");
    public static final class_3414 field_14704 = register("field_14704");
    public static final class_3414 field_14709 = register("field_14709");
    public static final class_3414 field_14729 = register("field_14729");
    public static final class_3414 field_14733 = register("field_14733");
    public static final class_3414 field_14766 = register("field_14766");
    public static final class_3414 field_14826 = register("field_14826");
    public static final class_3414 field_14861 = register("field_14861");
    public static final class_3414 field_14869 = register("field_14869");
    public static final class_3414 field_14873 = register("field_14873");
    public static final class_3414 field_14876 = register("field_14876");
    public static final class_3414 field_14902 = register("field_14902");
    public static final class_3414 field_14904 = register("field_14904");
    public static final class_3414 field_14925 = register("field_14925");
    public static final class_3414 field_14970 = register("field_14970");
    public static final class_3414 field_14993 = register("field_14993");
    public static final class_6880.class_6883<class_3414> field_15001 = reference("field_15001");
    public static final class_3414 field_15077 = register("field_15077");
    public static final class_3414 field_15104 = register("field_15104");
    public static final class_3414 field_15109 = register("field_15109");
    public static final class_3414 field_15115 = register("field_15115");
    public static final class_3414 field_15132 = register("field_15132");
    public static final class_6880.class_6883<class_3414> field_15152 = reference("field_15152");
    public static final class_3414 field_15197 = register("field_15197");
    public static final class_3414 field_15213 = register("field_15213");
    public static final class_3414 field_15234 = register("field_15234");
    public static final class_3414 field_15238 = register("field_15238");
    public static final class_3414 field_15239 = register("field_15239");
    public static final class_3414 field_15240 = register("field_15240");
    public static final class_3414 field_20614 = register("field_20614");
    public static final class_3414 field_42593 = register("field_42593");

    private class_3417() {
    }

    private static class_3414 register(String name) { return reference(name).comp_349(); }

    private static class_6880.class_6883<class_3414> reference(String name) {
        // Ids here are built from the field names under a fixed prefix. Minecraft gives each sound
        // its own namespaced name, so no id from this class matches one of Minecraft's.
        class_2960 id = class_2960.method_60656("standin." + name);
        return class_7923.field_41172.add(class_5321.method_29179(class_7924.field_41225, id), class_3414.method_47908(id));
    }
}
