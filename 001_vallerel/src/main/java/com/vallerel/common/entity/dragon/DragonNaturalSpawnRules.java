/*
 * Gates natural dragon spawns. Each species check runs the dimension test, the species' own rule
 * from its entity class, a ground test for the species that have one, and the separation scan.
 * They are joined with &&, so the entity scan runs only after the earlier tests pass. Two spawn
 * reasons count as natural; for any other reason the dimension, ground and separation tests return
 * true, leaving the species rule alone in force. hasOpenBodySite checks ground and body-box
 * collisions whatever the reason.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1299;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

/** Shared gates for natural dragon spawns; other spawn reasons bypass them. */
public final class DragonNaturalSpawnRules {

    /**
     * Horizontal radius in blocks, measured from the block centre and compared squared against
     * 9216.
     */
    public static final double MINIMUM_SEPARATION = 96.0D;

    private DragonNaturalSpawnRules() {
    }

    public static boolean checkNightFury(
            final net.minecraft.class_1299<? extends net.minecraft.class_1429> type,
            final net.minecraft.class_1936 level, final net.minecraft.class_3730 reason,
            final class_2338 pos, final net.minecraft.class_5819 random) {
        // The Night Fury check has no ground test, so only its own rule constrains the ground.
        return allowsNaturalDimension(level, reason)
                && DragonEntity.checkNightFurySpawnRules(type, level, reason, pos, random)
                && isSeparated(level, reason, pos);
    }

    public static boolean checkNadder(
            final net.minecraft.class_1299<? extends net.minecraft.class_1429> type,
            final net.minecraft.class_1936 level, final net.minecraft.class_3730 reason,
            final class_2338 pos, final net.minecraft.class_5819 random) {
        return allowsNaturalDimension(level, reason)
                && DeadlyNadderEntity.checkSpawnRules(type, level, reason, pos, random)
                && validNaturalGround(level, reason, pos, false) && isSeparated(level, reason, pos);
    }

    public static boolean checkGronckle(
            final net.minecraft.class_1299<? extends net.minecraft.class_1429> type,
            final net.minecraft.class_1936 level, final net.minecraft.class_3730 reason,
            final class_2338 pos, final net.minecraft.class_5819 random) {
        return allowsNaturalDimension(level, reason)
                && GronckleEntity.checkSpawnRules(type, level, reason, pos, random)
                && validNaturalGround(level, reason, pos, true) && isSeparated(level, reason, pos);
    }

    /**
     * These are the only reasons treated as natural; every reason-aware gate below passes all
     * others.
     */
    private static boolean natural(final net.minecraft.class_3730 reason) {
        return reason == net.minecraft.class_3730.field_16459
                || reason == net.minecraft.class_3730.field_16472;
    }

    private static boolean allowsNaturalDimension(
            final net.minecraft.class_1936 level, final net.minecraft.class_3730 reason) {
        // A natural spawn in a level that is not a class_5425 is refused. Otherwise the key
        // reached through method_8410().method_27983() must equal class_1937.field_25179.
        return !natural(reason)
                || level instanceof net.minecraft.class_5425 server
                && allowsNaturalDimension(server.method_8410().method_27983(), reason);
    }

    static boolean allowsNaturalDimension(
            final net.minecraft.class_5321<net.minecraft.class_1937> dimension,
            final net.minecraft.class_3730 reason) {
        // Package-visible form that takes the dimension key directly.
        return !natural(reason) || dimension.equals(net.minecraft.class_1937.field_25179);
    }

    private static boolean validNaturalGround(final net.minecraft.class_1936 level,
                                              final net.minecraft.class_3730 reason,
                                              final class_2338 pos, final boolean gronckle) {
        if (!natural(reason)) {
            return true;
        }
        // The state at pos.method_10074() is what the code checks as ground.
        final var ground = level.method_8320(pos.method_10074());
        if (ground.method_26164(net.minecraft.class_3481.field_15503)
                || ground.method_26164(net.minecraft.class_3481.field_15475)) {
            return false;
        }
        // Only the Gronckle also needs rocky ground; other species pass once the two excluded
        // constants are ruled out.
        return !gronckle || isRockyGround(ground);
    }

    public static boolean isRockyGround(final net.minecraft.class_2680 ground) {
        // True when the state matches any of the five class_3481 constants or is one of the three
        // class_2246 constants.
        return ground.method_26164(net.minecraft.class_3481.field_25806)
                || ground.method_27852(net.minecraft.class_2246.field_10255)
                || ground.method_27852(net.minecraft.class_2246.field_27114)
                || ground.method_27852(net.minecraft.class_2246.field_27165)
                || ground.method_26164(net.minecraft.class_3481.field_29193)
                || ground.method_26164(net.minecraft.class_3481.field_28988)
                || ground.method_26164(net.minecraft.class_3481.field_29195)
                || ground.method_26164(net.minecraft.class_3481.field_29194);
    }

    /**
     * Whether the ground is allowed and the type's body box at the position is free of collisions.
     */
    public static boolean hasOpenBodySite(
            final net.minecraft.class_1299<? extends net.minecraft.class_1429> type,
            final net.minecraft.class_1936 level, final class_2338 pos) {
        final var ground = level.method_8320(pos.method_10074());
        if (ground.method_26164(net.minecraft.class_3481.field_15503)
                || ground.method_26164(net.minecraft.class_3481.field_15475)) {
            return false;
        }
        // The box is centred on the block centre and spans the type's comp_2185 width on x and z;
        // a width of 2.0 at block x 10 spans 9.5 to 11.5.
        final var halfWidth = type.method_18386().comp_2185() * 0.5D;
        final var centerX = pos.method_10263() + 0.5D;
        final var centerZ = pos.method_10260() + 0.5D;
        // Starts 0.01 above pos y, keeping the box off a surface at exactly that height, and rises
        // by the type's comp_2186 height.
        final var body = new net.minecraft.class_238(
                centerX - halfWidth, pos.method_10264() + 0.01D,
                centerZ - halfWidth, centerX + halfWidth,
                pos.method_10264() + type.method_18386().comp_2186(), centerZ + halfWidth);
        // The site is open only when method_20812 yields nothing for the box.
        return !level.method_20812(null, body).iterator().hasNext();
    }

    /**
     * Natural spawns need no other living, untamed dragon within the separation radius.
     */
    private static boolean isSeparated(
            final net.minecraft.class_1936 level, final net.minecraft.class_3730 reason,
            final class_2338 pos) {
        if (!natural(reason)) {
            return true;
        }
        final var x = pos.method_10263() + 0.5D;
        final var z = pos.method_10260() + 0.5D;
        // A square box 192 blocks across, spanning from method_31607 to method_31600; the
        // predicate then trims it to a circle.
        final var area = new net.minecraft.class_238(
                x - MINIMUM_SEPARATION, level.method_31607(), z - MINIMUM_SEPARATION,
                x + MINIMUM_SEPARATION, level.method_31600(), z + MINIMUM_SEPARATION);
        // A candidate must be a DragonLifeStageHost, pass method_5805, fail method_6181 and lie
        // strictly inside the radius. One 70 blocks east and 70 south is inside the box, but 9800
        // > 9216, so it does not block.
        return level.method_8390(net.minecraft.class_1321.class, area, dragon ->
                dragon instanceof DragonLifeStageHost && dragon.method_5805()
                        && !dragon.method_6181() && Math.pow(dragon.method_23317() - x, 2)
                        + Math.pow(dragon.method_23321() - z, 2) < MINIMUM_SEPARATION * MINIMUM_SEPARATION)
                .isEmpty();
    }
}
