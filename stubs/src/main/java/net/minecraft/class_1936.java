// Stand-in for Minecraft's WorldAccess (class_1936): the members this mod calls, with plain behaviour.
package net.minecraft;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public interface class_1936 extends class_4538, class_1924 {
    @Nullable
    MinecraftServer method_8503();

    class_5217 method_8401();

    boolean method_8652(class_2338 pos, class_2680 state, int flags);

    default boolean method_8587(@Nullable class_1297 entity, class_238 box) {
        return method_52569(entity, box) && method_20743(entity, box).isEmpty();
    }

    default boolean method_18026(class_238 box) {
        return method_8587(null, box);
    }

    default boolean method_8628(class_2680 state, class_2338 pos, class_3726 context) {
        class_265 shape = state.method_26194(this, pos, context);
        if (shape.method_1110()) return true;
        class_238 box = shape.method_1107().method_996(pos);
        return method_8333(null, box, entity -> !entity.method_7325()).isEmpty();
    }

    class_2802 method_8398();

    default class_1266 method_8404(class_2338 pos) {
        // A fixed local difficulty of 1.5 is given here; Minecraft computes it from the difficulty
        // setting, time, chunk inhabited time and moon size.
        return new class_1266(1.5F);
    }

    default void method_33596(@Nullable class_1297 entity, class_6880<class_5712> event, class_2338 pos) {
        method_43275(entity, event, class_243.method_24953(pos));
    }

    default void method_43275(@Nullable class_1297 entity, class_6880<class_5712> event, class_243 pos) {
    }

    default void method_39281(class_2338 pos, class_3611 fluid, int delay) {
    }

    default void method_8396(@Nullable class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    default void method_8406(class_2394 parameters, double x, double y, double z, double vx, double vy, double vz) {
    }
}
