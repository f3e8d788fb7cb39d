// Stand-in for Minecraft's NbtElement (class_2520): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_2520 {
    byte method_10711();

    class_2520 method_10707();

    default String method_10714() { return toString(); }
}
