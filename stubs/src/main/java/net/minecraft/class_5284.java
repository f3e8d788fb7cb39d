// Stand-in for Minecraft's ChunkGeneratorSettings (class_5284): the members this mod calls, with plain behaviour.
// finalDensity stands in for the noise router: positive density is default block, else fluid below sea level.
package net.minecraft;

public record class_5284(class_5309 comp_474, class_2680 comp_475, class_2680 comp_476, class_6910 finalDensity, int comp_479) {
}
