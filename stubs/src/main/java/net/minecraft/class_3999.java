// Stand-in for Minecraft's ParticleTextureSheet (class_3999): how a particle's quads are drawn.
package net.minecraft;

public enum class_3999 {
    PARTICLE_SHEET_TRANSLUCENT
}
