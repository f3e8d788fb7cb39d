// Stand-in for Minecraft's PacketEncoder (class_9142): the members this mod calls, with plain behaviour.
package net.minecraft;

@FunctionalInterface
public interface class_9142<O, T> {
    void encode(O buf, T value);
}
