// Stand-in for Minecraft's Packet (class_2596): packets are plain value objects here.
package net.minecraft;

public interface class_2596<T> {
}
