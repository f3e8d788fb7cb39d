/*
 * Fabric entry point that creates one BDAFabric and runs its initialize().
 */
package com.vallerel.fabric;

import net.fabricmc.api.ModInitializer;

public class FabricBootstrap implements ModInitializer {
    public void onInitialize() {
        BDAFabric fabricBda = new BDAFabric();
        fabricBda.initialize();
    }
}
