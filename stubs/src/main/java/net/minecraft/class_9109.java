// Stand-in for Minecraft's ProjectileDeflection (class_9109): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_9109 {
    class_9109 field_48347 = (projectile, hitEntity, random) -> { };

    void deflect(class_1676 projectile, class_1297 hitEntity, class_5819 random);
}
