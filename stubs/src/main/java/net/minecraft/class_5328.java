// Stand-in for Minecraft's ItemUsage (class_5328): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_5328 {
    public static class_1799 method_30012(class_1799 inputStack, class_1657 player, class_1799 outputStack) {
        if (player.method_7337()) {
            player.method_31548().method_7394(outputStack);
            return inputStack;
        }
        inputStack.method_7934(1);
        if (inputStack.method_7960()) return outputStack;
        // Output the inventory cannot take is lost here; Minecraft drops it at the player.
        player.method_31548().method_7394(outputStack);
        return inputStack;
    }
}
