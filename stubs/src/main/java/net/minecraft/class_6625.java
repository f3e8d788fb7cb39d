// Stand-in for Minecraft's StructureContext (class_6625): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_6625(class_5455 comp_134, class_3485 comp_135) {
}
