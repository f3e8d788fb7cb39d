/*
 * Holds a dragon egg's identity, lineage and incubation progress as an immutable record and
 * converts it to and from a compound tag. Factories and with-methods all go through the compact
 * constructor, so its null checks and tick normalization apply to every copy. save writes a schema
 * version and each field, leaving out null UUIDs. load reverses this, keeps the caller's fallbacks
 * for missing keys, and zeroes incubation when any present value is unreadable.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

public record DragonEggData(DragonBreedingRules.Species species, UUID eggId, @Nullable UUID owner,
        @Nullable UUID firstParent, @Nullable UUID secondParent, long appearanceSeed, int incubationTicks) {

    /**
     * save writes this value and supportsPayload compares against it, so load ignores the whole of
     * a tag carrying any other value.
     */
    static final int SCHEMA_VERSION = 1;

    private static final String SCHEMA_TAG = "DragonEggSchemaVersion";
    private static final String SPECIES_TAG = "DragonEggSpecies";
    private static final String EGG_ID_TAG = "DragonEggId";
    private static final String OWNER_TAG = "DragonEggOwner";
    private static final String FIRST_PARENT_TAG = "DragonEggFirstParent";
    private static final String SECOND_PARENT_TAG = "DragonEggSecondParent";
    private static final String APPEARANCE_SEED_TAG = "DragonEggAppearanceSeed";
    private static final String INCUBATION_TICKS_TAG = "DragonEggIncubationTicks";

    /**
     * Species and eggId must never be null, while owner and both parents may be. Ticks are
     * normalized here so that with-methods and load all pass through the same rule.
     */
    public DragonEggData {
        Objects.requireNonNull(species, "species");
        Objects.requireNonNull(eggId, "eggId");
        incubationTicks = DragonIncubationRules.normalizeTicks(incubationTicks);
    }

    /**
     * A bred egg gets a fresh random id and starts at zero ticks. Unlike the canonical
     * constructor, this factory requires the owner and both parents.
     */
    public static DragonEggData bred(DragonBreedingRules.Species species, UUID owner, UUID firstParent,
            UUID secondParent, long appearanceSeed) {
        return new DragonEggData(species, UUID.randomUUID(), Objects.requireNonNull(owner, "owner"),
                Objects.requireNonNull(firstParent, "firstParent"),
                Objects.requireNonNull(secondParent, "secondParent"), appearanceSeed, 0);
    }

    public static DragonEggData unowned(DragonBreedingRules.Species species, long appearanceSeed) {
        return new DragonEggData(species, UUID.randomUUID(), null, null, null, appearanceSeed, 0);
    }

    public DragonEggData withOwner(UUID newOwner) {
        return new DragonEggData(this.species, this.eggId, Objects.requireNonNull(newOwner, "owner"),
                this.firstParent, this.secondParent, this.appearanceSeed, this.incubationTicks);
    }

    public DragonEggData withIncubationTicks(int newIncubationTicks) {
        return new DragonEggData(this.species, this.eggId, this.owner, this.firstParent, this.secondParent,
                this.appearanceSeed, newIncubationTicks);
    }

    public DragonEggData withSpecies(DragonBreedingRules.Species newSpecies) {
        return new DragonEggData(newSpecies, this.eggId, this.owner, this.firstParent, this.secondParent,
                this.appearanceSeed, this.incubationTicks);
    }

    /**
     * Null UUID fields are left out rather than written, and load reads a missing key back as
     * null.
     */
    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10569(SCHEMA_TAG, SCHEMA_VERSION);
        tag.method_10582(SPECIES_TAG, this.species.serializedName());
        tag.method_25927(EGG_ID_TAG, this.eggId);
        if (this.owner != null) {
            tag.method_25927(OWNER_TAG, this.owner);
        }
        if (this.firstParent != null) {
            tag.method_25927(FIRST_PARENT_TAG, this.firstParent);
        }
        if (this.secondParent != null) {
            tag.method_25927(SECOND_PARENT_TAG, this.secondParent);
        }
        tag.method_10544(APPEARANCE_SEED_TAG, this.appearanceSeed);
        tag.method_10569(INCUBATION_TICKS_TAG, this.incubationTicks);
        return tag;
    }

    public static DragonEggData load(class_2487 tag, DragonBreedingRules.Species fallbackSpecies, UUID fallbackEggId,
            long fallbackAppearanceSeed) {
        Objects.requireNonNull(tag, "tag");
        DragonBreedingRules.Species safeFallbackSpecies = Objects.requireNonNull(fallbackSpecies, "fallbackSpecies");
        UUID safeFallbackEggId = Objects.requireNonNull(fallbackEggId, "fallbackEggId");

        // A foreign schema drops the whole payload, so the egg keeps only the fallbacks and has no
        // owner, lineage or progress.
        if (!supportsPayload(tag)) {
            return new DragonEggData(safeFallbackSpecies, safeFallbackEggId, null, null, null, fallbackAppearanceSeed,
                    0);
        }

        // A missing key is not malformed and simply keeps its fallback. malformed marks a key that
        // is present but has the wrong type or a value that cannot be parsed.
        boolean malformed = false;
        DragonBreedingRules.Species species = safeFallbackSpecies;
        if (tag.method_10545(SPECIES_TAG)) {
            if (!tag.method_10573(SPECIES_TAG, 8)) {
                malformed = true;
            } else {
                Optional<DragonBreedingRules.Species> parsedSpecies =
                        DragonBreedingRules.Species.parseStrict(tag.method_10558(SPECIES_TAG));
                if (parsedSpecies.isPresent()) {
                    species = parsedSpecies.get();
                } else {
                    malformed = true;
                }
            }
        }

        UUID eggId = safeFallbackEggId;
        if (tag.method_10545(EGG_ID_TAG)) {
            if (tag.method_25928(EGG_ID_TAG)) {
                eggId = tag.method_25926(EGG_ID_TAG);
            } else {
                malformed = true;
            }
        }

        // readOptionalUuid yields null for both a missing key and a mistyped one, so the malformed
        // flags are computed separately to tell the two apart.
        UUID owner = readOptionalUuid(tag, OWNER_TAG);
        UUID firstParent = readOptionalUuid(tag, FIRST_PARENT_TAG);
        UUID secondParent = readOptionalUuid(tag, SECOND_PARENT_TAG);
        malformed |= malformedOptionalUuid(tag, OWNER_TAG);
        malformed |= malformedOptionalUuid(tag, FIRST_PARENT_TAG);
        malformed |= malformedOptionalUuid(tag, SECOND_PARENT_TAG);
        // Lineage is all or nothing. If firstParent is set and secondParent is absent, both become
        // null and the tag is marked malformed.
        if ((firstParent == null) != (secondParent == null)) {
            firstParent = null;
            secondParent = null;
            malformed = true;
        }

        long appearanceSeed = fallbackAppearanceSeed;
        if (tag.method_10545(APPEARANCE_SEED_TAG)) {
            if (tag.method_10573(APPEARANCE_SEED_TAG, 4)) {
                appearanceSeed = tag.method_10537(APPEARANCE_SEED_TAG);
            } else {
                malformed = true;
            }
        }

        int incubationTicks = 0;
        if (tag.method_10545(INCUBATION_TICKS_TAG)) {
            if (tag.method_10573(INCUBATION_TICKS_TAG, 3)) {
                int decodedTicks = tag.method_10550(INCUBATION_TICKS_TAG);
                // Values outside 0 to 72000 inclusive are refused rather than clamped. For
                // example, 72001 leaves incubationTicks at 0 and sets malformed.
                if (decodedTicks >= 0 && decodedTicks <= 72000) {
                    incubationTicks = decodedTicks;
                } else {
                    malformed = true;
                }
            } else {
                malformed = true;
            }
        }
        // Any malformed field resets progress, even when the ticks key itself decoded fine, while
        // the other parsed fields are kept. A tag with species "xyz" and 500 ticks loads as the
        // fallback species with 0 ticks.
        if (malformed) {
            incubationTicks = 0;
        }

        return new DragonEggData(species, eggId, owner, firstParent, secondParent, appearanceSeed, incubationTicks);
    }

    public static boolean supportsPayload(class_2487 tag) {
        Objects.requireNonNull(tag, "tag");
        // A tag without a schema key is accepted as current. A tag with the key must pass the type
        // check and equal SCHEMA_VERSION.
        return !tag.method_10545(SCHEMA_TAG)
                || (tag.method_10573(SCHEMA_TAG, 3) && tag.method_10550(SCHEMA_TAG) == SCHEMA_VERSION);
    }

    private static @Nullable UUID readOptionalUuid(class_2487 tag, String key) {
        return tag.method_25928(key) ? tag.method_25926(key) : null;
    }

    /**
     * Returns true only when the key exists but does not hold a UUID, so an absent key never
     * counts as malformed.
     */
    private static boolean malformedOptionalUuid(class_2487 tag, String key) {
        return tag.method_10545(key) && !tag.method_25928(key);
    }
}
