// Stand-in for Minecraft's DamageSources (class_8109): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_8109 {
    private final class_5455 registryManager;

    public class_8109(class_5455 registryManager) { this.registryManager = registryManager; }

    private class_6880<class_8110> entry(String path) {
        class_5321<class_8110> key = class_5321.method_29179(class_7924.field_42534, class_2960.method_60656(path));
        // A damage type missing from the registry falls back to an unregistered one with
        // exhaustion 0.1 here; Minecraft's lookup throws instead.
        return registryManager.method_30530(class_7924.field_42534).method_40264(key)
                .<class_6880<class_8110>>map(e -> e).orElseGet(() -> class_6880.method_40223(new class_8110(path, 0.1F)));
    }

    public class_1282 method_48830() { return new class_1282(entry("generic")); }

    public class_1282 method_48812(class_1309 attacker) { return new class_1282(entry("mob_attack"), attacker); }

    public class_1282 method_48802(class_1657 attacker) { return new class_1282(entry("player"), attacker); }

    public class_1282 method_48800(class_1297 source, @Nullable class_1309 attacker) { return new class_1282(entry("mob_projectile"), source, attacker); }

    public class_1282 method_48811(class_1297 source, @Nullable class_1297 attacker) { return new class_1282(entry("thrown"), source, attacker); }
}
