// Stand-in for Minecraft's ItemStackArgument (class_2290): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2290 {
    private final class_1792 item;

    public class_2290(class_1792 item) {
        this.item = item;
    }

    /**
     * checkOverstack is ignored here; Minecraft throws when count exceeds the maximum stack size.
     */
    public class_1799 method_9781(int count, boolean checkOverstack) { return new class_1799(item, count); }
}
