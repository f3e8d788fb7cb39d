// Stand-in for Minecraft's ExplosionBehavior (class_5362): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_5362 {
    public boolean method_29554(class_1927 explosion, class_1922 world, class_2338 pos, class_2680 state, float power) {
        // Minecraft returns true here for every block; this stub refuses blocks with negative
        // hardness.
        return state.method_26204().settings.hardness >= 0.0F;
    }

    public boolean method_55504(class_1927 explosion, class_1297 entity) {
        return true;
    }

    public float method_57007(class_1297 entity) {
        return 1.0F;
    }
}
