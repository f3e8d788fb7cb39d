// Stand-in for Minecraft's Sprite (class_1058): a named region of a texture atlas, here always the whole atlas.
package net.minecraft;

public record class_1058(class_2960 id, float minU, float maxU, float minV, float maxV) {
}
