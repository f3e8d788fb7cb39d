// Stand-in for Minecraft's ChunkManager (class_2802): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_2802 {
    /**
     * Always true here; Minecraft reports whether the chunk is actually loaded.
     */
    public boolean method_12123(int chunkX, int chunkZ) {
        return true;
    }
}
