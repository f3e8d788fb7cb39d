/*
 * Builds DragonImpactPayload messages and sends them through BDANetwork to every player tracking
 * the block that contains the contact point. When the projectile's world is not a class_3218, each
 * method sends nothing. send carries a kind and a radius, while sendSpine and sendFire add a
 * surface normal and a flag saying whether a block was hit. Each payload carries the projectile's
 * UUID and the key of its world.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.network.dragon.DragonImpactPayload;

import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3965;

/**
 * Sends projectile impact payloads to all players tracking the impact position.
 */
public final class DragonImpactDelivery {
    private DragonImpactDelivery() {}

    /**
     * Plain impact with a caller-chosen kind and radius and no normal.
     */
    public static void send(class_1676 projectile, class_243 contact, int kind, float radius) {
        if (projectile.method_37908() instanceof class_3218 level) {
            BDANetwork.sendToAllPlayersTrackingBlock(level, class_2338.method_49638(contact),
                    new DragonImpactPayload(projectile.method_5667(), level.method_27983().method_29177(),
                            kind, contact.field_1352, contact.field_1351, contact.field_1350, radius));
        }
    }

    /**
     * Spine impacts always use kind 3 and radius 0, with the normal supplied by the caller.
     */
    public static void sendSpine(class_1676 projectile, class_243 contact, class_243 normal, boolean blockContact) {
        if (projectile.method_37908() instanceof class_3218 level) {
            BDANetwork.sendToAllPlayersTrackingBlock(level, class_2338.method_49638(contact),
                    new DragonImpactPayload(projectile.method_5667(), level.method_27983().method_29177(), 3,
                            contact.field_1352, contact.field_1351, contact.field_1350, 0.0F,
                            (float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350,
                            blockContact));
        }
    }

    /**
     * The normal is derived by outwardNormal rather than passed in, and the block flag comes from
     * the hit type.
     */
    public static void sendFire(class_1676 projectile, class_239 hit, int kind) {
        class_243 normal = outwardNormal(hit, projectile.method_18798());
        class_243 point = hit.method_17784();
        if (projectile.method_37908() instanceof class_3218 level) {
            BDANetwork.sendToAllPlayersTrackingBlock(level, class_2338.method_49638(point),
                    new DragonImpactPayload(projectile.method_5667(), level.method_27983().method_29177(), kind,
                            point.field_1352, point.field_1351, point.field_1350, 0.0F, (float) normal.field_1352,
                            (float) normal.field_1351, (float) normal.field_1350, hit instanceof class_3965));
        }
    }

    /**
     * Block hits use the struck face's unit vector; otherwise the result is the reversed,
     * normalized motion, so motion of (0, -2, 0) gives (0, 1, 0). Motion that is non-finite or has
     * a squared length of at most 1e-8 falls back to straight up.
     */
    static class_243 outwardNormal(class_239 hit, class_243 motion) {
        if (hit instanceof class_3965 block) {
            return class_243.method_24954(block.method_17780().method_10163());
        }
        return Double.isFinite(motion.method_1027()) && motion.method_1027() > 1.0E-8D
                ? motion.method_1029().method_1021(-1.0D) : new class_243(0.0D, 1.0D, 0.0D);
    }
}
