// Stand-in for Minecraft's OrderedText (class_5481): the members this mod calls, with plain behaviour.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = () -> "";

    String text();
}
