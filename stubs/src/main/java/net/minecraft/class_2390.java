// Stand-in for Minecraft's DustParticleEffect (class_2390): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.joml.Vector3f;

/**
 * Scale is kept as given here; Minecraft clamps it to 0.01–4.
 */
public record class_2390(Vector3f color, float scale) implements class_2394 {
    @Override
    public class_2396<?> method_10295() { return class_2398.DUST; }
}
