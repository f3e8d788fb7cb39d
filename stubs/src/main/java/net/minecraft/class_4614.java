// Stand-in for Minecraft's NbtType (class_4614): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_4614<T extends class_2520>(int id) {
}
