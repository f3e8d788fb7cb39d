// Stand-in for Minecraft's SpreadType (class_6873): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Random;

public enum class_6873 {
    field_36421,
    field_36422;

    int get(Random random, int bound) {
        return this == field_36421 ? random.nextInt(bound) : (random.nextInt(bound) + random.nextInt(bound)) / 2;
    }
}
