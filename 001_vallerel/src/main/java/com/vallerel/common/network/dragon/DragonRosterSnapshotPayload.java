/*
 * Sends a list of short dragon summaries, each with identity, runtime entity id, names, life
 * stage, appearance hash, saddle and load flags, and an optional location. The outer constructor
 * caps the list size and rejects null entries, while Entry's canonical constructor enforces the
 * per-dragon rules; its two shorter constructors delegate to it. Decode checks the wire version
 * and size, reads each entry in the exact order encode writes it, and builds the result through
 * both constructors, so a received roster passes the same checks as a local one.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Compact dragon roster snapshot. */
public record DragonRosterSnapshotPayload(
        List<Entry> entries) implements NetworkPacket<DragonRosterSnapshotPayload> {
    /**
     * Written first and checked before anything else is read, so any layout change must change
     * this value as well.
     */
    public static final int WIRE_VERSION = 4;
    public static final class_2960 ID = BDAResource.resource("dragon_roster_snapshot_v3");
    public static final class_8710.class_9154<DragonRosterSnapshotPayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, DragonRosterSnapshotPayload> CODEC =
            class_9139.method_56437((b, p) -> p.encode(b), DragonRosterSnapshotPayload::decode);

    public DragonRosterSnapshotPayload {
        // The size cap is enforced here for local rosters and checked again in decode before any
        // entries are read.
        Objects.requireNonNull(entries, "entries");
        if (entries.size() > DragonProfileNetworkLimits.MAX_ROSTER_ENTRIES) {
            throw new IllegalArgumentException("A dragon roster cannot exceed 512 entries");
        }
        // Rejects null entries and stores an unmodifiable list, so the roster cannot grow past the
        // cap after construction.
        entries = entries.stream().map(entry -> Objects.requireNonNull(entry, "roster entry")).toList();
    }

    private static DragonRosterSnapshotPayload decode(class_9129 b) {
        int wireVersion = b.method_10816();
        if (wireVersion != WIRE_VERSION) {
            throw new IllegalArgumentException("Unsupported dragon roster wire version: " + wireVersion);
        }
        int size = b.method_10816();
        // A negative or oversized count fails before the list is allocated.
        if (size < 0 || size > DragonProfileNetworkLimits.MAX_ROSTER_ENTRIES) {
            throw new IllegalArgumentException("Unknown dragon roster size: " + size);
        }
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            UUID dragonId = b.method_10790();
            // Undoes the +1 shift from encode, so a wire value of 0 becomes -1, meaning not
            // loaded.
            int entityId = b.method_10816() - 1;
            class_2960 entityTypeId = b.method_10810();
            String name = b.method_10800(DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
            String species = b.method_10800(DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
            boolean baby = b.readBoolean();
            DragonLifeStage lifeStage = enumByIndex(DragonLifeStage.values(), b.method_10816(), "dragon life stage");
            int appearanceIdentityHash = b.readInt();
            boolean saddled = b.readBoolean();
            boolean loaded = b.readBoolean();
            boolean locationKnown = b.readBoolean();
            // Only the dimension depends on locationKnown; the three coordinates below are always
            // read, because encode always writes them.
            class_2960 locationDimensionId = locationKnown ? b.method_10810() : null;
            int locationX = b.readInt();
            int locationY = b.readInt();
            int locationZ = b.readInt();
            // Each entry goes through Entry's canonical constructor, so an unknown location with
            // nonzero coordinates is rejected here.
            entries.add(new Entry(dragonId, entityId, entityTypeId, name, species, baby, lifeStage,
                    appearanceIdentityHash, saddled, loaded, locationKnown, locationDimensionId,
                    locationX, locationY, locationZ));
        }
        return new DragonRosterSnapshotPayload(entries);
    }

    @Override
    public void encode(@NotNull class_9129 b) {
        b.method_10804(WIRE_VERSION);
        b.method_10804(entries.size());
        for (Entry entry : entries) {
            b.method_10797(entry.dragonId);
            // The id is shifted by one so -1 is written as 0; decode subtracts it again.
            b.method_10804(entry.entityId + 1);
            b.method_10812(entry.entityTypeId);
            b.method_10788(entry.dragonNameText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
            b.method_10788(entry.speciesNameText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
            b.method_52964(entry.baby);
            b.method_10804(entry.lifeStage.ordinal());
            b.method_53002(entry.appearanceIdentityHash);
            b.method_52964(entry.saddled);
            b.method_52964(entry.loaded);
            // The dimension is written only for a known location, but the coordinates that follow
            // are written in every case, which is why an unknown location sends three zeros.
            b.method_52964(entry.locationKnown);
            if (entry.locationKnown) {
                b.method_10812(entry.locationDimensionId);
            }
            b.method_53002(entry.locationX);
            b.method_53002(entry.locationY);
            b.method_53002(entry.locationZ);
        }
    }

    @Override
    @NotNull
    public class_2960 getId() {
        return ID;
    }

    /**
     * Same range check as in the profile snapshot: only 0 <= index < values.length is accepted.
     */
    private static <T> T enumByIndex(T[] values, int index, String name) {
        if (index < 0 || index >= values.length) {
            throw new IllegalArgumentException("Unknown " + name + " index: " + index);
        }
        return values[index];
    }

    /**
     * Holds one roster row; locationKnown, locationDimensionId and the coordinates must agree as
     * checked in the canonical constructor.
     */
    public record Entry(UUID dragonId,
                        int entityId,
                        class_2960 entityTypeId,
                        String dragonNameText,
                        String speciesNameText,
                        boolean baby,
                        DragonLifeStage lifeStage,
                        int appearanceIdentityHash,
                        boolean saddled,
                        boolean loaded,
                        boolean locationKnown,
                        class_2960 locationDimensionId,
                        int locationX,
                        int locationY,
                        int locationZ) {
        /** Entry without a known location. */
        public Entry(UUID dragonId, int entityId, class_2960 entityTypeId, String dragonNameText,
                     String speciesNameText, boolean baby, DragonLifeStage lifeStage, int appearanceIdentityHash,
                     boolean saddled, boolean loaded) {
            // Delegates with locationKnown false, a null dimension and zero coordinates, the only
            // combination the canonical constructor accepts for an unknown location.
            this(dragonId, entityId, entityTypeId, dragonNameText, speciesNameText, baby, lifeStage,
                    appearanceIdentityHash, saddled, loaded, false, null, 0, 0, 0);
        }

        /** Compatibility constructor; derives the life stage from the baby flag and leaves the location unknown. */
        public Entry(UUID dragonId, int entityId, class_2960 entityTypeId, String dragonNameText,
                     String speciesNameText, boolean baby, boolean saddled, boolean loaded) {
            // Chooses TINY_TOOTH for a baby and BROAD_WING otherwise, and uses dragonId.hashCode()
            // as the appearance hash; the canonical constructor still checks the chosen stage's
            // juvenile() against baby.
            this(dragonId, entityId, entityTypeId, dragonNameText, speciesNameText, baby,
                    baby ? DragonLifeStage.TINY_TOOTH : DragonLifeStage.BROAD_WING, dragonId.hashCode(),
                    saddled, loaded, false, null, 0, 0, 0);
        }

        public Entry {
            // The UUID passes through DragonProfileNetworkLimits.requireDragonId, and its returned
            // value is the one stored.
            dragonId = DragonProfileNetworkLimits.requireDragonId(dragonId, "dragonId");
            Objects.requireNonNull(entityTypeId, "entityTypeId");
            Objects.requireNonNull(lifeStage, "lifeStage");
            dragonNameText = requireShortText(dragonNameText, "dragonNameText");
            speciesNameText = requireShortText(speciesNameText, "speciesNameText");
            if (entityId < -1) {
                throw new IllegalArgumentException("A roster entity id cannot be less than -1");
            }
            // Ties loaded to the entity id: entityId 7 requires loaded true, and -1 requires
            // loaded false.
            if (loaded != entityId >= 0) {
                throw new IllegalArgumentException("A loaded roster entry must carry a runtime entity id");
            }
            // The legacy baby flag must equal lifeStage.juvenile(), so the two can never disagree
            // on the receiving side.
            if (baby != lifeStage.juvenile()) {
                throw new IllegalArgumentException("Legacy baby state must match the exact roster life stage");
            }
            if (locationKnown != (locationDimensionId != null)) {
                throw new IllegalArgumentException("A known roster location must carry one dimension id");
            }
            // The coordinates must be zero when the location is unknown, because both the
            // location-less constructors and decode produce zeros in that case.
            if (!locationKnown && (locationX != 0 || locationY != 0 || locationZ != 0)) {
                throw new IllegalArgumentException("An unknown roster location cannot carry coordinates");
            }
        }

        /**
         * Throws on null and on text longer than SHORT_TEXT_CHARACTERS, the same limit encode and
         * decode apply to both name fields.
         */
        private static String requireShortText(String text, String name) {
            Objects.requireNonNull(text, name);
            if (text.length() > DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS) {
                throw new IllegalArgumentException(name + " exceeds its network limit");
            }
            return text;
        }

    }
}
