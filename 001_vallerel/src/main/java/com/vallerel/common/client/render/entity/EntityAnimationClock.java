package com.vallerel.common.client.render.entity;

/** Monotonic animation-only clock. */
final class EntityAnimationClock {
    private Object level;
    private long previousTick;
    private double elapsed;
    private double previousFrame;

    double sample(Object currentLevel, long gameTime, float partialTick) {
        if (this.level == currentLevel) {
            // Going back in game time adds nothing instead of rewinding.
            this.elapsed += Math.max(0L, gameTime - this.previousTick);
        } else {
            // A new level advances the clock by one tick instead of by its game time.
            this.level = currentLevel;
            this.elapsed += 1.0;
        }
        this.previousTick = gameTime;
        // The returned frame never goes backwards.
        this.previousFrame = Math.max(this.previousFrame, this.elapsed + finitePartialTick(partialTick));
        return this.previousFrame;
    }

    /** Clamps to [0, 1]; non-finite values become 0. */
    static float finitePartialTick(float partialTick) {
        return Float.isFinite(partialTick) ? Math.clamp(partialTick, 0.0F, 1.0F) : 0.0F;
    }
}
