/*
 * Tick counts for the boss's action phases, kept as constants in a class that cannot be
 * instantiated.
 */
package com.vallerel.common.entity.boss;

/**
 * Action timing constants, in ticks.
 */
final class RedDeathActionTiming {
    static final int TRANSITION_TICKS = 2;
    static final int MOUTH_OPEN_TICK = 45;
    static final int ROAR_SOUND_TICK = 47;
    static final int ROAR_TICKS = 92;
    static final int FIRE_WINDUP_TICKS = 47;

    private RedDeathActionTiming() {
    }
}
