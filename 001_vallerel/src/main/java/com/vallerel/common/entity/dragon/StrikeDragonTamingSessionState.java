/*
 * Holds one in-progress offering between a player and a claimed wild strike dragon, and stores it
 * as a nested tag under ROOT_TAG. The compact constructor is the only gate for both new and loaded
 * sessions: it enforces the phase and consumption rules and clamps the tick counters, so load gets
 * the same checks as in-memory construction. save writes each component and leaves out a null
 * offering id. load reverses this and returns empty instead of throwing when the tag is absent,
 * from another version, malformed, or breaks an invariant.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2487;

/**
 * Complete persisted session owned by one claimed wild strike dragon.
 */
public record StrikeDragonTamingSessionState(UUID playerId, UUID offeringId,
        NightFuryTamingRules.OfferingPhase phase, boolean consumed, class_243 origin,
        float originYaw, float originPitch, int approachTicks, int eatingTicksRemaining) {
    /**
     * load must find exactly CURRENT_VERSION, so raising it makes every session saved under the
     * old number load as empty.
     */
    public static final String ROOT_TAG = "StrikeTamingSession";
    public static final int CURRENT_VERSION = 1;

    private static final String VERSION_TAG = "Version";
    private static final String PLAYER_TAG = "Player";
    private static final String OFFERING_TAG = "Offering";
    private static final String PHASE_TAG = "Phase";
    private static final String CONSUMED_TAG = "Consumed";
    private static final String ORIGIN_X_TAG = "OriginX";
    private static final String ORIGIN_Y_TAG = "OriginY";
    private static final String ORIGIN_Z_TAG = "OriginZ";
    private static final String ORIGIN_YAW_TAG = "OriginYaw";
    private static final String ORIGIN_PITCH_TAG = "OriginPitch";
    private static final String APPROACH_TICKS_TAG = "ApproachTicks";
    private static final String EATING_TICKS_TAG = "EatingTicks";

    public StrikeDragonTamingSessionState {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(origin, "origin");
        // NONE means there is no session, so it is never stored. A saved NONE phase loads as empty
        // because load catches this exception.
        if (phase == NightFuryTamingRules.OfferingPhase.NONE) {
            throw new IllegalArgumentException(
                    "A persisted taming session must have an active phase");
        }
        if (!Double.isFinite(origin.field_1352) || !Double.isFinite(origin.field_1351)
                || !Double.isFinite(origin.field_1350) || !Float.isFinite(originYaw)
                || !Float.isFinite(originPitch)) {
            throw new IllegalArgumentException("Taming session geometry must be finite");
        }
        // In APPROACH the session must still hold the claimed offering's id, with consumed false.
        // In any other phase consumed must be true and the id null, so for example EATING with
        // consumed false throws.
        boolean approaching = phase == NightFuryTamingRules.OfferingPhase.APPROACH;
        if (approaching && (consumed || offeringId == null)) {
            throw new IllegalArgumentException(
                    "An approach must retain one unconsumed claimed offering");
        }
        if (!approaching && (!consumed || offeringId != null)) {
            throw new IllegalArgumentException(
                    "Eating and returning resume only after atomic consumption");
        }
        // Clamps instead of rejecting, so an out-of-range saved count still loads: approachTicks
        // 600 becomes 480 and -3 becomes 0. Eating ticks are kept only in EATING, capped at 88,
        // and set to 0 in every other phase.
        approachTicks = Math.clamp(approachTicks, 0, 480);
        eatingTicksRemaining = phase == NightFuryTamingRules.OfferingPhase.EATING
                ? Math.clamp(eatingTicksRemaining, 0, 88)
                : 0;
    }

    public void save(class_2487 root) {
        Objects.requireNonNull(root, "root");
        class_2487 tag = new class_2487();
        tag.method_10569(VERSION_TAG, CURRENT_VERSION);
        tag.method_25927(PLAYER_TAG, playerId);
        // Left out when null. load reads a missing offering entry as null, which keeps the round
        // trip consistent with the constructor's phase rules.
        if (offeringId != null) {
            tag.method_25927(OFFERING_TAG, offeringId);
        }
        // The phase is stored by enum name, so renaming a constant makes older tags fail valueOf
        // and load as empty.
        tag.method_10582(PHASE_TAG, phase.name());
        tag.method_10556(CONSUMED_TAG, consumed);
        tag.method_10549(ORIGIN_X_TAG, origin.field_1352);
        tag.method_10549(ORIGIN_Y_TAG, origin.field_1351);
        tag.method_10549(ORIGIN_Z_TAG, origin.field_1350);
        tag.method_10548(ORIGIN_YAW_TAG, originYaw);
        tag.method_10548(ORIGIN_PITCH_TAG, originPitch);
        tag.method_10569(APPROACH_TICKS_TAG, approachTicks);
        tag.method_10569(EATING_TICKS_TAG, eatingTicksRemaining);
        root.method_10566(ROOT_TAG, tag);
    }

    public static Optional<StrikeDragonTamingSessionState> load(class_2487 root) {
        // NBT type ids: 10 compound, 8 string, 6 double, 5 float
        if (root == null || !root.method_10573(ROOT_TAG, 10)) {
            return Optional.empty();
        }
        class_2487 tag = root.method_10562(ROOT_TAG);
        // Only the version, player, phase and origin entries are checked here. The consumed flag,
        // the offering and the two tick counters are read without this test.
        if (tag.method_10550(VERSION_TAG) != CURRENT_VERSION || !tag.method_25928(PLAYER_TAG)
                || !tag.method_10573(PHASE_TAG, 8)
                || !tag.method_10573(ORIGIN_X_TAG, 6)
                || !tag.method_10573(ORIGIN_Y_TAG, 6)
                || !tag.method_10573(ORIGIN_Z_TAG, 6)
                || !tag.method_10573(ORIGIN_YAW_TAG, 5)
                || !tag.method_10573(ORIGIN_PITCH_TAG, 5)) {
            return Optional.empty();
        }
        // Catches the IllegalArgumentException that valueOf throws for an unknown phase name, and
        // the ones the constructor throws for invariant violations, and turns both into empty.
        try {
            NightFuryTamingRules.OfferingPhase phase =
                    NightFuryTamingRules.OfferingPhase.valueOf(tag.method_10558(PHASE_TAG));
            return Optional.of(new StrikeDragonTamingSessionState(tag.method_25926(PLAYER_TAG),
                    tag.method_25928(OFFERING_TAG) ? tag.method_25926(OFFERING_TAG) : null, phase,
                    tag.method_10577(CONSUMED_TAG),
                    new class_243(tag.method_10574(ORIGIN_X_TAG), tag.method_10574(ORIGIN_Y_TAG),
                            tag.method_10574(ORIGIN_Z_TAG)), tag.method_10583(ORIGIN_YAW_TAG),
                    tag.method_10583(ORIGIN_PITCH_TAG), tag.method_10550(APPROACH_TICKS_TAG),
                    tag.method_10550(EATING_TICKS_TAG)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
