// Stand-in for Minecraft's TrackedDataHandlerRegistry (class_2943): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;
import org.joml.Vector3f;

public final class class_2943 {
    /**
     * Each handler is an empty object that only makes keys; the game's handlers also encode their
     * values for the network and copy them.
     */
    public static final class_2941<Byte> field_13319 = new class_2941<>() { };
    public static final class_2941<Integer> field_13327 = new class_2941<>() { };
    public static final class_2941<Long> field_39965 = new class_2941<>() { };
    public static final class_2941<Float> field_13320 = new class_2941<>() { };
    public static final class_2941<String> field_13326 = new class_2941<>() { };
    public static final class_2941<class_1799> field_13322 = new class_2941<>() { };
    public static final class_2941<Boolean> field_13323 = new class_2941<>() { };
    public static final class_2941<class_2338> field_13324 = new class_2941<>() { };
    public static final class_2941<Optional<UUID>> field_13313 = new class_2941<>() { };
    public static final class_2941<Vector3f> field_42237 = new class_2941<>() { };

    private class_2943() { }
}
