/*
 * Keeps one planned island identity (dimension, start chunk, center, beach spawn), the layout
 * versions read at its core and beach anchors, and a state derived from them. plan records the
 * identity once and fails the island closed if a later context differs. observe records each
 * anchor's version, and recomputeReadiness turns the pair into PLANNED, PARTIAL, READY or
 * INCOMPATIBLE; markDefeated then moves READY to DEFEATED. INCOMPATIBLE is sticky: plan, observe,
 * markDefeated and failClosed never leave it, and load re-derives the state so a stored state that
 * disagrees with its versions is rejected.
 */
package com.vallerel.common.worldgen.volcano;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Persists the planned island identity and the layout versions observed at the core and beach
 * anchors, and whether the island is ready, defeated or incompatible.
 */
public final class RedDeathIslandGenerationSavedData extends class_18 {
    /**
     * Key under which get looks up this data in the storage reached from server.method_30002().
     */
    static final String FILE_ID = "bda_red_death_island_generation";
    /**
     * Written by method_75; load treats any higher value as data from a newer format and keeps it
     * untouched.
     */
    static final int DATA_VERSION = 1;
    /**
     * Recorded by the service when an anchor has no marker but its blocks match the legacy layout.
     */
    static final int LEGACY_LAYOUT_VERSION = 0;
    /**
     * Every check uses "< 0", so any negative stored version is treated as unobserved, not only
     * -1.
     */
    private static final int UNOBSERVED_VERSION = -1;

    /**
     * The constructor supplies data when nothing is stored yet, and load supplies it from an
     * existing tag.
     */
    private static final class_18.class_8645<RedDeathIslandGenerationSavedData> FACTORY =
            new class_18.class_8645<>(
                    RedDeathIslandGenerationSavedData::new,
                    RedDeathIslandGenerationSavedData::load,
                    class_4284.field_45077);

    private State state = State.PLANNED;
    /**
     * The four identity fields are either all null or all set; plan writes them together and
     * validateLoadedState rejects a mix.
     */
    private class_5321<class_1937> dimension;
    private class_1923 startChunk;
    private class_2338 center;
    private class_2338 beachSpawn;
    private int coreVersion = UNOBSERVED_VERSION;
    private int beachVersion = UNOBSERVED_VERSION;
    private int readyLayoutVersion = UNOBSERVED_VERSION;
    /**
     * Non-null only when load saw a newer DataVersion; every mutator then returns early and
     * method_75 writes this copy back instead of the fields.
     */
    private class_2487 opaqueFutureData;
    /**
     * Not written by method_75, so after each load the incompatibility warning can be claimed once
     * again.
     */
    private boolean incompatibilityWarningClaimed;

    public static RedDeathIslandGenerationSavedData get(MinecraftServer server) {
        return server.method_30002()
                .method_17983()
                .method_17924(FACTORY, FILE_ID);
    }

    public State state() {
        return state;
    }

    public Optional<Integer> readyLayoutVersion() {
        return readyLayoutVersion < 0 ? Optional.empty() : Optional.of(readyLayoutVersion);
    }

    /**
     * Reads coreVersion or beachVersion depending on the probe; a negative value gives empty.
     */
    Optional<Integer> observedVersion(Probe probe) {
        int version = probe == Probe.CORE ? coreVersion : beachVersion;
        return version < 0 ? Optional.empty() : Optional.of(version);
    }

    /**
     * True only while the island is PLANNED or PARTIAL, holds no future data, and this anchor has
     * no version yet; e.g. PARTIAL with core 5 and beach unobserved needs BEACH but not CORE.
     */
    boolean needsObservation(Probe probe) {
        return opaqueFutureData == null
                && state != State.READY
                && state != State.DEFEATED
                && state != State.INCOMPATIBLE
                && observedVersion(probe).isEmpty();
    }

    /**
     * One-shot claim: returns true on the first call after the state becomes INCOMPATIBLE and
     * false afterwards, so the caller logs at most once per loaded instance.
     */
    boolean claimIncompatibilityWarning() {
        if (state != State.INCOMPATIBLE || incompatibilityWarningClaimed) {
            return false;
        }
        incompatibilityWarningClaimed = true;
        return true;
    }

    /**
     * Returns true when the identity is newly recorded or equals the stored one, and false for
     * future data, an incompatible island or a mismatch.
     */
    boolean plan(RedDeathVolcanoBiomeOverlay.IslandContext context) {
        if (opaqueFutureData != null || state == State.INCOMPATIBLE) {
            return false;
        }
        if (dimension == null
                && startChunk == null
                && center == null
                && beachSpawn == null) {
            dimension = context.dimension();
            startChunk = context.startChunk();
            center = context.center().method_10062();
            beachSpawn = context.beachSpawn().method_10062();
            method_80();
            return true;
        }
        // A context that differs from the stored identity in any of its four parts fails the
        // island closed.
        if (!matches(context)) {
            failClosed();
            return false;
        }
        return true;
    }

    /**
     * Returns true when the version is accepted; false when it is ignored (future data or a
     * settled state) or leads to INCOMPATIBLE.
     */
    boolean observe(Probe probe, int layoutVersion) {
        if (opaqueFutureData != null
                || state == State.READY
                || state == State.DEFEATED
                || state == State.INCOMPATIBLE) {
            return false;
        }
        // Only 0 and 5 are accepted; any other version, such as 3, fails closed.
        if (!isSupportedLayoutVersion(layoutVersion)) {
            failClosed();
            return false;
        }

        int previous = probe == Probe.CORE ? coreVersion : beachVersion;
        // An anchor's version cannot change once seen: core 0 followed by core 5 fails closed.
        if (previous >= 0 && previous != layoutVersion) {
            failClosed();
            return false;
        }
        // Repeating the stored version succeeds without touching state or calling method_80.
        if (previous == layoutVersion) {
            return true;
        }
        if (probe == Probe.CORE) {
            coreVersion = layoutVersion;
        } else {
            beachVersion = layoutVersion;
        }
        recomputeReadiness();
        method_80();
        // recomputeReadiness may itself fail closed when the two anchors disagree, so the state is
        // checked again here.
        return state != State.INCOMPATIBLE;
    }

    void observeIncompatible(Probe probe) {
        // Does nothing for READY or DEFEATED islands, so a finished island is not demoted by a
        // later failed probe.
        if (opaqueFutureData != null || state == State.READY || state == State.DEFEATED) {
            return;
        }
        failClosed();
    }

    /** Moves a ready island to the defeated state; any other state is left unchanged. */
    public void markDefeated() {
        if (opaqueFutureData != null || state == State.DEFEATED) {
            return;
        }
        if (state != State.READY) {
            return;
        }
        state = State.DEFEATED;
        method_80();
    }

    /**
     * Requires READY and an exact match of all four identity parts.
     */
    public boolean permitsEncounter(RedDeathVolcanoBiomeOverlay.IslandContext context) {
        return state == State.READY && matches(context);
    }

    public boolean permitsLandfall(
            class_5321<class_1937> landfallDimension,
            class_1923 landfallStartChunk) {
        // Compares only dimension and start chunk, and also accepts a DEFEATED island.
        return (state == State.READY || state == State.DEFEATED)
                && landfallDimension.equals(dimension)
                && landfallStartChunk.equals(startChunk);
    }

    /**
     * Example: core -1, beach -1 gives PLANNED; core 5, beach -1 gives PARTIAL; core 5, beach 5
     * gives READY with readyLayoutVersion 5; core 5, beach 0 fails closed.
     */
    private void recomputeReadiness() {
        if (coreVersion < 0 && beachVersion < 0) {
            state = State.PLANNED;
            return;
        }
        if (coreVersion < 0 || beachVersion < 0) {
            state = State.PARTIAL;
            return;
        }
        if (coreVersion != beachVersion) {
            failClosed();
            return;
        }
        readyLayoutVersion = coreVersion;
        state = State.READY;
    }

    private boolean matches(RedDeathVolcanoBiomeOverlay.IslandContext context) {
        return context.dimension().equals(dimension)
                && context.startChunk().equals(startChunk)
                && context.center().equals(center)
                && context.beachSpawn().equals(beachSpawn);
    }

    /**
     * Idempotent; clearing readyLayoutVersion makes readyLayoutVersion() empty for any
     * incompatible island.
     */
    private void failClosed() {
        if (state == State.INCOMPATIBLE) {
            return;
        }
        state = State.INCOMPATIBLE;
        readyLayoutVersion = UNOBSERVED_VERSION;
        method_80();
    }

    private static boolean isSupportedLayoutVersion(int layoutVersion) {
        return layoutVersion == LEGACY_LAYOUT_VERSION
                || layoutVersion == 5;
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        if (opaqueFutureData != null) {
            // Future data is merged back as a copy, so a newer format round-trips unchanged
            // through this version.
            tag.method_10543(opaqueFutureData.method_10553());
            return tag;
        }

        // Null identity parts and negative versions are left out, so load keeps their defaults
        // when reading them back.
        tag.method_10569("DataVersion", DATA_VERSION);
        tag.method_10582("State", state.name());
        if (dimension != null) {
            tag.method_10582("Dimension", dimension.method_29177().toString());
        }
        if (startChunk != null) {
            tag.method_10544("StartChunk", startChunk.method_8324());
        }
        if (center != null) {
            tag.method_10544("Center", center.method_10063());
        }
        if (beachSpawn != null) {
            tag.method_10544("BeachSpawn", beachSpawn.method_10063());
        }
        if (coreVersion >= 0) {
            tag.method_10569("CoreVersion", coreVersion);
        }
        if (beachVersion >= 0) {
            tag.method_10569("BeachVersion", beachVersion);
        }
        if (readyLayoutVersion >= 0) {
            tag.method_10569("LayoutVersion", readyLayoutVersion);
        }
        return tag;
    }

    static RedDeathIslandGenerationSavedData load(
            class_2487 tag,
            class_7225.class_7874 registries) {
        RedDeathIslandGenerationSavedData data = new RedDeathIslandGenerationSavedData();
        // A tag without DataVersion is read as 0, which is not above DATA_VERSION, so it is parsed
        // normally.
        int dataVersion = tag.method_10573("DataVersion", 3)
                ? tag.method_10550("DataVersion")
                : 0;
        if (dataVersion > DATA_VERSION) {
            // The rest of the tag is not parsed; state is forced to INCOMPATIBLE and the whole tag
            // is kept for saving.
            data.state = State.INCOMPATIBLE;
            data.opaqueFutureData = tag.method_10553();
            return data;
        }

        // State.parse maps a blank name to PLANNED and an unknown name to INCOMPATIBLE, which
        // validateLoadedState keeps.
        data.state = State.parse(tag.method_10558("State"));
        class_2960 dimensionId = class_2960.method_12829(tag.method_10558("Dimension"));
        // If class_2960.method_12829 gives null, dimension stays null, and the identity
        // completeness check below decides what that means.
        if (dimensionId != null) {
            data.dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
        }
        if (tag.method_10573("StartChunk", 4)) {
            data.startChunk = new class_1923(tag.method_10537("StartChunk"));
        }
        if (tag.method_10573("Center", 4)) {
            data.center = class_2338.method_10092(tag.method_10537("Center"));
        }
        if (tag.method_10573("BeachSpawn", 4)) {
            data.beachSpawn = class_2338.method_10092(tag.method_10537("BeachSpawn"));
        }
        if (tag.method_10573("CoreVersion", 3)) {
            data.coreVersion = tag.method_10550("CoreVersion");
        }
        if (tag.method_10573("BeachVersion", 3)) {
            data.beachVersion = tag.method_10550("BeachVersion");
        }
        if (tag.method_10573("LayoutVersion", 3)) {
            data.readyLayoutVersion = tag.method_10550("LayoutVersion");
        }
        // The stored state is only a claim; validateLoadedState checks it against the loaded
        // identity and versions.
        data.validateLoadedState();
        return data;
    }

    /**
     * Checks the loaded identity and versions for consistency and recomputes the state from the
     * observed versions; any mismatch with the stored state marks the island incompatible.
     */
    private void validateLoadedState() {
        // Saved before recomputeReadiness can overwrite the field, so the stored ready version can
        // be compared afterwards.
        int storedReadyLayoutVersion = readyLayoutVersion;
        boolean noIdentity = dimension == null
                && startChunk == null
                && center == null
                && beachSpawn == null;
        boolean completeIdentity = dimension != null
                && startChunk != null
                && center != null
                && beachSpawn != null;
        // A partly stored identity cannot be matched against any context, so it is rejected.
        if (!noIdentity && !completeIdentity) {
            state = State.INCOMPATIBLE;
            return;
        }
        if ((coreVersion >= 0 && !isSupportedLayoutVersion(coreVersion))
                || (beachVersion >= 0 && !isSupportedLayoutVersion(beachVersion))) {
            state = State.INCOMPATIBLE;
            return;
        }
        // Versions without an identity mean anchors were observed for an unknown island.
        if (!completeIdentity && (coreVersion >= 0 || beachVersion >= 0)) {
            state = State.INCOMPATIBLE;
            return;
        }

        State storedState = state;
        recomputeReadiness();
        State computedState = state;
        // The stored state must equal the recomputed one, except that DEFEATED needs READY; e.g.
        // stored READY with core 5, beach 5 and LayoutVersion 0 becomes INCOMPATIBLE, as does
        // stored PARTIAL with both anchors 5.
        if (storedState == State.INCOMPATIBLE
                || (storedState == State.DEFEATED && computedState != State.READY)
                || (storedState == State.READY && computedState != State.READY)
                || (storedState == State.PARTIAL && computedState != State.PARTIAL)
                || (storedState == State.PLANNED && computedState != State.PLANNED)
                || (computedState == State.READY
                        && storedReadyLayoutVersion >= 0
                        && storedReadyLayoutVersion != coreVersion)) {
            state = State.INCOMPATIBLE;
            readyLayoutVersion = UNOBSERVED_VERSION;
            return;
        }
        // recomputeReadiness never yields DEFEATED, so a DEFEATED state that passed the checks
        // above is restored here.
        if (storedState == State.DEFEATED) {
            state = State.DEFEATED;
        }
    }

    /**
     * Selects which anchor's version field observe, observedVersion and needsObservation read or
     * write.
     */
    enum Probe {
        CORE,
        BEACH
    }

    public enum State {
        PLANNED,
        PARTIAL,
        INCOMPATIBLE,
        READY,
        DEFEATED;

        /**
         * Case-insensitive; null or blank input counts as a fresh PLANNED island.
         */
        private static State parse(String name) {
            if (name == null || name.isBlank()) {
                return PLANNED;
            }
            try {
                return State.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return INCOMPATIBLE;
            }
        }
    }
}
