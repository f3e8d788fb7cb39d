/*
 * Decides whether one client flight input may be accepted, given the last accepted sequence number
 * and the server tick, and checks aim changes while the rider's gaze returns. evaluate tests aim,
 * then order, then sequence gap, then the client tick window, and returns the first failing
 * Decision. Every rejection echoes the previous accepted sequence, so a caller can store
 * Result.acceptedSequence whatever the decision.
 */
package com.vallerel.common.entity.dragon;

/**
 * Validates the sequence, client tick and aim of mounted-flight client input.
 */
public final class MountedFlightIntentValidator {
    /**
     * A jump of more than this many sequence numbers is rejected unless rebasing is allowed.
     */
    public static final long MAXIMUM_SEQUENCE_ADVANCE = 256L;
    /**
     * Client ticks may run at most this far ahead of, or MAXIMUM_CLIENT_TICK_LAG behind, the
     * server tick; e.g. at server tick 1000, client ticks 600 through 1040 pass.
     */
    public static final long MAXIMUM_CLIENT_TICK_LEAD = 40L;
    public static final long MAXIMUM_CLIENT_TICK_LAG = 400L;

    public enum Decision {
        ACCEPT,
        STALE_OR_REORDERED,
        EXCESSIVE_SEQUENCE_GAP,
        IMPOSSIBLE_CLIENT_TICK,
        INVALID_AIM
    }

    /**
     * Sequence numbers start at 1, so 0 can stand as the last accepted value before any input.
     */
    public record Intent(long clientTick, DragonFlightInput input) {
        public Intent {
            if (clientTick < 0L || input == null || input.sequence() <= 0L) {
                throw new IllegalArgumentException("A sequenced mounted-flight intent is required");
            }
        }
    }

    public record Result(Decision decision, long acceptedSequence, long inferredLostInputs) {
        public Result {
            if (decision == null || acceptedSequence < 0L || inferredLostInputs < 0L) {
                throw new IllegalArgumentException("An intent validation result must be bounded");
            }
        }

        public boolean accepted() {
            return decision == Decision.ACCEPT;
        }
    }

    private MountedFlightIntentValidator() {
    }

    public static Result evaluate(long lastAcceptedSequence, long serverTick, Intent intent) {
        return evaluate(lastAcceptedSequence, serverTick, intent, false);
    }

    /**
     * {@code sequenceRebaseAllowed} permits accepting a sequence jump larger than
     * {@link #MAXIMUM_SEQUENCE_ADVANCE}; such a jump reports no lost inputs.
     */
    public static Result evaluate(
            long lastAcceptedSequence,
            long serverTick,
            Intent intent,
            boolean sequenceRebaseAllowed
    ) {
        if (lastAcceptedSequence < 0L || serverTick < 0L || intent == null) {
            throw new IllegalArgumentException("Finite monotonic intent context is required");
        }
        DragonFlightInput input = intent.input();
        // Aim is checked before ordering, so a malformed aim reports INVALID_AIM even when its
        // sequence is also stale.
        if (!DragonFlightInput.validLocalAim(
                input.localAimDirection(),
                input.freeLook() || input.riderIntent().returningGaze())) {
            return new Result(Decision.INVALID_AIM, lastAcceptedSequence, 0L);
        }
        // Equal sequences are rejected too, so a duplicated input is never applied twice.
        if (input.sequence() <= lastAcceptedSequence) {
            return new Result(Decision.STALE_OR_REORDERED, lastAcceptedSequence, 0L);
        }
        long delta = input.sequence() - lastAcceptedSequence;
        boolean rebasing = delta > MAXIMUM_SEQUENCE_ADVANCE;
        if (rebasing && !sequenceRebaseAllowed) {
            return new Result(Decision.EXCESSIVE_SEQUENCE_GAP, lastAcceptedSequence, 0L);
        }
        long clientTick = intent.clientTick();
        boolean tooFarAhead = clientTick > serverTick
                && clientTick - serverTick > MAXIMUM_CLIENT_TICK_LEAD;
        boolean tooFarBehind = serverTick > clientTick
                && serverTick - clientTick > MAXIMUM_CLIENT_TICK_LAG;
        if (tooFarAhead || tooFarBehind) {
            return new Result(Decision.IMPOSSIBLE_CLIENT_TICK, lastAcceptedSequence, 0L);
        }
        // A gap implies skipped inputs: last 10 and sequence 14 give delta 4 and 3 lost; an
        // allowed rebase, e.g. 10 to 300, reports none.
        return new Result(Decision.ACCEPT, input.sequence(), rebasing ? 0L : delta - 1L);
    }

    /**
     * A returning aim must follow free-look or an earlier return within 8 ticks and must not
     * move away from the saddle return target.
     */
    public static boolean validReturningAim(
            DragonFlightInput previous,
            DragonFlightInput next,
            long elapsedTicks
    ) {
        return validReturningAim(previous, next, elapsedTicks, false);
    }

    public static boolean validReturningAim(
            DragonFlightInput previous,
            DragonFlightInput next,
            long elapsedTicks,
            boolean saddleFraming
    ) {
        // Both dot products use the same return target, which switches to first-person framing
        // only when saddleFraming is set and the next input is first person; the 1e-6 slack lets
        // an aim that holds still pass despite rounding.
        return previous != null && next != null
                && next.riderIntent().returningGaze()
                && !next.freeLook()
                && !next.riderIntent().deliberateGaze()
                && (previous.freeLook() || previous.riderIntent().returningGaze())
                && elapsedTicks >= 0L
                && elapsedTicks < 8L
                && next.localAimDirection().dot(
                        MountedSaddleView.returnTarget(
                                saddleFraming && next.riderIntent().firstPerson()))
                        + 1.0E-6D
                                >= previous.localAimDirection().dot(
                                        MountedSaddleView.returnTarget(
                                                saddleFraming
                                                        && next.riderIntent().firstPerson()));
    }

    /**
     * Returns false instead of throwing when the raw aim components are non-finite or rejected.
     */
    public static boolean validRawAim(double x, double y, double z, boolean freeLook) {
        // Checked before building the vector, so non-finite components never reach its
        // constructor.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        try {
            return DragonFlightInput.validLocalAim(new FlightVector(x, y, z), freeLook);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
