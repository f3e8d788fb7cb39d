/*
 * tick() returns true when the count since begin() reaches 47.
 */
package com.vallerel.common.entity.boss;

final class RedDeathRoarClock {
    private int ticks;

    void begin() {
        ticks = 0;
    }

    boolean tick() {
        return ++ticks == 47;
    }
}
