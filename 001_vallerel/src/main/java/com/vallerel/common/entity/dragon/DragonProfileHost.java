/*
 * Contract that dragon entities implement to expose profile data, command and saddle state. The
 * recall-flight hooks default to doing nothing, supportsRecallFlight defaults to false and
 * recallLandingAt to null, so an implementer opts in by overriding them. profileLifeStage prefers
 * DragonLifeStageHost and otherwise picks a stage from method_6109.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1321;
import net.minecraft.class_243;

/**
 * Common profile surface for dragon entities.
 */
public interface DragonProfileHost {
    class_1321 profileEntity();

    String profileSpeciesName();

    String profileAppearanceSummary();

    default int profileAppearanceIdentityHash() {
        // The default identity is the hash of what method_5667 returns on the profile entity.
        return this.profileEntity().method_5667().hashCode();
    }

    DragonCommand getCommand();

    void setCommand(DragonCommand command);

    default void prepareRecallJourney() {
    }

    default boolean supportsRecallFlight() {
        return false;
    }

    default void beginRecallFlight() {
    }

    default class_243 recallLandingAt(int x, int z) {
        return null;
    }

    boolean isSaddled();

    void setSaddled(boolean saddled);

    default DragonLifeStage profileLifeStage() {
        if (this instanceof DragonLifeStageHost lifeHost) {
            return lifeHost.getDragonLifeStage();
        }
        // Without a life-stage host there are only two outcomes, chosen by method_6109.
        return this.profileEntity().method_6109() ? DragonLifeStage.TINY_TOOTH : DragonLifeStage.BROAD_WING;
    }

    default void setProfilePreviewMode(boolean previewMode) {
    }

    default boolean isProfilePreviewMode() {
        return false;
    }
}
