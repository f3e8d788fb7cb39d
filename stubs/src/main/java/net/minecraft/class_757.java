// Stand-in for Minecraft's GameRenderer (class_757): holds the camera; shaders are plain handles.
package net.minecraft;

public class class_757 {
    private static final class_5944 POSITION_TEX_COLOR = new class_5944("position_tex_color");
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }

    public static class_5944 method_34543() {
        return POSITION_TEX_COLOR;
    }
}
