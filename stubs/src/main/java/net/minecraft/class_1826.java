// Stand-in for Minecraft's SpawnEggItem (class_1826): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_1826 extends class_1792 {
    private final class_1299<?> type;
    private final int primaryColor;
    private final int secondaryColor;

    public class_1826(class_1299<? extends class_1308> type, int primaryColor, int secondaryColor, class_1793 settings) {
        super(settings);
        this.type = type;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    public class_1299<?> method_8015(class_1799 stack) {
        return type;
    }

    public boolean method_8018(class_1799 stack, class_1299<?> type) {
        return method_8015(stack) == type;
    }
}
