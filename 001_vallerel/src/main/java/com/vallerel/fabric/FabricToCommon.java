/*
 * Maps the common pack activation setting onto Fabric's ResourcePackActivationType when
 * registerDefaultPacks registers built-in packs.
 */
package com.vallerel.fabric;

import com.vallerel.common.BDAImplementation;

import net.fabricmc.fabric.api.resource.ResourcePackActivationType;

public final class FabricToCommon {
    public static ResourcePackActivationType packActivation(BDAImplementation.PackActivation pActivation) {
        return switch (pActivation) {
            // DISABLED maps to NORMAL, so the pack is offered but not enabled by default.
            case DISABLED -> ResourcePackActivationType.NORMAL;
            case ENABLED -> ResourcePackActivationType.DEFAULT_ENABLED;
            case ALWAYS_ENABLED -> ResourcePackActivationType.ALWAYS_ENABLED;
        };
    }
}
