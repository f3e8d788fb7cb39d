package com.vallerel.common.client.render.entity;

/**
 * Smooths the first-person taming hand blend over time, so a jump in the wanted blend (a phase
 * change) eases in over a few ticks instead of snapping.
 */
public final class NaturalTamingHandBlend {
    /** Ticks for the blend to close about two thirds of the gap to the wanted value. */
    private static final double TIME_CONSTANT_TICKS = 2.0D;

    private float value;
    /**
     * NaN marks that no sample has been taken yet.
     */
    private double lastTime = Double.NaN;

    /**
     * The first sample takes the wanted value at once; a sample at the same or an earlier time
     * returns the current value unchanged.
     */
    public float sample(float desired, double timeTicks) {
        if (Double.isNaN(this.lastTime)) {
            this.value = desired;
        } else if (timeTicks > this.lastTime) {
            // The step depends only on elapsed time, so the easing is the same at any frame rate.
            // One tick closes about 39% of the gap, two ticks about 63%.
            double step = 1.0D - Math.exp(-(timeTicks - this.lastTime) / TIME_CONSTANT_TICKS);
            this.value += (float) ((desired - this.value) * step);
        } else {
            // An earlier time never moves lastTime back.
            return this.value;
        }
        this.lastTime = timeTicks;
        return this.value;
    }
}
