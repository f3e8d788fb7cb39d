// Stand-in for Minecraft's ChunkStatus (class_2806): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_2806 {
    public static final class_2806 field_12798 = new class_2806("empty");
    public static final class_2806 field_16423 = new class_2806("structure_starts");
    public static final class_2806 field_12803 = new class_2806("full");

    private final String id;

    private class_2806(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
