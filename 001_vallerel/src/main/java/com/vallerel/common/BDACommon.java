package com.vallerel.common;

import com.vallerel.common.api.events.BDAEvents;
import com.vallerel.common.config.ConfigManager;
import com.vallerel.common.platform.SideModManager;
import com.vallerel.core.api.Logger;

import net.minecraft.class_2561;

/**
 * Performs the common setup shared by every platform implementation.
 */
public class BDACommon {
    /**
     * Performs the early initialization of the mod, before the game is loaded into.
     *
     * @param implementation the platform-specific implementation of the mod
     */
    public void preInitialize(BDAImplementation implementation) {
        // Store the implementation
        BDAConstants.implementation = implementation;

        // Load the config
        ConfigManager.loadConfig();

        // Register defaults
        BDAConstants.implementation.registerDefaultPacks();

        // Register the registries
        BDAConstants.implementation.registerEntityTypes();
        // Blocks are registered before block entity types because the block entity suppliers call
        // get() on block entries.
        BDAConstants.implementation.registerMobEffects();
        BDAConstants.implementation.registerBlocks();
        BDAConstants.implementation.registerBlockEntityTypes();
        BDAConstants.implementation.registerItems();
        BDAConstants.implementation.registerEntityAttributes();
        BDAConstants.implementation.registerStats();
        BDAConstants.implementation.registerDataComponents();
        BDAConstants.implementation.registerWorldgenTypes();

        // Registry networking
        BDANetwork.InternalNetworkRegistry.registerServer();
    }

    /**
     * Performs the initialization of the mod, when the game is loaded into.
     */
    public void initialize() {
        // Runs after preInitialize has stored the implementation and loaded the config.
        Logger.info(class_2561.method_43470("Initializing BDA"));

        // Common side setup runs before data providers are registered and before BDA_INIT is
        // emitted to listeners.
        SideModManager.INSTANCE.initCommon();

        // Register data providers
        BDADataProvider.INSTANCE.registerDefaults();

        // Emit events
        BDAEvents.BDA_INIT.emit((Void) null);
    }
}
