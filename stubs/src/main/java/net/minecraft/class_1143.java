// Stand-in for Minecraft's MusicType (class_1143): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_1143 {
    public static final class_5195 field_5578 = new class_5195(class_6880.method_40223(class_3414.method_47908(class_2960.method_60656("music.credits"))), 0, 0, true);

    private class_1143() {
    }
}
