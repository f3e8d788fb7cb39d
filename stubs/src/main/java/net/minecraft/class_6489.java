// Stand-in for Minecraft's GameVersion (class_6489): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_6489(class_6595 method_37912, boolean method_48022) {
}
