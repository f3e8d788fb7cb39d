// Stand-in for Minecraft's CarvingMask (class_6643): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_6643 {
    private class_6828 field_36217 = (x, y, z) -> false;

    /**
     * Height and bottomY are ignored. No bits are stored, so only the predicate answers.
     */
    public class_6643(int height, int bottomY) {
    }

    public boolean method_38868(int x, int y, int z) {
        return field_36217.test(x, y, z);
    }

    public void method_39785(class_6828 predicate) {
        this.field_36217 = predicate;
    }

    @FunctionalInterface
    public interface class_6828 {
        boolean test(int x, int y, int z);
    }
}
