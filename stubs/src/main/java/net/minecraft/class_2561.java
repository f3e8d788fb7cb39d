// Stand-in for Minecraft's Text (class_2561): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_2561 {
    String getString();

    class_5250 method_27661();

    static class_5250 method_43470(String text) { return new class_5250(text, null, new Object[0]); }

    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }

    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }

    static class_5250 method_43473() { return method_43470(""); }
}
