/*
 * Connects the shared network layer to Fabric's client side. Outgoing packets are routed through
 * ClientPlayNetworking.send, then each server-to-client payload in NetworkRegistry gets a receiver
 * through FabricClientPacketInfo, which skips ids it has already registered.
 */
package com.vallerel.fabric.client.net;

import com.vallerel.core.api.net.NetworkRegistry;
import com.vallerel.fabric.net.FabricNetworkManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class FabricClientNetwork {
    private FabricClientNetwork() {
    }

    public static void initialize() {
        FabricNetworkManager.installClientPacketSender(ClientPlayNetworking::send);
        NetworkRegistry.getS2CPayloads().stream().map(FabricClientPacketInfo::new).forEach(FabricClientPacketInfo::registerClientHandler);
    }
}
