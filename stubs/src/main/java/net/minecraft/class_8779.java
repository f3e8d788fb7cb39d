// Stand-in for Minecraft's AdvancementEntry (class_8779): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_8779(class_2960 comp_1919, class_161 comp_1920) {
}
