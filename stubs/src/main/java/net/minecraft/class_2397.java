// Stand-in for Minecraft's LeavesBlock (class_2397): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * No state properties here; Minecraft's leaves add distance, persistent and waterlogged.
 */
public class class_2397 extends class_2248 {
    public class_2397(class_2251 settings) {
        super(settings);
    }
}
