// Stand-in for Minecraft's PacketDecoder (class_9141): the members this mod calls, with plain behaviour.
package net.minecraft;

@FunctionalInterface
public interface class_9141<I, T> {
    T decode(I buf);
}
