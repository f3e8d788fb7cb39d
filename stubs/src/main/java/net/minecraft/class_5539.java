// Stand-in for Minecraft's HeightLimitView (class_5539): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_5539 {
    int method_31607();

    int method_31600();

    default int method_31605() {
        return method_31600() - method_31607();
    }

    default int method_31602(int y) {
        return (y >> 4) - (method_31607() >> 4);
    }
}
