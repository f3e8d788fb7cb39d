/*
 * Runs server-side start-up. initialize logs a start message, stores the given implementation in
 * the static field, and then calls SideModManager.INSTANCE.initServer().
 */
package com.vallerel.common.server;

import com.vallerel.common.platform.SideModManager;
import com.vallerel.core.api.Logger;

import net.minecraft.class_2561;

public class BDAServer implements BDAServerImplementation {
    public static BDAServerImplementation implementation;

    // ── Initialisation ────────────────────────────────────────────────────────

    public void initialize(BDAServerImplementation pImplementation) {
        class_2561 message = class_2561.method_43470("Initializing BDA Server");
        Logger.info(message);
        // The field is set before initServer runs, so anything reached from that call already sees
        // the new implementation.
        implementation = pImplementation;
        SideModManager.INSTANCE.initServer();
    }

}
