// Stand-in for Minecraft's PressurePlateBlock (class_2440): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * No powered property here, unlike Minecraft's pressure plate.
 */
public class class_2440 extends class_2248 {
    public class_2440(class_2251 settings) {
        super(settings);
    }
}
