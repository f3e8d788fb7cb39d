// Stand-in for Minecraft's TestFunction (class_4529): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_4529(String comp_2219) {
}
