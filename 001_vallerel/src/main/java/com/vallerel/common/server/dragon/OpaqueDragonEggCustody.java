/*
 * Holds an egg NBT payload whose contents are not interpreted, tagged with a species and a custody
 * UUID. The constructor canonicalises the payload by removing the `id`, `x`, `y`, `z` and
 * `keepPacked` keys, then writes the custody ID into it. The public accessor returns
 * `method_10553` of the stored compound, while `storedPayload` exposes the field itself within the
 * package. The static helpers apply the same canonical form to candidates, so comparisons ignore
 * the removed keys.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.entity.dragon.DragonBreedingRules;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2487;

public record OpaqueDragonEggCustody(
        UUID custodyId,
        DragonBreedingRules.Species species,
        class_2487 payload
) {
    public static final String CUSTODY_ID_TAG = "BdaOpaqueDragonEggCustodyId";
    private static final String SUPPORTED_EGG_ID_TAG = "DragonEggId";

    public OpaqueDragonEggCustody {
        Objects.requireNonNull(custodyId, "custodyId");
        Objects.requireNonNull(species, "species");
        payload = canonicalPayload(Objects.requireNonNull(payload, "payload"));
        // Written after canonicalisation, so the key stripping never removes the custody tag.
        payload.method_25927(CUSTODY_ID_TAG, custodyId);
    }

    @Override
    public class_2487 payload() {
        return payload.method_10553();
    }

    class_2487 storedPayload() {
        return payload;
    }

    public Optional<UUID> embeddedSupportedEggId() {
        return payload.method_25928(SUPPORTED_EGG_ID_TAG)
                ? Optional.of(payload.method_25926(SUPPORTED_EGG_ID_TAG))
                : Optional.empty();
    }

    /**
     * Compares the stored compounds directly, custody tag included.
     */
    public boolean samePayload(OpaqueDragonEggCustody other) {
        return other != null
                && custodyId.equals(other.custodyId)
                && species == other.species
                && payload.equals(other.payload);
    }

    /**
     * Both sides lose the custody tag and the stripped keys, so a candidate that differs only in
     * custody ID or position keys counts as the same content.
     */
    public boolean sameUnknownContent(class_2487 candidate) {
        class_2487 stored = withoutCustodyIdentity(payload);
        class_2487 replacement = withoutCustodyIdentity(canonicalPayload(candidate));
        return stored.equals(replacement);
    }

    public static Optional<UUID> custodyId(class_2487 candidate) {
        class_2487 canonical = canonicalPayload(candidate);
        return canonical.method_25928(CUSTODY_ID_TAG)
                ? Optional.of(canonical.method_25926(CUSTODY_ID_TAG))
                : Optional.empty();
    }

    /**
     * Argument order differs from the record's canonical constructor.
     */
    public static OpaqueDragonEggCustody create(
            class_2487 unknownPayload,
            DragonBreedingRules.Species species,
            UUID preservedCustodyId
    ) {
        return new OpaqueDragonEggCustody(preservedCustodyId, species, unknownPayload);
    }

    public static class_2487 withoutCustodyIdentity(class_2487 candidate) {
        class_2487 copy = canonicalPayload(candidate);
        copy.method_10551(CUSTODY_ID_TAG);
        return copy;
    }

    /**
     * A null source throws `NullPointerException` with the message "payload".
     */
    public static class_2487 canonicalPayload(class_2487 source) {
        class_2487 copy = Objects.requireNonNull(source, "payload").method_10553();
        copy.method_10551("id");
        copy.method_10551("x");
        copy.method_10551("y");
        copy.method_10551("z");
        copy.method_10551("keepPacked");
        return copy;
    }
}
