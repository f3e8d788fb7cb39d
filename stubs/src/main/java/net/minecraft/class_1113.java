// Stand-in for Minecraft's SoundInstance (class_1113): a sound the client sound manager plays.
package net.minecraft;

public interface class_1113 {
    default boolean method_4785() {
        return false;
    }

    enum class_1114 {
        field_5478,
        field_5476
    }
}
