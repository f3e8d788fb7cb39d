/*
 * Replaces the tick of class_1341. Each call counts journeyTicks and turns the owner toward
 * field_6406. It then either re-paths toward field_6406 or, once withinMatingReach holds, stops
 * and counts the ticks in which both face each other before calling method_6249. method_6266 ends
 * the goal without a mate or at 400 journey ticks, and method_6270 clears both counters.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1341;
import net.minecraft.class_1429;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Breeding goal that walks the pair together, turns them to face each other and
 * breeds once they have stayed in reach long enough. Gives up after 400 ticks.
 */
public class DragonBreedGoal extends class_1341 {
    private final double speed;
    private int togetherTicks;
    private int journeyTicks;

    protected DragonBreedGoal(class_1429 animal, double speed) {
        super(animal, speed);
        this.speed = speed;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public boolean method_6266() {
        return field_6406 != null && journeyTicks < 400 && super.method_6266();
    }

    @Override
    public void method_6270() {
        togetherTicks = 0;
        journeyTicks = 0;
        field_6404.method_5942().method_6340();
        super.method_6270();
    }

    @Override
    public void method_6268() {
        if (field_6406 == null) return;
        journeyTicks++;
        field_6404.method_5988().method_6226(field_6406, 10F, field_6404.method_5978());
        class_243 toMate = field_6406.method_19538().method_1020(field_6404.method_19538());
        // The yaw toward the mate is atan2(-x, z) of the offset in degrees, so an offset straight
        // along +z gives 0.
        float targetYaw = (float)Math.toDegrees(Math.atan2(-toMate.field_1352, toMate.field_1350));
        field_6404.method_36456(class_3532.method_15388(field_6404.method_36454(), targetYaw, 6F));
        field_6404.field_6283 = field_6404.method_36454();

        if (withinMatingReach(field_6404, field_6406)) {
            field_6404.method_5942().method_6340();
            boolean facing = Math.abs(class_3532.method_15393(targetYaw - field_6404.method_36454())) < 25F;
            float mateYaw = class_3532.method_15393(targetYaw + 180F);
            boolean mateFacing = Math.abs(class_3532.method_15393(mateYaw - field_6406.method_36454())) < 25F;
            // Because of short-circuiting, togetherTicks rises only on ticks when both face within
            // 25 degrees, and it resets only on leaving reach. method_6249 therefore runs at the
            // 60th such tick and again every 10 ticks after.
            if (facing && mateFacing && ++togetherTicks >= 60 && togetherTicks % 10 == 0) {
                method_6249();
            }
        } else {
            // journeyTicks is already 1 on the first tick, so the % 10 == 1 test re-paths at once
            // and then at ticks 11, 21 and so on.
            togetherTicks = 0;
            // Re-path every 10 ticks or whenever navigation has gone idle.
            if (journeyTicks % 10 == 1 || field_6404.method_5942().method_6357()) {
                field_6404.method_5942().method_6335(field_6406, speed);
            }
        }
    }

    /** Horizontal gap between the bounding boxes plus height difference, and line of sight between the pair. */
    public static boolean withinMatingReach(class_1429 first, class_1429 second) {
        class_238 a = first.method_5829();
        class_238 b = second.method_5829();
        // The gap on each horizontal axis is zero when the boxes overlap; for example, a
        // field_1323 of 5 against the other box's field_1320 of 3 gives 2. dy stays signed.
        double dx = Math.max(0D, Math.max(a.field_1323 - b.field_1320, b.field_1323 - a.field_1320));
        double dz = Math.max(0D, Math.max(a.field_1321 - b.field_1324, b.field_1321 - a.field_1324));
        double dy = first.method_23318() - second.method_23318();
        return DragonBreedingRules.withinMatingReach(dx, dz, dy)
                && first.method_6057(second);
    }
}
