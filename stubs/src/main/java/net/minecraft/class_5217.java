// Stand-in for Minecraft's WorldProperties (class_5217): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_5217 {
    long method_217();
}
