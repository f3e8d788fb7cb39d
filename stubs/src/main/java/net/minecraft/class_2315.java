// Stand-in for Minecraft's DispenserBlock (class_2315): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2315 extends class_2248 {
    /**
     * A plain HashMap gives null for unregistered items here; Minecraft's map defaults to a plain
     * item-dispensing behaviour.
     */
    public static final Map<class_1792, class_2357> field_10919 = new HashMap<>();

    public class_2315(class_2251 settings) {
        super(settings);
    }

    public static void method_10009(class_1935 provider, class_2357 behavior) {
        field_10919.put(provider.method_8389(), behavior);
    }
}
