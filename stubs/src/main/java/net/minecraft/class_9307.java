// Stand-in for Minecraft's BannerPatternsComponent (class_9307): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;

public record class_9307(List<Object> layers) {
    public static final class_9307 field_49404 = new class_9307(List.of());
}
