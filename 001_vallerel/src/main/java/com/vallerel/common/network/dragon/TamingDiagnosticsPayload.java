/*
 * Sends one dragon's taming state from server to client for display, or clears it with an inactive
 * payload. The canonical constructor validates active payloads and overwrites every display field
 * of inactive ones with fixed defaults, so any inactive payload matches what clear produces for
 * the same IDs. The wire form always starts with the active flag, the dragon UUID and the entity
 * ID; the remaining fields follow only when active. The two gate records each pack their booleans
 * into one byte.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Taming state of one dragon for display; an inactive payload clears it. */
public record TamingDiagnosticsPayload(
        boolean active,
        UUID dragonId,
        int entityId,
        String speciesText,
        String dragonDisplayNameText,
        String phaseText,
        float suspicion,
        float trust,
        float distance,
        boolean lineOfSight,
        int feedCooldownTicks,
        int sessionTicksRemaining,
        int bondTicksRemaining,
        FeedGates feedGates,
        BondGates bondGates) implements NetworkPacket<TamingDiagnosticsPayload> {
    /** Maximum encoded length of each diagnostic text. */
    private static final int TEXT_LIMIT = 96;

    /** Timer value meaning that no timer is running. */
    private static final int NO_TIMER = -1;

    /** Bounds of the suspicion and trust meters. */
    private static final float METER_MINIMUM = 0.0F;
    private static final float METER_MAXIMUM = 100.0F;

    public static final class_2960 ID = BDAResource.resource("taming_diagnostics");
    public static final class_8710.class_9154<TamingDiagnosticsPayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, TamingDiagnosticsPayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> writePayload(buffer, payload),
            buffer -> decode(buffer)
    );

    /**
     * dragonId and a non-negative entityId are required even when inactive, because those are the
     * only fields encode still sends then.
     */
    public TamingDiagnosticsPayload {
        Objects.requireNonNull(dragonId, "dragonId");
        if (entityId < 0) {
            throw new IllegalArgumentException("A taming diagnostics entity ID cannot be negative");
        }
        // Any values passed for these fields are discarded rather than validated, so callers may
        // pass placeholders when active is false.
        if (!active) {
            speciesText = "";
            dragonDisplayNameText = "";
            phaseText = "";
            suspicion = 0.0F;
            trust = 0.0F;
            distance = 0.0F;
            lineOfSight = false;
            feedCooldownTicks = 0;
            sessionTicksRemaining = NO_TIMER;
            bondTicksRemaining = NO_TIMER;
            feedGates = FeedGates.CLOSED;
            bondGates = BondGates.CLOSED;
        } else {
            // Texts are trimmed, must not be blank and are bounded. Meters must lie in 0 to 100
            // inclusive, and distance must be finite and at least 0. Only the session and bond
            // timers may be NO_TIMER (-1).
            speciesText = requireText(speciesText, "speciesText");
            dragonDisplayNameText = requireText(dragonDisplayNameText, "dragonDisplayNameText");
            phaseText = requireText(phaseText, "phaseText");
            suspicion = requireMeter(suspicion, "suspicion");
            trust = requireMeter(trust, "trust");
            distance = requireDistance(distance);
            feedCooldownTicks = requireTimer(feedCooldownTicks, false, "feedCooldownTicks");
            sessionTicksRemaining = requireTimer(sessionTicksRemaining, true, "sessionTicksRemaining");
            bondTicksRemaining = requireTimer(bondTicksRemaining, true, "bondTicksRemaining");
            Objects.requireNonNull(feedGates, "feedGates");
            Objects.requireNonNull(bondGates, "bondGates");
        }
    }

    /** Creates an inactive payload with every field cleared. */
    public static TamingDiagnosticsPayload clear(UUID pDragonId, int pEntityId) {
        // Goes through the constructor, whose inactive branch would reset these fields anyway.
        return new TamingDiagnosticsPayload(false, pDragonId, pEntityId, "", "", "", 0.0F, 0.0F, 0.0F,
                false, 0, NO_TIMER, NO_TIMER, FeedGates.CLOSED, BondGates.CLOSED);
    }

    private static TamingDiagnosticsPayload decode(class_9129 pBuffer) {
        boolean active = pBuffer.readBoolean();
        UUID dragonId = pBuffer.method_10790();
        int entityId = pBuffer.method_10816();
        if (!active) {
            return clear(dragonId, entityId);
        }
        // Arguments are evaluated left to right, so the reads happen in the order encode wrote
        // them: three texts, suspicion, trust, distance, line of sight, three timers, then the two
        // gate bytes. Reordering either side breaks the pairing for every later field.
        return new TamingDiagnosticsPayload(true, dragonId, entityId, pBuffer.method_10800(TEXT_LIMIT),
                pBuffer.method_10800(TEXT_LIMIT), pBuffer.method_10800(TEXT_LIMIT), pBuffer.readFloat(),
                pBuffer.readFloat(), pBuffer.readFloat(), pBuffer.readBoolean(), pBuffer.method_10816(),
                pBuffer.method_10816(), pBuffer.method_10816(), FeedGates.decode(pBuffer), BondGates.decode(pBuffer));
    }

    @Override
    public void encode(@NotNull class_9129 pBuffer) {
        pBuffer.method_52964(active);
        pBuffer.method_10797(dragonId);
        pBuffer.method_10804(entityId);
        // An inactive payload ends after the entity ID; decode then returns clear without reading
        // further.
        if (!active) {
            return;
        }

        // TEXT_LIMIT is passed to both the writer here and the reader in decode for each text.
        pBuffer.method_10788(speciesText, TEXT_LIMIT);
        pBuffer.method_10788(dragonDisplayNameText, TEXT_LIMIT);
        pBuffer.method_10788(phaseText, TEXT_LIMIT);
        pBuffer.method_52941(suspicion);
        pBuffer.method_52941(trust);
        pBuffer.method_52941(distance);
        pBuffer.method_52964(lineOfSight);
        pBuffer.method_10804(feedCooldownTicks);
        pBuffer.method_10804(sessionTicksRemaining);
        pBuffer.method_10804(bondTicksRemaining);
        feedGates.encode(pBuffer);
        bondGates.encode(pBuffer);
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }

    /** True when the payload is active and every gate in {@link #feedGates} is open. */
    public boolean canFeed() {
        return active && feedGates.canFeed();
    }

    /** True when the payload is active and every gate in {@link #bondGates} is open. */
    public boolean canBond() {
        return active && bondGates.canBond();
    }

    private static String requireText(String pText, String pName) {
        Objects.requireNonNull(pText, pName);
        // Trimming before the blank check makes whitespace-only text count as blank; the trimmed
        // text is what gets stored after DragonProfileNetworkLimits.boundShortText.
        String text = pText.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(pName + " cannot be blank for active diagnostics");
        }
        return DragonProfileNetworkLimits.boundShortText(text);
    }

    private static float requireMeter(float pValue, String pName) {
        // NaN and infinities fail isFinite, so 100.0 is accepted but NaN and 100.1 are rejected.
        if (!Float.isFinite(pValue) || pValue < METER_MINIMUM || pValue > METER_MAXIMUM) {
            throw new IllegalArgumentException(pName + " must be finite and between 0 and 100");
        }
        return pValue;
    }

    private static float requireDistance(float pDistance) {
        // Distance gets no upper bound, only finiteness and a floor of 0.
        if (!Float.isFinite(pDistance) || pDistance < 0.0F) {
            throw new IllegalArgumentException("distance must be finite and non-negative");
        }
        return pDistance;
    }

    private static int requireTimer(int pTicks, boolean pAllowsNoTimer, String pName) {
        // With pAllowsNoTimer, -1 passes as NO_TIMER but -2 fails; without it, -1 fails with
        // "cannot be lower than 0".
        int minimum = pAllowsNoTimer ? NO_TIMER : 0;
        if (pTicks < minimum) {
            throw new IllegalArgumentException(pName + " cannot be lower than " + minimum);
        }
        return pTicks;
    }

    /**
     * Adapts the instance encode to the CODEC's writer form so both share one byte layout.
     */
    private static void writePayload(class_9129 pBuffer, TamingDiagnosticsPayload pPayload) {
        pPayload.encode(pBuffer);
    }

    /** Conditions that must all hold before feeding; sent as one byte of bit flags. */
    public record FeedGates(
            boolean correctFood,
            boolean withinDistance,
            boolean correctPosture,
            boolean stationary,
            boolean noVisibleWeapon,
            boolean suspicionLowEnough,
            boolean cooldownElapsed) {
        public static final FeedGates CLOSED = new FeedGates(false, false, false, false, false, false, false);

        /**
         * All seven must hold, so CLOSED never allows feeding.
         */
        public boolean canFeed() {
            return correctFood && withinDistance && correctPosture && stationary && noVisibleWeapon
                    && suspicionLowEnough && cooldownElapsed;
        }

        private static FeedGates decode(class_9129 pBuffer) {
            // Each gate owns one bit from 1 to 64 in declaration order; bit 128 is never set by
            // encode and is ignored here.
            int bits = pBuffer.readUnsignedByte();
            return new FeedGates((bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0,
                    (bits & 8) != 0, (bits & 16) != 0, (bits & 32) != 0,
                    (bits & 64) != 0);
        }

        private void encode(class_9129 pBuffer) {
            // Example: only correctFood and stationary true gives 1 | 8 = 9; all seven true gives
            // 127, which fits the one byte written below.
            int bits = (correctFood ? 1 : 0)
                    | (withinDistance ? 2 : 0)
                    | (correctPosture ? 4 : 0)
                    | (stationary ? 8 : 0)
                    | (noVisibleWeapon ? 16 : 0)
                    | (suspicionLowEnough ? 32 : 0)
                    | (cooldownElapsed ? 64 : 0);
            pBuffer.method_52997(bits);
        }
    }

    /** Conditions that must all hold before bonding; sent as one byte of bit flags. */
    public record BondGates(
            boolean trustHighEnough,
            boolean suspicionLowEnough,
            boolean emptyHand,
            boolean bondWindowOpen) {
        public static final BondGates CLOSED = new BondGates(false, false, false, false);

        public boolean canBond() {
            return trustHighEnough && suspicionLowEnough && emptyHand && bondWindowOpen;
        }

        private static BondGates decode(class_9129 pBuffer) {
            // Uses bits 1, 2, 4 and 8, matching encode's order; higher bits are ignored.
            int bits = pBuffer.readUnsignedByte();
            return new BondGates((bits & 1) != 0, (bits & 2) != 0,
                    (bits & 4) != 0, (bits & 8) != 0);
        }

        private void encode(class_9129 pBuffer) {
            // Example: trustHighEnough and emptyHand give 1 | 4 = 5; all four give 15.
            int bits = (trustHighEnough ? 1 : 0)
                    | (suspicionLowEnough ? 2 : 0)
                    | (emptyHand ? 4 : 0)
                    | (bondWindowOpen ? 8 : 0);
            pBuffer.method_52997(bits);
        }
    }
}
