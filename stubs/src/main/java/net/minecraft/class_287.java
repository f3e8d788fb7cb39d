// Stand-in for Minecraft's BufferBuilder (class_287): counts the vertices it is given and builds nothing drawable.
package net.minecraft;

public class class_287 implements class_4588 {
    private final class_293.class_5596 mode;
    private int vertices;
    private boolean ended;

    /**
     * The format is ignored here; the game's builder lays out each vertex by it.
     */
    public class_287(class_293.class_5596 mode, class_293 format) {
        this.mode = mode;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        vertices++;
        return this;
    }

    public class_9801 method_60794() {
        if (ended) throw new IllegalStateException("buffer already ended");
        ended = true;
        return vertices == 0 ? null : new class_9801(mode, vertices);
    }

    public class_9801 method_60800() {
        class_9801 built = method_60794();
        if (built == null) throw new IllegalStateException("buffer has no vertices");
        return built;
    }
}
