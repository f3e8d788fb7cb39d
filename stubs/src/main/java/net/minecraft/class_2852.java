// Stand-in for Minecraft's ChunkSerializer (class_2852): only the type, which a mixin of this mod targets.
package net.minecraft;

public final class class_2852 {
    private class_2852() {
    }
}
