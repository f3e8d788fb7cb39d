/*
 * Dedicated-server entry point that builds a BDAServer and initializes it, passing itself as the
 * platform implementation.
 */
package com.vallerel.fabric.server;

import com.vallerel.common.server.BDAServer;
import com.vallerel.common.server.BDAServerImplementation;

import net.fabricmc.api.DedicatedServerModInitializer;

public class BDAFabricServer implements DedicatedServerModInitializer, BDAServerImplementation {
    @Override
    public void onInitializeServer() {
        BDAServer server = new BDAServer();
        server.initialize(this);
    }
}
