// Stand-in for Minecraft's ConfiguredFeature (class_2975): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_2975<FC, F extends class_3031<FC>>(F comp_332, FC comp_333) {
}
