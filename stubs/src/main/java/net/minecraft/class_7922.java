// Stand-in for Minecraft's DefaultedRegistry (class_7922): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
