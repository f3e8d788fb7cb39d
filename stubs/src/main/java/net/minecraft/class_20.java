// Stand-in for Minecraft's MapDecorationType (class_20): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_20(class_2960 assetId, boolean showOnItemFrame) {
}
