// Stand-in for Minecraft's PointOfInterestTypes (class_7477): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_7477 {
    public static final class_5321<class_4158> field_39291 = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("point_of_interest_type")),
            class_2960.method_60656("home"));

    private class_7477() {
    }
}
