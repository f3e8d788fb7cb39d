// Stand-in for Minecraft's FallingBlock (class_2346): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2346 extends class_2248 {
    public class_2346(class_2251 settings) {
        super(settings);
    }
}
