// Stand-in for Minecraft's ItemStackParticleEffect (class_2392): the members this mod calls, with plain behaviour.
package net.minecraft;

/**
 * An empty stack is accepted here; Minecraft's constructor throws on one.
 */
public record class_2392(class_2396<class_2392> method_10295, class_1799 stack) implements class_2394 {
}
