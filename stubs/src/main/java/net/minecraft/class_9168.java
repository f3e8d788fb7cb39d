// Stand-in for Minecraft's SpawnLocation (class_9168): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_9168 {
    boolean method_56654(class_4538 world, class_2338 pos, class_1299<?> type);
}
