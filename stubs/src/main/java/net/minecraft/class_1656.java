// Stand-in for Minecraft's PlayerAbilities (class_1656): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1656 {
    public boolean field_7479;
    public boolean field_7477;
}
