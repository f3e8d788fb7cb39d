// Stand-in for Minecraft's RenderTickCounter (class_9779): the partial tick of the frame being drawn.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
