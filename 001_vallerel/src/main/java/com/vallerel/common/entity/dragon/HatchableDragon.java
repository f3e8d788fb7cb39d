/*
 * Declares what a dragon must offer for hatching: its egg species, an appearance-seed check, and
 * hatchling initialization.
 */
package com.vallerel.common.entity.dragon;

import java.util.UUID;

public interface HatchableDragon extends DragonLifeStageHost, DragonProfileHost {

    DragonBreedingRules.Species dragonEggSpecies();

    boolean matchesHatchAppearanceSeed(long appearanceSeed);

    void initializeHatchling(UUID profileId, long appearanceSeed);
}
