/*
 * Stops the horizontal part of a taming dragon's step when a nearby body would obstruct it,
 * keeping the vertical part, and records the block on the move control so its heading switches to
 * contact mode.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_1313;
import net.minecraft.class_243;

/** Holds the horizontal movement of a taming dragon whose step would run into a nearby body. */
public final class DragonGroundPeerMotion
{
    private DragonGroundPeerMotion() {}

    public static class_243 resolve(class_1308 mob, class_1313 type, class_243 requested)
    {
        // If any check fails, requested is returned unchanged; this covers field_9236 set on the
        // level, a non-TAMING owner or a near-zero step.
        if (type != class_1313.field_6308 || mob.method_37908().field_9236 || mob.field_5960 || mob.method_5782()
            || mob.method_5765() || mob.method_5740() || mob.method_5816() || mob.method_5771()
            || !(mob.method_5942() instanceof DragonGroundNavigation)
            || !(mob.method_5962() instanceof DragonGroundMoveControl control)
            || !(mob instanceof DragonNavigationAccess access)
            || access.autonomousNavigationOwner() != DragonNavigationSnapshot.Owner.TAMING
            || requested.method_37268() <= 1.0E-12)
            return requested;
        class_243 from = mob.method_19538();
        class_243 admitted = holdBlockedHorizontal(requested,
            step -> DragonNearbyBodies.obstructsCurrent(mob, from, from.method_1019(step)));
        // The identity test works because holdBlockedHorizontal returns the same instance when
        // nothing blocks.
        if (admitted != requested)
        {
            class_243 velocity = mob.method_18798();
            // Keeps only the vertical velocity.
            mob.method_18800(0.0, velocity.field_1351, 0.0);
            control.recordBlockedPeerStep();
        }
        return admitted;
    }

    static class_243 holdBlockedHorizontal(class_243 requested,
        Predicate<class_243> blocked)
    {
        return blocked.test(requested)
            ? new class_243(0.0, requested.field_1351, 0.0) : requested;
    }
}
