// Stand-in for Minecraft's BowItem (class_1753): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * Using this bow does nothing here, whereas vanilla Minecraft draws and shoots arrows.
 */
public class class_1753 extends class_1811 {
    public class_1753(class_1793 settings) {
        super(settings);
    }
}
