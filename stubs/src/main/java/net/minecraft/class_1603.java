// Stand-in for Minecraft's RangedAttackMob (class_1603): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_1603 {
    void method_7105(class_1309 target, float pullProgress);
}
