/*
 * Bundles every per-species setting of a strike dragon into one immutable record and exposes the
 * two shipped species as the NIGHT_FURY and DEADLY_NADDER constants. Each nested record validates
 * its own fields in its compact constructor, and the outer constructor rejects any null component,
 * so a profile that builds holds only parts that passed those checks. Callers read species data
 * through the component accessors, for example taming().acceptsWildOffering(stack) or
 * flight().model().
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.internal.BDAResource;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;

/**
 * Static data and descriptors for the shipped strike-dragon species.
 */
public record StrikeDragonSpeciesProfile(Identity identity, Attributes attributes, Flight flight,
        Taming taming, Combat combat, StrikeDragonSoundProfile sounds, Spawn spawn,
        Presentation presentation) {
    /**
     * Named appearance variants for each species, handed to Presentation, which copies each list
     * and rejects an empty list or a blank name.
     */
    private static final List<String> NIGHT_FURY_APPEARANCES = List.of(
            "Blue", "Gray", "Deep blue", "Dark", "Yellow-eyed dark");
    private static final List<String> DEADLY_NADDER_APPEARANCES = List.of("Blue", "Violet",
            "Green", "Pink and blue", "Purple", "Azure", "Forest", "Rose", "Indigo");

    public static final StrikeDragonSpeciesProfile NIGHT_FURY = new StrikeDragonSpeciesProfile(
            new Identity(BDAResource.resource("dragon"), "Night Fury", DragonBreedingRules.Species.NIGHT_FURY),
            new Attributes(80, 128, 0.44, 1.65, 1.25, 18, 1.5, 8, 4, 64),
            new Flight(FlightModel.NIGHT_FURY, DragonBarrelRollRules.NIGHT_FURY,
                    DragonRiderAttachmentRules.NIGHT_FURY),
            new Taming(class_1802.field_8429, class_1802.field_8429), new Combat(120),
            StrikeDragonSoundProfile.NIGHT_FURY,
            new Spawn(64, 319),
            new Presentation(BDAResource.resource("controller/nightfury.controller.json"),
                    NIGHT_FURY_APPEARANCES));

    public static final StrikeDragonSpeciesProfile DEADLY_NADDER = new StrikeDragonSpeciesProfile(
            new Identity(BDAResource.resource("deadly_nadder"), "Deadly Nadder",
                    DragonBreedingRules.Species.DEADLY_NADDER),
            new Attributes(72, 96, 0.34, 0.72, 1.25, 9, 1.1, 9, 3, 64), new Flight(
                    FlightModel.DEADLY_NADDER, DragonBarrelRollRules.DEADLY_NADDER,
                    DragonRiderAttachmentRules.DEADLY_NADDER),
            new Taming(class_1802.field_8726, class_1802.field_8726), new Combat(120),
            StrikeDragonSoundProfile.DEADLY_NADDER, new Spawn(62, 319),
            new Presentation(
                    BDAResource.resource("controller/deadly_nadder.controller.json"),
                    DEADLY_NADDER_APPEARANCES));

    /**
     * A null component fails with a NullPointerException that carries its name. The nested records
     * have already checked their own values before they get here.
     */
    public StrikeDragonSpeciesProfile {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(attributes, "attributes");
        Objects.requireNonNull(flight, "flight");
        Objects.requireNonNull(taming, "taming");
        Objects.requireNonNull(combat, "combat");
        Objects.requireNonNull(sounds, "sounds");
        Objects.requireNonNull(spawn, "spawn");
        Objects.requireNonNull(presentation, "presentation");
    }

    /** Selects the flight implementation used by a species. */
    public enum FlightModel {
        NIGHT_FURY,
        DEADLY_NADDER
    }

    /** Entity id, display name and breeding species of one species. */
    public record Identity(class_2960 entityId, String displayName,
            DragonBreedingRules.Species breedingSpecies) {
        public Identity {
            Objects.requireNonNull(entityId, "entityId");
            // A null name throws IllegalArgumentException rather than NullPointerException,
            // because the null test runs before isBlank. A name made only of whitespace is
            // rejected too.
            if (displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Strike-dragon display name is required");
            }
            Objects.requireNonNull(breedingSpecies, "breedingSpecies");
        }
    }

    /** Base attribute values; every value must be finite and positive. */
    public record Attributes(
            double maximumHealth,
            double followRange,
            double groundSpeed,
            double flightSpeed,
            double stepHeight,
            double attackDamage,
            double attackKnockback,
            double armor,
            double armorToughness,
            double safeFallDistance
    ) {
        public Attributes {
            // Puts the ten components into an array so one loop checks them all. NaN and the
            // infinities fail isFinite, and zero fails the positive test, so even a step height of
            // 0.0 is rejected.
            for (double value : new double[] {
                    maximumHealth, followRange, groundSpeed, flightSpeed, stepHeight,
                    attackDamage, attackKnockback, armor, armorToughness, safeFallDistance
            }) {
                if (!Double.isFinite(value) || value <= 0.0D) {
                    throw new IllegalArgumentException(
                            "Strike-dragon attributes must be finite and positive");
                }
            }
        }
    }

    /** One flight implementation plus its barrel-roll and rider-attachment profiles. */
    public record Flight(FlightModel model, DragonBarrelRollRules.Profile barrelRoll,
            DragonRiderAttachmentRules.AttachmentProfile riderAttachment) {
        public Flight {
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(barrelRoll, "barrelRoll");
            Objects.requireNonNull(riderAttachment, "riderAttachment");
        }
    }

    /** Offering accepted by a wild dragon and food accepted once owned. */
    public record Taming(class_1792 wildOffering, class_1792 ownedFood) {
        public Taming {
            Objects.requireNonNull(wildOffering, "wildOffering");
            Objects.requireNonNull(ownedFood, "ownedFood");
        }

        public boolean acceptsWildOffering(class_1799 stack) {
            // Returns false for a null stack instead of throwing. Otherwise the stack's
            // method_31574 test against the configured offering item gives the result.
            return stack != null && stack.method_31574(wildOffering);
        }

        public boolean acceptsOwnedFood(class_1799 stack) {
            return stack != null && stack.method_31574(ownedFood);
        }
    }

    /** Range within which a combat target is retained. */
    public record Combat(double retentionRange) {
        public Combat {
            if (!Double.isFinite(retentionRange) || retentionRange <= 0.0D) {
                throw new IllegalArgumentException(
                        "Combat retention range must be finite and positive");
            }
        }
    }

    /** Altitude bounds for spawning. */
    public record Spawn(int minimumAltitude, int maximumAltitude) {
        public Spawn {
            // Equal bounds pass; only a minimum above the maximum is rejected. For example,
            // Spawn(64, 319) builds and Spawn(320, 319) throws.
            if (minimumAltitude > maximumAltitude) {
                throw new IllegalArgumentException("Spawn altitude bounds are reversed");
            }
        }
    }

    /** Animation controller and named appearance variants. */
    public record Presentation(class_2960 controller, List<String> appearances) {
        public Presentation {
            Objects.requireNonNull(controller, "controller");
            // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list do
            // not reach the profile. It throws NullPointerException for a null list or a null
            // element before the blank check runs.
            appearances = List.copyOf(appearances);
            if (appearances.isEmpty() || appearances.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException(
                        "At least one named appearance is required");
            }
        }
    }
}
