/*
 * Makes a BDAFlyingBird stop now and then to play its eating animation on dry, solid ground.
 * Starting is limited by a random cooldown and needs footing, an outdoor settlement position and
 * idle navigation. Once started, the goal counts remainingTicks down, calls method_6340 on the
 * navigation each tick, and ends when the count runs out or the bird is disturbed. It then stops
 * the eating and begins a longer cooldown.
 */
package com.vallerel.common.entity.animal;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_2338;

final class BirdForageGoal extends class_1352 {
    private final BDAFlyingBird bird;
    private final int animationTicks;
    private int remainingTicks;
    private int cooldownTicks;

    BirdForageGoal(BDAFlyingBird pBird, int pAnimationTicks) {
        bird = pBird;
        animationTicks = pAnimationTicks;
        // The first check waits 240–719 calls.
        cooldownTicks = nextCooldown(240, 480);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // The conditions are evaluated only after the countdown reaches zero, and every evaluation
        // reschedules the next one.
        if (cooldownTicks-- > 0) {
            return false;
        }
        cooldownTicks = nextCooldown(240, 480);

        // The block below the bird's block position must hold no fluid and must have a non-empty
        // collision shape.
        class_2338 groundPosition = bird.method_24515().method_10074();
        return bird.method_5805()
                && bird.method_24828()
                && bird.hasAnimationBlockSupport()
                && bird.isAtOutdoorSettlementPosition()
                && !bird.method_5816()
                && !bird.method_5765()
                && bird.field_6235 == 0
                && !bird.isAmbientEating()
                && bird.method_5942().method_6357()
                && bird.method_37908().method_8316(groundPosition).method_15769()
                && !bird.method_37908().method_8320(groundPosition).method_26220(bird.method_37908(), groundPosition).method_1110();
    }

    @Override
    public boolean method_6266() {
        return remainingTicks > 0
                && bird.method_5805()
                && bird.method_24828()
                && bird.hasAnimationBlockSupport()
                && !bird.method_5816()
                && !bird.method_5765()
                && bird.field_6235 == 0;
    }

    @Override
    public void method_6269() {
        // The goal and the bird's eating both last animationTicks, so the goal ends with the
        // animation unless it is interrupted first.
        remainingTicks = animationTicks;
        bird.startAmbientEating(animationTicks);
    }

    @Override
    public void method_6270() {
        remainingTicks = 0;
        bird.stopAmbientEating();
        // After a forage, the next check waits 420–1139 calls.
        cooldownTicks = nextCooldown(420, 720);
    }

    @Override
    public void method_6268() {
        --remainingTicks;
        bird.method_5942().method_6340();
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    /**
     * Returns pMinimum plus a random offset below pRange.
     */
    private int nextCooldown(int pMinimum, int pRange) {
        return pMinimum + bird.method_59922().method_43048(pRange);
    }
}
