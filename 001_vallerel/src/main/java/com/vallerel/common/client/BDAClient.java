/*
 * Client entry point run in two stages. preInitialize stores the platform implementation
 * statically, installs breath and flap-audio client state and registers client networking.
 * initialize then logs and initializes client side mods.
 */
package com.vallerel.common.client;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.client.dragon.RedDeathFlapAudio;
import com.vallerel.common.client.render.entity.DragonBreathClientState;
import com.vallerel.common.platform.SideModManager;
import com.vallerel.core.api.Logger;

import net.minecraft.class_2561;

public class BDAClient {
    /**
     * Public static, so it holds whatever the latest preInitialize call passed and is null before
     * any call.
     */
    public static BDAClientImplementation implementation;

    public void preInitialize(BDAClientImplementation implementation) {
        BDAClient.implementation = implementation;
        DragonBreathClientState.install();
        RedDeathFlapAudio.install();
        BDANetwork.InternalNetworkRegistry.registerClient();
    }

    public void initialize() {
        Logger.info(class_2561.method_43470("Initializing BDA Client"));

        SideModManager.INSTANCE.initClient();
    }

}
