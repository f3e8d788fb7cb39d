// Stand-in for Minecraft's Ingredient (class_1856): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public final class class_1856 implements Predicate<class_1799> {
    private final List<class_1792> items;

    private class_1856(List<class_1792> items) {
        this.items = items;
    }

    public static class_1856 method_8091(class_1935... items) {
        return new class_1856(java.util.Arrays.stream(items).map(class_1935::method_8389).toList());
    }

    @Override
    public boolean test(class_1799 stack) { return stack != null && items.contains(stack.method_7909()); }
}
