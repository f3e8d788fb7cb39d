// Stand-in for Minecraft's DirectionProperty (class_2753): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;

public final class class_2753 extends class_2754<class_2350> {
    private class_2753(String name, List<class_2350> values) {
        super(name, values);
    }

    public static class_2753 method_11844(String name, List<class_2350> values) { return new class_2753(name, values); }
}
