/*
 * Works as a state machine on each instance. The first sample on a new attachment records the view
 * and arms the easing if eligible. Each later tick whose yaw and pitch still equal what was last
 * returned yields the next pitch step toward zero. Anything else disarms it until the attachment
 * changes.
 */
package com.vallerel.common.client.dragon;

/** Eases the view pitch back to level, at most 7.5 degrees per tick, while the same attachment stays steady. */
public final class MountedAttachmentView {
    private Object attachment;
    private long startTick;
    private long lastTick;
    private double expectedYaw;
    private double expectedPitch;
    private boolean active;

    public void cancel() {
        active = false;
    }

    public void clear() {
        attachment = null;
        active = false;
    }

    /**
     * Returns the pitch to apply, or null for no change. Example: pitch 20 gives 12.5, then 5,
     * then 0, which also disarms it.
     */
    public Double sample(Object currentAttachment, long gameTick, double yaw, double pitch, boolean eligible) {
        if (currentAttachment == null) {
            clear();
            return null;
        }
        if (!Double.isFinite(yaw) || !Double.isFinite(pitch)) {
            active = false;
            return null;
        }
        if (attachment != currentAttachment) {
            attachment = currentAttachment;
            lastTick = gameTick;
            startTick = gameTick;
            expectedYaw = yaw;
            expectedPitch = pitch;
            active = eligible;
            return null;
        }
        // A second call on the same tick returns null and changes nothing.
        if (!active || gameTick == lastTick) {
            return null;
        }
        double yawDelta = Math.IEEEremainder(yaw - expectedYaw, 360.0);
        // Stops on a gap of more than 2 ticks, on time going backwards, after 24 ticks from the
        // start, or when yaw (compared modulo 360) or pitch differs from the value last returned.
        if (!eligible || gameTick < lastTick || gameTick - lastTick > 2L || gameTick - startTick > 24L
                || Math.abs(yawDelta) > 0.0001 || Math.abs(pitch - expectedPitch) > 0.0001) {
            active = false;
            return null;
        }
        lastTick = gameTick;
        double desired = Math.clamp(0.0 - pitch, -7.5, 7.5);
        expectedPitch = pitch + desired;
        expectedYaw = yaw;
        if (Math.abs(0.0 - expectedPitch) < 1.0e-9) {
            active = false;
        }
        return expectedPitch;
    }
}
