/*
 * Counts the ticks a mounted dragon spends supported and still. It reports resting once the count
 * reaches its command's delay: 200 ticks for SIT, 1200 for any other command. Moving, losing
 * support, wake or a change of delay resets the count. mount can start the count already full.
 */
package com.vallerel.common.entity.dragon;

/** Counts how long a mounted dragon has stayed idle before it rests. */
public final class DragonMountedRest {
    public static final int IDLE_TICKS = 10 * 20;
    public static final int COMPANION_IDLE_TICKS = 60 * 20;

    private int idleTicks;
    private int requiredTicks = IDLE_TICKS;

    /** @return whether the dragon is resting after mounting. */
    public boolean mount(boolean pSupported) {
        // Assumes SIT, and the flag is passed on as already resting.
        return mount(pSupported, DragonCommand.SIT);
    }

    public boolean mount(boolean pAlreadyResting, DragonCommand pCommand) {
        this.requiredTicks = idleDelay(pCommand);
        this.idleTicks = pAlreadyResting ? this.requiredTicks : 0;
        return this.resting();
    }

    /**
     * @return true once the dragon has stayed supported and still for the
     * idle delay of its command.
     */
    public boolean tick(
            boolean pSupported,
            boolean pMovementIntent,
            boolean pPhysicallyMoving
    ) {
        return this.tick(
                pSupported,
                pMovementIntent,
                pPhysicallyMoving,
                DragonCommand.SIT
        );
    }

    public boolean tick(
            boolean pSupported,
            boolean pMovementIntent,
            boolean pPhysicallyMoving,
            DragonCommand pCommand
    ) {
        int delay = idleDelay(pCommand);
        // A changed delay restarts the count, so switching between SIT and another command never
        // carries a rest over.
        if (delay != this.requiredTicks) {
            this.idleTicks = 0;
        }
        this.requiredTicks = delay;
        if (pSupported && !pMovementIntent && !pPhysicallyMoving) {
            // Capped at the delay so the count stays bounded while resting.
            this.idleTicks = Math.min(this.requiredTicks, this.idleTicks + 1);
        } else {
            this.idleTicks = 0;
        }
        return this.resting();
    }

    public static int idleDelay(DragonCommand pCommand) {
        return pCommand == DragonCommand.SIT
                ? IDLE_TICKS
                : COMPANION_IDLE_TICKS;
    }

    public void wake() {
        this.idleTicks = 0;
    }

    public boolean resting() {
        return this.idleTicks >= this.requiredTicks;
    }
}
