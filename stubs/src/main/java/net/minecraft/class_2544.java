// Stand-in for Minecraft's WallBlock (class_2544): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2544 extends class_2248 {
    public class_2544(class_2251 settings) {
        super(settings);
    }
}
