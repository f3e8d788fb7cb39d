// Stand-in for Minecraft's TradedItem (class_9306): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_9306(class_1792 item, int comp_2425) {
    public class_9306(class_1935 item, int count) {
        this(item.method_8389(), count);
    }

    /**
     * Builds a new stack on each call, whereas TradedItem returns one stored stack.
     */
    public class_1799 itemStack() {
        return new class_1799(item, comp_2425);
    }
}
