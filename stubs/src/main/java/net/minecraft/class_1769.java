// Stand-in for Minecraft's DyeItem (class_1769): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * Dyeing sheep or signs does nothing here, unlike vanilla Minecraft.
 */
public class class_1769 extends class_1792 {
    public class_1769(class_1793 settings) {
        super(settings);
    }
}
