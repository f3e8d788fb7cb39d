/*
 * Defines the read-only data behind the dragon profile screen. Implementations supply identity,
 * names, the health meter, the saddle stack and the cargo stacks. Defaults derive the life stage,
 * the appearance hash and each action's availability from entityLoaded, baby and cargoUnlocked.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.network.dragon.DragonProfileActionAvailability;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/** Data shown by the dragon profile screen. */
public interface DragonProfileView {
    /**
     * The screen's constructor and applySnapshot reject any view whose cargoSlots size differs
     * from this.
     */
    int CARGO_CAPACITY = 27;

    UUID profileId();
    int entityId();

    class_2960 entityTypeId();

    /**
     * Every default availability below checks this first, so an unloaded dragon always reports
     * UNLOADED.
     */
    boolean entityLoaded();

    /** Last known location; absent by default. */
    default boolean locationKnown() { return false; }
    /**
     * The screen reads this only when locationKnown is true, so an implementation that reports a
     * known location must supply a dimension.
     */
    default @Nullable class_2960 locationDimensionId() { return null; }
    default int locationX() { return 0; }
    default int locationY() { return 0; }
    default int locationZ() { return 0; }

    boolean baby();

    class_2561 dragonName();

    class_2561 speciesName();

    Meter health();

    class_2561 growthStage();

    /** Life stage parsed from the growth stage text. */
    default DragonLifeStage lifeStage() {
        return DragonLifeStage.parse(growthStage().getString(), baby());
    }

    /** Short appearance description shown in the tooltip. */
    class_2561 appearanceSummary();

    /**
     * By default the hash depends only on the profile id, so every snapshot of one profile gives
     * the preview cache the same value.
     */
    default int appearanceIdentityHash() {
        return profileId().hashCode();
    }

    class_1799 saddleStack();

    DragonCommand displayedCommand();

    boolean cargoUnlocked();

    /** Commands need only a loaded entity. */
    default DragonProfileActionAvailability commandAvailability() {
        // The UNLOADED reason becomes the disabled-reason line in the command button tooltip.
        return entityLoaded()
                ? DragonProfileActionAvailability.AVAILABLE
                : DragonProfileActionAvailability.unavailable(
                        DragonProfileActionAvailability.Reason.UNLOADED);
    }

    /** Cargo needs a loaded entity with unlocked cargo. */
    default DragonProfileActionAvailability cargoAvailability() {
        // Because the load check comes first, an unloaded dragon with locked cargo reports
        // UNLOADED, not TOO_YOUNG.
        if (!entityLoaded()) {
            return DragonProfileActionAvailability.unavailable(
                    DragonProfileActionAvailability.Reason.UNLOADED);
        }
        return cargoUnlocked()
                ? DragonProfileActionAvailability.AVAILABLE
                : DragonProfileActionAvailability.unavailable(
                        DragonProfileActionAvailability.Reason.TOO_YOUNG);
    }

    /** The saddle needs a loaded entity that is not a baby. */
    default DragonProfileActionAvailability saddleAvailability() {
        if (!entityLoaded()) {
            return DragonProfileActionAvailability.unavailable(
                    DragonProfileActionAvailability.Reason.UNLOADED);
        }
        // A loaded baby reports TOO_YOUNG; any other loaded dragon may open the saddle.
        return baby()
                ? DragonProfileActionAvailability.unavailable(
                        DragonProfileActionAvailability.Reason.TOO_YOUNG)
                : DragonProfileActionAvailability.AVAILABLE;
    }

    /**
     * Must hold exactly CARGO_CAPACITY stacks; empty slots are counted as unoccupied by the
     * screen.
     */
    List<class_1799> cargoSlots();

    record Meter(int value, int maximum) {
        /**
         * These checks guarantee a positive maximum and a value from 0 to maximum, so fraction
         * never divides by zero and always lies between 0 and 1; for example, 30/40 gives 0.75.
         */
        public Meter {
            if (maximum <= 0) throw new IllegalArgumentException("A dragon profile meter maximum must be positive");
            if (value < 0 || value > maximum) throw new IllegalArgumentException("A dragon profile meter value must be within its range");
        }

        public float fraction() {
            return (float) value / maximum;
        }
    }
}
