package com.vallerel.common.server.boss;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Overworld-owned singleton save record for the Red Death encounter.
 */
public final class RedDeathEncounterSavedData extends class_18 {
    static final String FILE_ID = "bda_red_death_encounter";

    private static final class_18.class_8645<RedDeathEncounterSavedData> FACTORY = new class_18.class_8645<>(
        RedDeathEncounterSavedData::new,
        RedDeathEncounterSavedData::load,
        class_4284.field_45077
    );

    private State state = State.UNSPAWNED;
    private UUID bossId;
    private class_5321<class_1937> dimension;
    private class_2338 arenaCenter;
    private class_2338 beachSpawn;
    private class_1923 bossChunk;
    private final Set<UUID> pendingCreditRecipients = new HashSet<>();
    private final Map<UUID, Long> creditGroundedSinceGameTimes = new HashMap<>();

    /** Retrieves or creates the one world-scoped encounter record. */
    public static RedDeathEncounterSavedData get(MinecraftServer server) {
        // The record is always stored in the overworld's data storage, whichever dimension the
        // boss is in.
        return server.method_30002().method_17983().method_17924(FACTORY, FILE_ID);
    }

    /** Returns the reservation lifecycle state. */
    public State state() {
        return state;
    }

    /** Returns the reserved or defeated boss identity, when one has been committed. */
    public Optional<UUID> bossId() {
        return Optional.ofNullable(bossId);
    }

    /** Returns the committed boss dimension, when one has been committed. */
    public Optional<class_5321<class_1937>> dimension() {
        return Optional.ofNullable(dimension);
    }

    /** Returns the remembered arena center, when one has been committed. */
    public Optional<class_2338> arenaCenter() {
        return Optional.ofNullable(arenaCenter);
    }

    /** Returns the remembered beach respawn anchor, when one has been committed. */
    public Optional<class_2338> beachSpawn() {
        return Optional.ofNullable(beachSpawn);
    }

    /** Returns the remembered boss chunk, falling back to the beach spawn's chunk. */
    public Optional<class_1923> bossChunk() {
        // The beach-spawn fallback covers records that never stored a chunk.
        if (bossChunk != null) {
            return Optional.of(bossChunk);
        }
        return beachSpawn == null ? Optional.empty() : Optional.of(new class_1923(beachSpawn));
    }

    /**
     * Deterministically derives a replacement identity for a live boss recorded without
     * a boss chunk.
     *
     * <p>If the derived value equals the legacy identity, the top bit of its most
     * significant half is flipped instead.</p>
     */
    static UUID legacyRecoveryBossId(UUID legacyBossId) {
        if (legacyBossId == null) {
            throw new IllegalArgumentException("A legacy boss identity is required");
        }
        // Deriving the replacement from the legacy identity means repeated loads of the same
        // record produce the same new identity. An entity still carrying the old identity
        // therefore fails accepts and cannot be mistaken for the recovered boss.
        final UUID replacement = UUID.nameUUIDFromBytes(
            ("bda:red_death:legacy-recovery-v1:" + legacyBossId)
                .getBytes(StandardCharsets.UTF_8)
        );
        if (!replacement.equals(legacyBossId)) {
            return replacement;
        }
        // Only reached in the degenerate case where the name-based hash reproduces its own input.
        // XOR with Long.MIN_VALUE flips just the sign bit of the high half, so the result always
        // differs from the legacy identity and stays deterministic.
        return new UUID(legacyBossId.getMostSignificantBits() ^ Long.MIN_VALUE, legacyBossId.getLeastSignificantBits());
    }

    /** Commits a boss identity and its site; only possible while unspawned. */
    boolean reserve(UUID nextBossId, class_5321<class_1937> nextDimension, class_2338 nextArenaCenter, class_2338 nextBeachSpawn) {
        if (state != State.UNSPAWNED) {
            return false;
        }
        state = State.RESERVED;
        bossId = nextBossId;
        dimension = nextDimension;
        // Immutable copies are stored so that later changes to the caller's mutable positions
        // cannot alter the saved site.
        arenaCenter = nextArenaCenter.method_10062();
        beachSpawn = nextBeachSpawn.method_10062();
        // The initial boss chunk is the beach spawn's chunk, the same fallback that bossChunk()
        // and load use.
        bossChunk = new class_1923(nextBeachSpawn);
        method_80();
        return true;
    }

    /** Updates the beach spawn of an active reservation at the same arena. */
    boolean refreshRestingSite(
        class_5321<class_1937> nextDimension,
        class_2338 expectedArenaCenter,
        class_2338 nextBeachSpawn
    ) {
        if ((state != State.RESERVED && state != State.ALIVE)
            || !nextDimension.equals(dimension)
            || !expectedArenaCenter.equals(arenaCenter)) {
            return false;
        }
        // An unchanged spawn still counts as success but skips the dirty mark.
        if (nextBeachSpawn.equals(beachSpawn)) {
            return true;
        }
        beachSpawn = nextBeachSpawn.method_10062();
        // Once the boss is ALIVE, its chunk is tracked through recordBossChunk, so moving the
        // beach spawn no longer re-derives it.
        if (state == State.RESERVED) {
            bossChunk = new class_1923(nextBeachSpawn);
        }
        method_80();
        return true;
    }

    /** Records that the reserved boss is now alive. */
    boolean markAlive(UUID expectedBossId) {
        // The identity check keeps a stale or foreign entity from promoting the reservation.
        if (state != State.RESERVED || bossId == null || !bossId.equals(expectedBossId)) {
            return false;
        }
        state = State.ALIVE;
        method_80();
        return true;
    }

    /** Updates the boss chunk only for the currently committed boss. */
    boolean recordBossChunk(UUID expectedBossId, class_1923 nextChunk) {
        if ((state != State.RESERVED && state != State.ALIVE)
            || bossId == null
            || !bossId.equals(expectedBossId)
            || nextChunk == null) {
            return false;
        }
        if (nextChunk.equals(bossChunk)) {
            return true;
        }
        bossChunk = nextChunk;
        method_80();
        return true;
    }

    /** Records the victory together with the recipients still owed credits. */
    boolean markDefeated(UUID expectedBossId, Set<UUID> creditRecipients) {
        if ((state != State.RESERVED && state != State.ALIVE)
            || bossId == null
            || !bossId.equals(expectedBossId)) {
            return false;
        }
        state = State.DEFEATED;
        // Replacing rather than merging the roster, and dropping all timers, means each victory
        // starts grounding from scratch.
        pendingCreditRecipients.clear();
        pendingCreditRecipients.addAll(creditRecipients);
        creditGroundedSinceGameTimes.clear();
        method_80();
        return true;
    }

    /** Returns whether a recorded victory still owes one or more credit receipts. */
    boolean hasPendingCredits() {
        return state == State.DEFEATED && !pendingCreditRecipients.isEmpty();
    }

    /** Starts one recipient's grounding timer if needed and reports whether the delay has elapsed. */
    boolean creditsReadyAfterGrounded(UUID recipientId, long nowGameTime, int requiredTicks) {
        if (!pendingCreditRecipients.contains(recipientId)) {
            return false;
        }
        // The timer starts at the first call and is not reset by later calls, so the delay counts
        // from first grounding. The record is marked dirty only when a new baseline is created.
        // For example, first seen at 1000 with requiredTicks 40, this returns true from 1040 on.
        final long groundedSince = creditGroundedSinceGameTimes.computeIfAbsent(
            recipientId,
            ignored -> {
                method_80();
                return nowGameTime;
            }
        );
        // A negative requiredTicks is treated as zero, which makes the first call already ready.
        return nowGameTime - groundedSince >= Math.max(0, requiredTicks);
    }

    /** Clears one recipient's grounding baseline without altering other owed credits. */
    void clearCreditsGrounding(UUID recipientId) {
        if (creditGroundedSinceGameTimes.remove(recipientId) != null) {
            method_80();
        }
    }

    /** Returns an immutable snapshot of the owed recipients. */
    Set<UUID> pendingCreditRecipients() {
        return Set.copyOf(pendingCreditRecipients);
    }

    /** Drops only delivered recipients from the owed roster. */
    void markCreditsDelivered(Set<UUID> deliveredRecipients) {
        // removeAll returns false when none of the recipients were owed, and then nothing is
        // marked dirty. Timers are removed only after a real change.
        if (!pendingCreditRecipients.removeAll(deliveredRecipients)) {
            return;
        }
        for (final UUID recipientId : deliveredRecipients) {
            creditGroundedSinceGameTimes.remove(recipientId);
        }
        method_80();
    }

    /** Checks that the given boss identity and dimension match the active reservation. */
    boolean accepts(UUID entityBossId, class_5321<class_1937> entityDimension) {
        // This throws if entityBossId or entityDimension is null; a null stored bossId simply
        // fails to match.
        return (state == State.RESERVED || state == State.ALIVE)
            && entityBossId.equals(bossId)
            && entityDimension.equals(dimension);
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        tag.method_10582("State", state.name());
        if (bossId != null) {
            tag.method_25927("BossId", bossId);
        }
        if (dimension != null) {
            tag.method_10582("Dimension", dimension.method_29177().toString());
        }
        if (arenaCenter != null) {
            tag.method_10544("ArenaCenter", arenaCenter.method_10063());
        }
        if (beachSpawn != null) {
            tag.method_10544("BeachSpawn", beachSpawn.method_10063());
        }
        if (bossChunk != null) {
            tag.method_10544("BossChunk", bossChunk.method_8324());
        }
        // An empty roster writes no list, which load reads back as no pending credits.
        if (!pendingCreditRecipients.isEmpty()) {
            final class_2499 recipients = new class_2499();
            for (final UUID recipientId : pendingCreditRecipients) {
                final class_2487 recipientTag = new class_2487();
                recipientTag.method_25927("Id", recipientId);
                final Long groundedSince = creditGroundedSinceGameTimes.get(recipientId);
                if (groundedSince != null) {
                    recipientTag.method_10544("GroundedSinceGameTime", groundedSince);
                }
                recipients.add(recipientTag);
            }
            tag.method_10566("CreditsRecipients", recipients);
        }
        return tag;
    }

    /** Restores the record; incomplete reservations are closed as defeated. */
    static RedDeathEncounterSavedData load(class_2487 tag, class_7225.class_7874 registries) {
        final RedDeathEncounterSavedData data = new RedDeathEncounterSavedData();
        // 4 = long tag type
        final boolean hasExplicitBossChunk = tag.method_10573("BossChunk", 4);
        data.state = State.parse(tag.method_10558("State"));
        if (tag.method_25928("BossId")) {
            data.bossId = tag.method_25926("BossId");
        }
        final class_2960 dimensionId = class_2960.method_12829(tag.method_10558("Dimension"));
        if (dimensionId != null) {
            data.dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
        }
        if (tag.method_10545("ArenaCenter")) {
            data.arenaCenter = class_2338.method_10092(tag.method_10537("ArenaCenter"));
        }
        if (tag.method_10545("BeachSpawn")) {
            data.beachSpawn = class_2338.method_10092(tag.method_10537("BeachSpawn"));
        }
        if (hasExplicitBossChunk) {
            data.bossChunk = new class_1923(tag.method_10537("BossChunk"));
        } else if (data.beachSpawn != null) {
            data.bossChunk = new class_1923(data.beachSpawn);
        }
        // 9 = list tag type, 10 = compound tag type
        if (data.state == State.DEFEATED && tag.method_10573("CreditsRecipients", 9)) {
            final class_2499 recipients = tag.method_10554("CreditsRecipients", 10);
            for (int index = 0; index < recipients.size(); index++) {
                final class_2487 recipientTag = recipients.method_10602(index);
                if (!recipientTag.method_25928("Id")) {
                    continue;
                }
                final UUID recipientId = recipientTag.method_25926("Id");
                data.pendingCreditRecipients.add(recipientId);
                if (recipientTag.method_10573("GroundedSinceGameTime", 4)) {
                    data.creditGroundedSinceGameTimes.put(
                        recipientId,
                        recipientTag.method_10537("GroundedSinceGameTime")
                    );
                }
            }
        }
        // This runs after the optional fields are read, so any non-UNSPAWNED state missing one of
        // the four site fields ends as DEFEATED. Because pending credits were only read when the
        // stored state was DEFEATED, an incomplete record closed here owes no credits.
        if (data.state != State.UNSPAWNED
                && (data.bossId == null
                    || data.dimension == null
                    || data.arenaCenter == null
                    || data.beachSpawn == null)) {
            // An incomplete reservation is closed rather than left active.
            data.state = State.DEFEATED;
        } else if (data.state == State.ALIVE && !hasExplicitBossChunk) {
            // Living records saved without a boss chunk get a new boss identity and
            // return to the reserved state.
            data.bossId = legacyRecoveryBossId(data.bossId);
            data.state = State.RESERVED;
            data.bossChunk = new class_1923(data.beachSpawn);
            data.method_80();
        }
        return data;
    }

    /** Lifecycle of the Red Death encounter. */
    public enum State {
        UNSPAWNED,
        RESERVED,
        ALIVE,
        DEFEATED;

        private static State parse(String stored) {
            if (stored == null || stored.isBlank()) {
                // An absent "State" key reads as blank and is treated as a fresh, never-spawned
                // record.
                return UNSPAWNED;
            }
            try {
                return State.valueOf(stored.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // An unknown stored state fails closed to DEFEATED rather than reopening the
                // encounter.
                return DEFEATED;
            }
        }
    }
}
