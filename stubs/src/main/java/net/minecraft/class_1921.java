// Stand-in for Minecraft's RenderLayer (class_1921): named layers over a texture, with plain behaviour.
package net.minecraft;

import java.util.Objects;

public class class_1921 {
    private static final class_1921 LINES = new class_1921("lines", null);
    private final String name;
    private final class_2960 texture;

    protected class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public static class_1921 method_23572(class_2960 texture) {
        return new class_1921("entity_solid", texture);
    }

    public static class_1921 method_23576(class_2960 texture) {
        return new class_1921("entity_cutout", texture);
    }

    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("entity_cutout_no_cull", texture);
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    /**
     * The outline flag is ignored, so both values give equal layers, where Minecraft builds a
     * separate layer for each.
     */
    public static class_1921 method_42599(class_2960 texture, boolean outline) {
        return new class_1921("entity_translucent_emissive", texture);
    }

    public static class_1921 method_23594() {
        return LINES;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1921 layer && layer.name.equals(name) && Objects.equals(layer.texture, texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return name + (texture == null ? "" : "[" + texture + "]");
    }
}
