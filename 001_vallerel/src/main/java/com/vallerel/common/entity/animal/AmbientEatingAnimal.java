/*
 * Lets AmbientEatGoal start and stop an animal's own eating animation.
 */
package com.vallerel.common.entity.animal;

interface AmbientEatingAnimal {
    void startAmbientEating(int animationTicks);

    void stopAmbientEating();
}
