// Stand-in for Minecraft's BuiltBuffer (class_9801): a finished batch of vertices.
package net.minecraft;

public class class_9801 implements AutoCloseable {
    private final class_293.class_5596 mode;
    private final int vertexCount;

    public class_9801(class_293.class_5596 mode, int vertexCount) {
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    /**
     * Frees nothing, whereas BuiltBuffer releases its native buffers on close.
     */
    @Override
    public void close() {
    }
}
