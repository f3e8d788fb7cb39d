/*
 * Opens the credits screen on the client thread when the payload arrives, unless a credits screen
 * is already shown, so a repeated payload does not restart its scroll.
 */
package com.vallerel.common.client.credits;

import com.vallerel.common.network.boss.RedDeathCreditsPayload;

import net.minecraft.class_310;

public final class RedDeathCreditsClientHandler {
    private RedDeathCreditsClientHandler() {
    }

    public static void handle(RedDeathCreditsPayload payload) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            if (!(minecraft.field_1755 instanceof BDACreditsScreen)) {
                minecraft.method_1507(new BDACreditsScreen());
            }
        });
    }
}
