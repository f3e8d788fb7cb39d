// Stand-in for Minecraft's Profiler (class_3695): profiling does nothing here.
package net.minecraft;

public interface class_3695 {
    class_3695 NONE = new class_3695() {
    };
}
