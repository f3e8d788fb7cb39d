// Stand-in for Minecraft's ChunkLightingView (class_3562): the members this mod calls, with plain behaviour (no lighting).
package net.minecraft;

public interface class_3562 {
    default void method_15513(class_2338 pos) {
    }
}
