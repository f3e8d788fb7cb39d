// Stand-in for Minecraft's Flutterer (class_1432): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_1432 {
    boolean method_6581();
}
