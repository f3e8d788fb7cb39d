// Stand-in for Minecraft's ParticleEffect (class_2394): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_2394 {
    class_2396<?> method_10295();
}
