// Stand-in for Minecraft's CrossbowItem (class_1764): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * Using this crossbow does nothing here, whereas vanilla Minecraft loads and fires it.
 */
public class class_1764 extends class_1811 {
    public class_1764(class_1793 settings) {
        super(settings);
    }
}
