/*
 * Makes an animal stop and eat in place at random intervals. method_6264 counts a cooldown down on
 * each call. Once the cooldown runs out, it rerolls it and allows a start only if the animal
 * passes a set of state checks and stands on or in one of the listed blocks. method_6269 loads
 * remainingTicks from animationTicks and starts the animation, method_6268 spends one tick per
 * call, and method_6266 keeps the run going until the counter empties or a state check fails.
 * method_6270 ends the animation and sets a longer cooldown.
 */
package com.vallerel.common.entity.animal;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_1429;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

final class AmbientEatGoal extends class_1352 {
    private final class_1429 animal;
    private final int animationTicks;
    private int remainingTicks;
    private int cooldownTicks;

    AmbientEatGoal(class_1429 animal, int animationTicks) {
        this.animal = animal;
        this.animationTicks = animationTicks;
        // The first cooldown is 200 plus a random amount bounded by 400, so a new animal does not
        // try to eat at once.
        this.cooldownTicks = nextCooldown(200, 400);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // This is a post-decrement. With a cooldown of 1, this call returns false and leaves 0. On
        // the next call 0 > 0 fails, so the checks below run.
        if (cooldownTicks-- > 0) {
            return false;
        }
        // The cooldown is rerolled before the checks, so a failed check waits a whole new cooldown
        // rather than retrying on the next call.
        cooldownTicks = nextCooldown(200, 400);
        return animal.method_5805()
                && animal.method_24828()
                && !animal.method_5816()
                && !animal.method_5765()
                && animal.field_6235 == 0
                && animal.method_5942().method_6357()
                && hasEdibleGround();
    }

    @Override
    public boolean method_6266() {
        // These are the start checks without the navigation and ground tests, plus the tick budget
        // that method_6269 sets.
        return remainingTicks > 0
                && animal.method_5805()
                && animal.method_24828()
                && !animal.method_5816()
                && !animal.method_5765()
                && animal.field_6235 == 0;
    }

    @Override
    public void method_6269() {
        remainingTicks = animationTicks;
        animal.method_5942().method_6340();
        // Animals that implement AmbientEatingAnimal run their own animation state. Any other
        // animal just gets entity event byte 10 through method_8421.
        if (animal instanceof AmbientEatingAnimal ambientEatingAnimal) {
            ambientEatingAnimal.startAmbientEating(animationTicks);
        } else {
            animal.method_37908().method_8421(animal, (byte) 10);
        }
    }

    @Override
    public void method_6270() {
        remainingTicks = 0;
        if (animal instanceof AmbientEatingAnimal ambientEatingAnimal) {
            ambientEatingAnimal.stopAmbientEating();
        }
        // After a meal, finished or cut short, the wait is longer: 400 plus a random amount
        // bounded by 800.
        cooldownTicks = nextCooldown(400, 800);
    }

    @Override
    public void method_6268() {
        // method_6266 ends the run once this falls to zero, so one meal lasts animationTicks
        // calls.
        remainingTicks--;
        animal.method_5942().method_6340();
        // Only the middle velocity component is kept; the other two are zeroed on every tick so
        // the animal cannot slide while eating.
        animal.method_18800(0.0, animal.method_18798().field_1351, 0.0);
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    private boolean hasEdibleGround() {
        // Two blocks are read: the one at the animal's position and the one at method_10074 of it.
        // The lower block must match one block, or the block at the position must match one of
        // four others.
        class_2338 position = animal.method_24515();
        class_2680 feet = animal.method_37908().method_8320(position);
        class_2680 ground = animal.method_37908().method_8320(position.method_10074());
        return ground.method_27852(class_2246.field_10219)
                || feet.method_27852(class_2246.field_10479)
                || feet.method_27852(class_2246.field_10214)
                || feet.method_27852(class_2246.field_10112)
                || feet.method_27852(class_2246.field_10313);
    }

    private int nextCooldown(int minimum, int range) {
        return minimum + animal.method_59922().method_43048(range);
    }
}
