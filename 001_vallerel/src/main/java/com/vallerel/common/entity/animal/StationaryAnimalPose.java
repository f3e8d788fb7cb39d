/*
 * Holds an animal in place while a caller's condition is true. update either begins and enforces
 * the hold or ends it. begin records an anchor position only when the level's field_9236 flag is
 * false. enforce clears movement and moves the animal back to that anchor.
 */
package com.vallerel.common.entity.animal;

import net.minecraft.class_1308;
import net.minecraft.class_243;

final class StationaryAnimalPose {
    private boolean active;
    private boolean anchorActive;
    private double anchorX;
    private double anchorY;
    private double anchorZ;

    boolean isActive() {
        return this.active;
    }

    void update(class_1308 pAnimal, boolean pShouldBeActive) {
        if (pShouldBeActive) {
            this.begin(pAnimal);
            this.enforce(pAnimal);
        } else {
            this.end(pAnimal);
        }
    }

    /**
     * Idempotent while active: repeated calls keep the first anchor rather than following any
     * drift.
     */
    void begin(class_1308 pAnimal) {
        if (this.active) {
            return;
        }

        this.active = true;
        if (!pAnimal.method_37908().field_9236) {
            this.anchorActive = true;
            this.anchorX = pAnimal.method_23317();
            this.anchorY = pAnimal.method_23318();
            this.anchorZ = pAnimal.method_23321();
        }
    }

    void end(class_1308 pAnimal) {
        // Returning early when already inactive stops update from clearing the animal's movement
        // on every tick that it is free to move.
        if (!this.active && !this.anchorActive) {
            return;
        }

        this.active = false;
        this.anchorActive = false;
        clearLocomotion(pAnimal);
    }

    void enforce(class_1308 pAnimal) {
        if (!this.active) {
            return;
        }

        clearLocomotion(pAnimal);
        if (this.anchorActive && !pAnimal.method_37908().field_9236) {
            pAnimal.method_5814(this.anchorX, this.anchorY, this.anchorZ);
        }
    }

    /**
     * The animal's own current coordinates and a speed of 0.0 go to method_6239, so the
     * method_5962 target is the spot where it already stands.
     */
    private static void clearLocomotion(class_1308 pAnimal) {
        pAnimal.method_5942().method_6340();
        pAnimal.method_5962().method_6239(
                pAnimal.method_23317(),
                pAnimal.method_23318(),
                pAnimal.method_23321(),
                0.0D);
        pAnimal.method_6125(0.0F);
        pAnimal.method_18799(class_243.field_1353);
    }
}
