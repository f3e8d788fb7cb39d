/*
 * Carries a full, read-only profile of one dragon from sender to receiver: identity, runtime
 * entity, location, life stage, display texts, health, saddle, action availability and the cargo
 * slots. The compact constructor enforces every cross-field rule, and decode ends by calling that
 * constructor, so a packet read off the wire passes the same checks as one built locally. Encode
 * and decode must walk the fields in the same order, with the location block present only when the
 * location is known. Item stacks are copied when stored and again when read through the view
 * accessors.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.client.dragon.DragonProfileView;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Read-only dragon profile snapshot with strict cargo and text bounds. */
public record DragonProfileSnapshotPayload(UUID dragonId, int entityId, class_2960 entityTypeId, boolean entityLoaded,
                                           boolean locationKnown, class_2960 locationDimensionId, int locationX,
                                           int locationY, int locationZ, boolean baby, DragonLifeStage lifeStage,
                                           RequestDragonProfilePayload.Purpose purpose, String dragonNameText,
                                           String speciesNameText,
                                           int healthValue, int healthMaximum, String growthStageText,
                                           String appearanceSummaryText, int appearanceIdentityHash,
                                           class_1799 saddleStack, boolean cargoUnlocked,
                                           DragonProfileActionAvailability commandAvailability,
                                           DragonProfileActionAvailability cargoAvailability,
                                           DragonProfileActionAvailability saddleAvailability,
                                           DragonCommand displayedCommand,
                                           List<class_1799> cargoSlots) implements NetworkPacket<DragonProfileSnapshotPayload>, DragonProfileView {
    /**
     * Sent as the first value of every snapshot; decode rejects any other number before reading
     * further, so a layout change must go together with a new value here.
     */
    public static final int WIRE_VERSION = 4;
    public static final String LOADER_PROTOCOL_VERSION = "23";
    public static final class_2960 ID = BDAResource.resource("dragon_profile_snapshot_v4");
    public static final class_8710.class_9154<DragonProfileSnapshotPayload> TYPE = new class_8710.class_9154<>(ID);
    /**
     * Encoding goes through the instance encode method, and decoding goes through the static
     * decode method, which returns a fully validated record or throws.
     */
    public static final class_9139<class_9129, DragonProfileSnapshotPayload> CODEC =
            class_9139.method_56437((b, p) -> p.encode(b), DragonProfileSnapshotPayload::decode);

    /**
     * Null checks come first, then the checks that relate fields to each other; text fields are
     * reassigned only to keep the value returned by requireText.
     */
    public DragonProfileSnapshotPayload {
        dragonId = DragonProfileNetworkLimits.requireDragonId(dragonId, "dragonId");
        Objects.requireNonNull(entityTypeId, "entityTypeId");
        Objects.requireNonNull(lifeStage, "lifeStage");
        Objects.requireNonNull(purpose, "purpose");
        dragonNameText = requireText(dragonNameText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS, "dragonNameText");
        speciesNameText = requireText(speciesNameText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS, "speciesNameText");
        growthStageText = requireText(growthStageText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS, "growthStageText");
        appearanceSummaryText = requireText(appearanceSummaryText, DragonProfileNetworkLimits.SUMMARY_TEXT_CHARACTERS,
                "appearanceSummaryText");
        Objects.requireNonNull(saddleStack, "saddleStack");
        Objects.requireNonNull(commandAvailability, "commandAvailability");
        Objects.requireNonNull(cargoAvailability, "cargoAvailability");
        Objects.requireNonNull(saddleAvailability, "saddleAvailability");
        Objects.requireNonNull(displayedCommand, "displayedCommand");
        Objects.requireNonNull(cargoSlots, "cargoSlots");
        // -1 is the only allowed negative entity id and means there is no runtime entity, which
        // lets encode shift ids by +1 without ever writing a negative value.
        if (entityId < -1) {
            throw new IllegalArgumentException("A dragon entity id cannot be less than -1");
        }
        // Both directions are checked: entityId 42 requires entityLoaded true, and entityId -1
        // requires false.
        if (entityLoaded != entityId >= 0) {
            throw new IllegalArgumentException("A loaded profile snapshot must carry a runtime entity id");
        }
        if (locationKnown != (locationDimensionId != null)) {
            throw new IllegalArgumentException("A known dragon location must carry one dimension id");
        }
        // Decode fills 0, 0, 0 for an unknown location, so requiring zeros here means an unknown
        // location looks the same before and after a round trip.
        if (!locationKnown && (locationX != 0 || locationY != 0 || locationZ != 0)) {
            throw new IllegalArgumentException("An unknown dragon location cannot carry coordinates");
        }
        if (baby != lifeStage.juvenile()) {
            throw new IllegalArgumentException("Legacy baby state must match the exact dragon life stage");
        }
        // The growth text is parsed back, using the baby flag, and must name exactly lifeStage, so
        // the display string cannot drift from the enum value.
        if (DragonLifeStage.parse(growthStageText, baby) != lifeStage) {
            throw new IllegalArgumentException("Growth-stage text must describe the exact dragon life stage");
        }
        // Validates the health pair; the meter itself is rebuilt on demand.
        new DragonProfileView.Meter(healthValue, healthMaximum);
        // An empty saddle slot is accepted; a non-empty one must pass
        // DragonSaddleItem.isDragonSaddle.
        if (!saddleStack.method_7960() && !DragonSaddleItem.isDragonSaddle(saddleStack)) {
            throw new IllegalArgumentException("The dragon saddle slot only accepts the BDA dragon saddle");
        }
        // cargoUnlocked duplicates cargoAvailability.available(), and the two must agree, so
        // either one can be read safely.
        if (cargoUnlocked != cargoAvailability.available()) {
            throw new IllegalArgumentException("Cargo availability must match the legacy cargo-unlocked view");
        }
        // The list length must equal CARGO_CAPACITY, and decode rejects any other count on the
        // wire as well.
        if (cargoSlots.size() != CARGO_CAPACITY) {
            throw new IllegalArgumentException("A dragon profile snapshot must contain exactly 27 cargo slots");
        }
        // The stored saddle comes from method_7972, and method_58408(1) is then applied to that
        // stored stack, not to the stack the caller passed in.
        saddleStack = saddleStack.method_7972();
        saddleStack.method_58408(1);
        // Each slot is null-checked and run through method_7972, and Stream.toList makes the
        // stored list unmodifiable.
        cargoSlots = cargoSlots.stream()
                .map(stack -> Objects.requireNonNull(stack, "cargo stack").method_7972())
                .toList();
    }

    /**
     * Reads fields in exactly the order encode writes them; any difference in order would shift
     * every later field.
     */
    private static DragonProfileSnapshotPayload decode(class_9129 b) {
        int wireVersion = b.method_10816();
        if (wireVersion != WIRE_VERSION) {
            throw new IllegalArgumentException("Unsupported dragon profile snapshot wire version: " + wireVersion);
        }
        UUID dragonId = b.method_10790();
        // Undoes the +1 shift from encode: a wire value of 0 gives -1 (no entity), and 43 gives
        // 42.
        int entityId = b.method_10816() - 1;
        class_2960 entityTypeId = b.method_10810();
        boolean entityLoaded = b.readBoolean();
        boolean locationKnown = b.readBoolean();
        // The dimension and coordinates are present only when the flag is set; otherwise null and
        // zeros are used, which is what the constructor requires.
        class_2960 locationDimensionId = locationKnown ? b.method_10810() : null;
        int locationX = locationKnown ? b.readInt() : 0;
        int locationY = locationKnown ? b.readInt() : 0;
        int locationZ = locationKnown ? b.readInt() : 0;
        boolean baby = b.readBoolean();
        // Ordinals are range-checked through enumByIndex, so an index from a different enum layout
        // fails with a named error instead of an array exception.
        DragonLifeStage lifeStage = enumByIndex(DragonLifeStage.values(), b.method_10816(), "dragon life stage");
        RequestDragonProfilePayload.Purpose purpose = enumByIndex(RequestDragonProfilePayload.Purpose.values(),
                b.method_10816(), "request purpose");
        // Each string is read with the same character limit that encode writes it with and that
        // the constructor enforces.
        String dragonName = b.method_10800(DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
        String speciesName = b.method_10800(DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
        int health = b.method_10816();
        int healthMaximum = b.method_10816();
        String growth = b.method_10800(DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
        String appearance = b.method_10800(DragonProfileNetworkLimits.SUMMARY_TEXT_CHARACTERS);
        int appearanceIdentityHash = b.readInt();
        class_1799 saddle = class_1799.field_49268.decode(b);
        boolean cargoUnlocked = b.readBoolean();
        DragonProfileActionAvailability commandAvailability = decodeAvailability(b);
        DragonProfileActionAvailability cargoAvailability = decodeAvailability(b);
        DragonProfileActionAvailability saddleAvailability = decodeAvailability(b);
        DragonCommand command = enumByIndex(DragonCommand.values(), b.method_10816(), "dragon command");
        // Checking the count first means an unexpected count is rejected before any list is
        // allocated or any stack is read.
        int cargoCount = b.method_10816();
        if (cargoCount != CARGO_CAPACITY) {
            throw new IllegalArgumentException("Unknown dragon cargo capacity: " + cargoCount);
        }
        List<class_1799> cargo = new ArrayList<>(cargoCount);
        for (int i = 0; i < cargoCount; i++) {
            cargo.add(class_1799.field_49268.decode(b));
        }
        // Passing through the canonical constructor applies all the snapshot rules to the decoded
        // data.
        return new DragonProfileSnapshotPayload(dragonId, entityId, entityTypeId, entityLoaded, locationKnown,
                locationDimensionId, locationX, locationY, locationZ, baby, lifeStage, purpose, dragonName, speciesName,
                health, healthMaximum, growth, appearance, appearanceIdentityHash, saddle, cargoUnlocked,
                commandAvailability, cargoAvailability, saddleAvailability, command, cargo);
    }

    @Override
    public void encode(@NotNull class_9129 b) {
        // The write order below is the wire format and must mirror decode.
        b.method_10804(WIRE_VERSION);
        b.method_10797(dragonId);
        // Shifts the entity id by one so -1 is written as 0.
        b.method_10804(entityId + 1);
        b.method_10812(entityTypeId);
        b.method_52964(entityLoaded);
        b.method_52964(locationKnown);
        // The location block is written only when known, matching the conditional reads in decode.
        if (locationKnown) {
            b.method_10812(locationDimensionId);
            b.method_53002(locationX);
            b.method_53002(locationY);
            b.method_53002(locationZ);
        }
        b.method_52964(baby);
        // Enums are sent by ordinal, so reordering DragonLifeStage, Purpose or DragonCommand
        // changes what existing ordinals mean on the other side.
        b.method_10804(lifeStage.ordinal());
        b.method_10804(purpose.ordinal());
        b.method_10788(dragonNameText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
        b.method_10788(speciesNameText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
        b.method_10804(healthValue);
        b.method_10804(healthMaximum);
        b.method_10788(growthStageText, DragonProfileNetworkLimits.SHORT_TEXT_CHARACTERS);
        b.method_10788(appearanceSummaryText, DragonProfileNetworkLimits.SUMMARY_TEXT_CHARACTERS);
        b.method_53002(appearanceIdentityHash);
        class_1799.field_49268.encode(b, saddleStack);
        b.method_52964(cargoUnlocked);
        encodeAvailability(b, commandAvailability);
        encodeAvailability(b, cargoAvailability);
        encodeAvailability(b, saddleAvailability);
        b.method_10804(displayedCommand.ordinal());
        // The constructor fixes this size, but it is still written so decode can check it against
        // CARGO_CAPACITY before reading the stacks.
        b.method_10804(cargoSlots.size());
        for (class_1799 stack : cargoSlots) {
            class_1799.field_49268.encode(b, stack);
        }
    }

    @Override
    @NotNull
    public class_2960 getId() {
        return ID;
    }

    @Override
    public UUID profileId() {
        // The view identifies a profile by the dragon UUID.
        return dragonId;
    }

    @Override
    public class_2561 dragonName() {
        // Each call builds a new text component from the stored string; only the plain string is
        // kept and sent.
        return class_2561.method_43470(dragonNameText);
    }

    @Override
    public class_2561 speciesName() {
        return class_2561.method_43470(speciesNameText);
    }

    @Override
    public Meter health() {
        // A new Meter is built from the two stored ints on each call; the constructor has already
        // checked that this pair is accepted.
        return new Meter(healthValue, healthMaximum);
    }

    @Override
    public class_2561 growthStage() {
        return class_2561.method_43470(growthStageText);
    }

    @Override
    public class_2561 appearanceSummary() {
        return class_2561.method_43470(appearanceSummaryText);
    }

    @Override
    public class_1799 saddleStack() {
        // Hands out a method_7972 result rather than the stored stack, so callers cannot change
        // the payload through it.
        return saddleStack.method_7972();
    }

    @Override
    public List<class_1799> cargoSlots() {
        // Each slot goes through method_7972 again on every call, the same way the constructor
        // stores them.
        return cargoSlots.stream().map(class_1799::method_7972).toList();
    }

    /**
     * Throws NullPointerException on null and IllegalArgumentException when the UTF-16 length is
     * over the limit; text exactly at the limit passes.
     */
    private static String requireText(String text, int limit, String name) {
        Objects.requireNonNull(text, name);
        if (text.length() > limit) {
            throw new IllegalArgumentException(name + " exceeds its network limit");
        }
        return text;
    }

    /**
     * Returns values[index] only for 0 <= index < values.length; for example, index 4 into a
     * four-value enum throws.
     */
    private static <T> T enumByIndex(T[] values, int index, String name) {
        if (index < 0 || index >= values.length) {
            throw new IllegalArgumentException("Unknown " + name + " index: " + index);
        }
        return values[index];
    }

    /**
     * Writes an availability as a boolean followed by the ordinal of its reason;
     * decodeAvailability reads the same pair in the same order.
     */
    private static void encodeAvailability(class_9129 buffer,
                                           DragonProfileActionAvailability availability) {
        buffer.method_52964(availability.available());
        buffer.method_10804(availability.reason().ordinal());
    }

    private static DragonProfileActionAvailability decodeAvailability(class_9129 buffer) {
        // Rebuilding from the raw pair is left to DragonProfileActionAvailability.decodeWire,
        // which receives both values unchanged.
        return DragonProfileActionAvailability.decodeWire(buffer.readBoolean(), buffer.method_10816());
    }

}
