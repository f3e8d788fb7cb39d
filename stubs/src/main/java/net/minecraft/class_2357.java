// Stand-in for Minecraft's DispenserBehavior (class_2357): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * There is no dispense method here, unlike Minecraft's DispenserBehavior.
 */
public interface class_2357 {
}
