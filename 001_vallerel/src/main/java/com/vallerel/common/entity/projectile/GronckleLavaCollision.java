package com.vallerel.common.entity.projectile;

import java.util.Optional;

import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Treats a start point already inside the accepted lava bounds as the contact; otherwise keeps the
 * native clip result.
 */
public final class GronckleLavaCollision {
    private GronckleLavaCollision() {}

    public static Optional<class_243> includeCurrentOverlap(boolean pLava, class_238 pAcceptedBounds, class_243 pStart,
            Optional<class_243> pNativeClip) {
        // Overlap counts only for lava; the start itself becomes the contact, so a projectile
        // already inside still registers a hit.
        return pLava && pAcceptedBounds.method_1006(pStart) ? Optional.of(pStart) : pNativeClip;
    }
}
