// Stand-in for Minecraft's SharedConstants (class_155): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_155 {
    private static final class_6489 VERSION = new class_6489(new class_6595(class_2512.DATA_VERSION, "main"), true);

    private class_155() {
    }

    public static class_6489 method_16673() { return VERSION; }
}
