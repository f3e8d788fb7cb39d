/*
 * Lets an entity expose its life stage and the ticks spent in it; riding permission follows the
 * stage's rideable flag.
 */
package com.vallerel.common.entity.dragon;

public interface DragonLifeStageHost {
    DragonLifeStage getDragonLifeStage();

    void setDragonLifeStage(DragonLifeStage stage);

    int getDragonLifeStageTicks();

    void setDragonLifeStageTicks(int ticks);

    default boolean canRideAtCurrentLifeStage() {
        return this.getDragonLifeStage().rideable();
    }
}
