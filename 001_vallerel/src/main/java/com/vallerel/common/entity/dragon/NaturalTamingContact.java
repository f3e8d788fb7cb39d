/*
 * Computes where the player's reaching palm sits and which way it faces, then decides whether a
 * dragon may touch it. The hand anchor and the approach normal both turn the body yaw toward the
 * aim by at most 70 degrees. canContact feeds them, with the dragon's neutral snout position, into
 * DragonSnoutLocator.solve. Beginning contact demands a pose with extra margin, while continuing
 * contact only needs a reachable one. plantedHeading runs a list of headings through the beginning
 * test to find one the dragon can hold.
 */
package com.vallerel.common.entity.dragon;

import java.util.OptionalDouble;
import java.util.function.DoublePredicate;

import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class NaturalTamingContact {
    /** Render scale of the player model (15/16). */
    public static final float PLAYER_RENDER_SCALE = 15.0F / 16.0F;
    /** Player-model base height. */
    public static final float PLAYER_MODEL_BASE = 1.501F;
    /** Palm distance from the arm pivot, in model pixels. */
    public static final float PALM_MODEL_Y = 9F;
    /** Upward angle, in radians, of the reaching arm. */
    public static final float REACH_ELEVATION = 0.14F;
    /** Extra position margin required before contact may begin. */
    public static final double APPROACH_POSITION_MARGIN = 0.08D;

    private NaturalTamingContact() {
    }

    public static class_243 handAnchor(class_1657 player, float delta) {
        // Use the interpolated body orientation so every caller computes the same
        // hand anchor for a given partial tick.
        float bodyYaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
        return handAnchor(player.method_30950(delta), bodyYaw, player.method_5705(delta),
            player.method_6068(), player.method_55693());
    }

    /**
     * Places the shoulder 1.376 blocks up and 5/16 of a block to one side, both times the render
     * and view scale, then reaches the palm out along the aim heading, tilted up by
     * REACH_ELEVATION. With viewScale 1 the scale is 0.9375: the shoulder sits 1.29 up and 0.293
     * aside, and the 0.527 palm radius adds 0.522 forward and 0.074 up.
     */
    static class_243 handAnchor(class_243 player, float bodyYaw, float aimDegrees, class_1306 arm, float viewScale) {
        class_243 forward = horizontalForward(bodyYaw);
        // Perpendicular to forward in the horizontal plane; the arm passed in only flips the sign
        // of the sideways offset.
        class_243 right = new class_243(-forward.field_1350, 0, forward.field_1352);
        // The aim is taken relative to the body, wrapped, and clamped to 70 degrees: body yaw 0
        // with aim 100 gives an upper-body yaw of 70.
        float upperBodyYaw = bodyYaw
            + class_3532.method_15363(class_3532.method_15393(aimDegrees - bodyYaw), -70F, 70F);
        class_243 aim = horizontalForward(upperBodyYaw);
        double scale = PLAYER_RENDER_SCALE * viewScale;
        // Shoulder height of an unscaled player, in blocks.
        class_243 shoulder = player.method_1031(0D, 1.376F * scale, 0D)
            .method_1019(right.method_1021((arm == class_1306.field_6183 ? 5 : -5) * scale / 16D));
        double radius = PALM_MODEL_Y * scale / 16D;
        double contactAngle = REACH_ELEVATION;
        return shoulder.method_1019(aim.method_1021(radius * Math.cos(contactAngle)))
            .method_1031(0D, radius * Math.sin(contactAngle), 0D);
    }

    /**
     * Unit horizontal vector (-sin, 0, cos) for a yaw in degrees; plantedHeading inverts it with
     * atan2(-x, z).
     */
    private static class_243 horizontalForward(float yaw) {
        double angle = Math.toRadians(yaw);
        return new class_243(-Math.sin(angle), 0D, Math.cos(angle));
    }

    public static class_243 outwardTowardPlayer(class_1657 player, float delta) {
        float bodyYaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
        return handApproachNormal(bodyYaw, player.method_5705(delta));
    }

    /**
     * Uses the same clamped upper-body heading as handAnchor, but points back along it and down by
     * REACH_ELEVATION, giving a unit vector opposite to the palm's reach.
     */
    static class_243 handApproachNormal(float bodyYaw, float aimDegrees) {
        float upperBodyYaw = bodyYaw
            + class_3532.method_15363(class_3532.method_15393(aimDegrees - bodyYaw), -70F, 70F);
        return horizontalForward(upperBodyYaw)
            .method_1021(-Math.cos(REACH_ELEVATION)).method_1031(0D, -Math.sin(REACH_ELEVATION), 0D);
    }

    public static boolean canContact(class_1308 dragon, class_1657 player) {
        return canContact(dragon, player, false, dragon.field_6283);
    }

    public static boolean canBeginContact(class_1308 dragon, class_1657 player) {
        return canBeginContactAtYaw(dragon, player, dragon.field_6283);
    }

    public static boolean canBeginContactAtYaw(class_1308 dragon, class_1657 player, float bodyYaw) {
        return Float.isFinite(bodyYaw) && canContact(dragon, player, true, bodyYaw);
    }

    /**
     * Finds a body heading from which contact may begin. The retained heading,
     * the heading toward the hand, the current heading and the player's hand
     * heading are tried first, then headings up to 60 degrees either side of
     * the direct one.
     */
    public static OptionalDouble plantedHeading(class_1308 dragon, class_1657 player, float incrementallySafeYaw) {
        // Delta 1 matches the hand anchor and normal used inside canContact, so a heading found
        // here is tested against the same hand.
        class_243 hand = handAnchor(player, 1F);
        class_243 normal = outwardTowardPlayer(player, 1F);
        // This heading's forward vector matches the normal's horizontal part, which is the
        // upper-body yaw plus 180, facing back along the player's reach.
        float playerAlignedYaw = (float) Math.toDegrees(Math.atan2(-normal.field_1352, normal.field_1350));
        return plantedHeading(dragon.method_19538(), hand, dragon.field_6283, playerAlignedYaw, incrementallySafeYaw,
            candidate -> canBeginContactAtYaw(dragon, player, (float) candidate)
                && (!(dragon instanceof DragonEntity body)
                || Math.abs(class_3532.method_15393(DragonGroundCollision.clearHeading(body, (float) candidate)
                - (float) candidate)) < 0.01F));
    }

    static OptionalDouble plantedHeading(class_243 dragon, class_243 hand, float currentYaw, float playerAlignedYaw,
                                         float incrementallySafeYaw, DoublePredicate accepts) {
        class_243 outward = hand.method_1020(dragon);
        // An offset that is not finite, or whose measured length falls below 1.0E-8, gives no
        // direction to turn toward, so no heading is returned.
        if (!Double.isFinite(outward.method_1027()) || outward.method_37268() < 1.0E-8D) {
            return OptionalDouble.empty();
        }
        float directYaw = (float) Math.toDegrees(Math.atan2(-outward.field_1352, outward.field_1350));
        // The order sets the priority: the first finite candidate that the predicate accepts wins.
        // Candidates are not wrapped, so a direct yaw of 170 produces offsets such as 185 and 230.
        float[] candidates = {
            incrementallySafeYaw, directYaw, currentYaw, playerAlignedYaw,
            directYaw + 15F, directYaw - 15F,
            directYaw + 30F, directYaw - 30F,
            directYaw + 45F, directYaw - 45F,
            directYaw + 60F, directYaw - 60F,
        };
        for (float candidate : candidates) {
            if (Float.isFinite(candidate) && accepts.test(candidate)) {
                return OptionalDouble.of(candidate);
            }
        }
        return OptionalDouble.empty();
    }

    /**
     * Beginning contact needs a reachable pose within 0.12 of the target, against the 0.20 allowed
     * once contact is under way.
     */
    static boolean hasApproachMargin(NaturalTamingContactPose.Result result) {
        return result.reachable() && result.error() <= NaturalTamingContactPose.MAXIMUM_POSITION_ERROR
            - APPROACH_POSITION_MARGIN;
    }

    /**
     * The chain rejects on a set of player and dragon state checks, a vertical player speed above
     * 0.08, and overlap probes with the box moved 0.08 down for the player (0.05 for the dragon)
     * when method_24828 is false.
     */
    private static boolean canContact(class_1308 dragon, class_1657 player, boolean beginning, float bodyYaw) {
        if (player == null || !player.method_5805() || player.method_7337() || player.method_7325()
            || player.method_5624() || !player.method_6047().method_7960() || player.method_5816()
            || player.method_6128() || Math.abs(player.method_18798().field_1351) > 0.08D
            || (!player.method_24828() && player.method_37908().method_52569(player,
            player.method_5829().method_989(0D, -0.08D, 0D)))
            || dragon.method_5968() != null || !dragon.method_6057(player)
            || (!dragon.method_24828() && dragon.method_37908().method_52569(dragon,
            dragon.method_5829().method_989(0D, -0.05D, 0D))) || dragon.method_5816()) {
            return false;
        }
        class_243 dragonToPlayer = player.method_19538().method_1020(dragon.method_19538()).method_18805(1D, 0D, 1D);
        class_243 bodyForward = class_243.method_1030(0F, bodyYaw);
        // At the given yaw, the dragon must face the player within about 81 degrees (dot 0.15).
        // The test is skipped when the two are within 0.1 blocks horizontally, where the direction
        // is unstable.
        if (dragonToPlayer.method_1027() > 0.01D && bodyForward.method_1026(dragonToPlayer.method_1029()) < 0.15D) {
            return false;
        }
        class_243 playerToDragon = dragonToPlayer.method_1021(-1D).method_1029();
        class_243 playerForward = class_243.method_1030(0F, player.method_36454());
        if (!(dragon instanceof DragonLifeStageHost age)) {
            return false;
        }
        class_243 neutralSnout = DragonSnoutLocator.neutralPosition(DragonSnoutLocator.profile(dragon),
            age.getDragonLifeStage(), dragon.method_19538(), bodyYaw, dragon.method_55693());
        // This cheap pre-check rejects a neutral snout more than 2 blocks (squared distance 4)
        // from the hand before the pose solver runs.
        if (neutralSnout.method_1025(handAnchor(player, 1F)) > 4D) {
            return false;
        }
        NaturalTamingContactPose.Result contact = DragonSnoutLocator.solve(DragonSnoutLocator.profile(dragon),
            age.getDragonLifeStage(), dragon.method_19538(), bodyYaw, dragon.method_55693(),
            handAnchor(player, 1F), outwardTowardPlayer(player, 1F));
        // Beginning contact requires a pose with margin; ongoing contact only needs to stay reachable.
        if (beginning ? !hasApproachMargin(contact) : !contact.reachable()) {
            return false;
        }
        // Last, the player must look toward the dragon with a dot above 0.25, about 75 degrees off
        // or less.
        return playerForward.method_1026(playerToDragon) > 0.25D;
    }
}
