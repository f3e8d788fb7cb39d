/*
 * Reads each species' rig manifest from the classpath on first use and answers queries from it:
 * clip lengths in seconds and ticks, playback rates that fit a clip into a tick budget, clip
 * transitions, and body-local locator offsets. Each Species constant caches its parsed Definition
 * with double-checked locking. A successful load happens once per species, while a failed load
 * leaves the cache empty so the next query retries. load checks schema, durations, transition
 * targets and required locators, and throws IllegalStateException through whichever query
 * triggered it. Locator offsets are computed on request and cached per Definition.
 */
package com.vallerel.common.entity.dragon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Authored-rig metadata loaded from the bundled per-species manifests.
 *
 * <p>This contains no live entity state; each species' manifest is loaded lazily once.</p>
 */
public final class DragonRigAssets {
    public enum Species {
        NIGHT_FURY("nightfury"),
        DEADLY_NADDER("deadly_nadder"),
        GRONCKLE("gronckle");

        private final String key;
        /**
         * This is volatile so a Definition stored under the lock is fully visible to threads
         * taking the unlocked fast path.
         */
        private volatile Definition definition;

        Species(String key) {
            this.key = key;
        }

        public String key() {
            return this.key;
        }

        private Definition definition() {
            // The fast path reads the volatile field once and skips locking after the first
            // successful load.
            var loaded = this.definition;
            if (loaded != null) {
                return loaded;
            }
            synchronized (this) {
                // The check is repeated under the lock so a thread that waited does not parse the
                // manifest a second time.
                if (this.definition == null) {
                    this.definition = DragonRigAssets.load(this.key);
                }
                return this.definition;
            }
        }
    }

    private DragonRigAssets() {
    }

    public static double clipSeconds(Species species, String clip) {
        Double seconds = species.definition().durations().get(clip);
        // An unknown clip name is a caller error and throws IllegalArgumentException, not a null.
        if (seconds == null) {
            throw new IllegalArgumentException("Unknown " + species.key() + " clip: " + clip);
        }
        return seconds;
    }

    /** Converts to 20 TPS server ticks, rounding upward, with a minimum of one tick. */
    public static int clipTicks(Species species, String clip) {
        // For example, 1.23 s is 24.6 ticks, which rounds up to 25; max keeps even a very short
        // clip at one tick or more.
        return Math.max(1, (int) Math.ceil(clipSeconds(species, clip) * 20.0));
    }

    /**
     * Returns the playback speed multiplier that fits an authored clip into a server tick budget.
     */
    public static double playbackSpeed(Species species, String clip, int durationTicks) {
        return playbackSpeed(species, clip, durationTicks, 0);
    }

    /**
     * Computes the clip rate needed to play both the clip and an extra blend period within the
     * action duration.
     */
    public static double playbackSpeed(
            Species species,
            String clip,
            int durationTicks,
            int bridgeTicks
    ) {
        if (durationTicks <= 0) {
            throw new IllegalArgumentException("Action duration must be positive");
        }
        if (bridgeTicks < 0) {
            throw new IllegalArgumentException("Blend duration cannot be negative");
        }
        // This is the ratio of ticks needed to ticks available. A 1.5 s clip (30 ticks) plus 10
        // bridge ticks in a 20-tick action gives speed 2.0.
        return (clipSeconds(species, clip) * 20.0 + bridgeTicks)
                / durationTicks;
    }

    public static String transition(Species species, String from, String to) {
        // Keys have the form "from:to". A pair with no entry yields null.
        return species.definition().transitions().get(from + ":" + to);
    }

    public static boolean hasClip(Species species, String clip) {
        return species.definition().durations().containsKey(clip);
    }

    /**
     * Returns a manifest locator's neutral body-local offset, cached per species.
     */
    public static FlightVector locatorBodyOffset(Species species, String locator) {
        Definition definition = species.definition();
        // The name is checked against the manifest before computing, so unknown locators never
        // reach DragonMouthLocator or enter the cache.
        if (!definition.locators().containsKey(locator)) {
            throw new IllegalArgumentException("Unknown " + species.key() + " locator: " + locator);
        }
        // computeIfAbsent on the ConcurrentHashMap computes each locator once, even under
        // concurrent calls.
        return definition.locatorOffsets().computeIfAbsent(
                locator,
                name -> DragonMouthLocator.neutralLocatorBodyOffset(species.key(), name));
    }

    private static Definition load(String species) {
        String path = "/assets/bda/rig/" + species + ".json";
        try (InputStream input = DragonRigAssets.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("Missing authored rig manifest: " + path);
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // The schema must be 1 and the manifest's species must match the requested key, so a
            // file under the wrong name is refused.
            if (root.get("schema").getAsInt() != 1 || !species.equals(root.get("species").getAsString())) {
                throw new IllegalStateException("Unsupported rig manifest: " + path);
            }

            Map<String, Double> durations = new HashMap<>();
            root.getAsJsonObject("clips").entrySet().forEach(entry -> {
                double seconds = entry.getValue().getAsJsonObject().get("length_seconds").getAsDouble();
                // Each clip length must be finite, greater than zero and at most 120 seconds, and
                // the first bad clip aborts the whole load.
                if (!Double.isFinite(seconds) || seconds <= 0.0 || seconds > 120.0) {
                    throw new IllegalStateException("Invalid authored duration: " + entry.getKey());
                }
                durations.put(entry.getKey(), seconds);
            });

            Map<String, String> transitions = new HashMap<>();
            root.getAsJsonObject("transitions").entrySet().forEach(entry -> {
                String target = entry.getValue().getAsString();
                // Clips are parsed first so each transition target can be checked against them;
                // only the target is checked, not the from:to key.
                if (!durations.containsKey(target)) {
                    throw new IllegalStateException("Missing transition clip: " + target);
                }
                transitions.put(entry.getKey(), target);
            });

            Map<String, Boolean> locators = new HashMap<>();
            // Only locator names are kept, marked true for presence; offsets are computed later by
            // DragonMouthLocator.
            root.getAsJsonObject("locators").keySet().forEach(name -> locators.put(name, true));
            // All four attachments must exist. DragonRiderAttachmentRules reads locator_seat for
            // every species.
            if (!locators.keySet().containsAll(Set.of(
                    "locator_mouth",
                    "locator_seat",
                    "locator_contact_snout",
                    "locator_contact_snout_normal"))) {
                throw new IllegalStateException("Missing required dragon attachment: " + path);
            }
            // The parsed tables are immutable copies, and the offset cache starts empty and
            // mutable.
            return new Definition(
                    Map.copyOf(durations), Map.copyOf(transitions),
                    Map.copyOf(locators), new ConcurrentHashMap<>());
        } catch (IOException exception) {
            // Read failures, including failures when closing the stream, become
            // IllegalStateException.
            throw new IllegalStateException("Cannot read authored dragon rig: " + path, exception);
        }
    }

    private record Definition(
            Map<String, Double> durations,
            Map<String, String> transitions,
            Map<String, Boolean> locators,
            Map<String, FlightVector> locatorOffsets
    ) {
    }
}
