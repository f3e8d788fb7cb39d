// Stand-in for Minecraft's BlockSetType (class_8177): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_8177(String name, boolean comp_1471) {
}
