// Stand-in for Minecraft's RangedWeaponItem (class_1811): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_1811 extends class_1792 {
    public class_1811(class_1793 settings) {
        super(settings);
    }
}
