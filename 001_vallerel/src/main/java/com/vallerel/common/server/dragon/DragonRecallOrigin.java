/*
 * Records where a recall began: the owner's dimension and position at request time, the dragon's
 * location once known, and whether the dragon changed dimension along the way. Each transition
 * returns either this instance unchanged or a new record, so facts recorded earlier are never
 * overwritten.
 */
package com.vallerel.common.server.dragon;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5321;

record DragonRecallOrigin(
        class_5321<class_1937> ownerDimension,
        class_243 ownerPosition,
        class_5321<class_1937> dragonDimension,
        class_243 dragonPosition,
        boolean crossedDimension
) {
    static DragonRecallOrigin requested(class_5321<class_1937> dimension, class_243 position) {
        return new DragonRecallOrigin(dimension, position, null, null, false);
    }

    /**
     * Only the first resolution is kept. Once dragonDimension is set, later calls return this
     * unchanged.
     */
    DragonRecallOrigin resolved(class_5321<class_1937> dimension, class_243 position) {
        return dragonDimension != null
                ? this
                : new DragonRecallOrigin(ownerDimension, ownerPosition, dimension, position, crossedDimension);
    }

    DragonRecallOrigin transferred(
            class_5321<class_1937> from,
            class_5321<class_1937> to
    ) {
        // crossedDimension latches: once it is true, or when from equals to, the same record is
        // returned.
        return crossedDimension || from.equals(to)
                ? this
                : new DragonRecallOrigin(
                        ownerDimension,
                        ownerPosition,
                        dragonDimension,
                        dragonPosition,
                        true
                );
    }

    /**
     * Returns false when the dimensions differ or the dragon is unresolved. Otherwise it compares
     * the squared distance with 65536, which is 256 blocks squared, and rejects non-finite
     * results.
     */
    boolean longDistance() {
        if (!ownerDimension.equals(dragonDimension) || dragonPosition == null) {
            return false;
        }
        double distance = ownerPosition.method_1025(dragonPosition);
        return Double.isFinite(distance)
                && distance >= 65536.0D;
    }
}
