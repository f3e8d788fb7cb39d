package com.vallerel.core.api.net;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the packets of each direction from their providers, keyed by packet id in the order
 * they were registered; the loader's network manager registers a copy of what it holds.
 */
public final class NetworkRegistry {

	/**
	 * Insertion order is kept. Registering an id again replaces its entry but leaves it in its
	 * first position.
	 */
	private static final Map<class_2960, PacketRegisterInfo<?>> C2S_PAYLOADS = new LinkedHashMap<>();
	private static final Map<class_2960, PacketRegisterInfo<?>> S2C_PAYLOADS = new LinkedHashMap<>();

	private NetworkRegistry() {
	}

	public static synchronized void registerC2SPacketProvider(@NotNull PacketProvider.C2SPacketProvider pProvider) {
		pProvider.getC2SPacketInfoList().forEach(info -> C2S_PAYLOADS.put(info.getId(), info));
	}

	public static synchronized void registerS2CPacketProvider(@NotNull PacketProvider.S2CPacketProvider pProvider) {
		pProvider.getS2CPacketInfoList().forEach(info -> S2C_PAYLOADS.put(info.getId(), info));
	}

	@NotNull
	public static synchronized Collection<PacketRegisterInfo<?>> getC2SPayloads() {
		// A snapshot is returned, so callers can iterate without holding the lock while
		// registration goes on.
		return List.copyOf(C2S_PAYLOADS.values());
	}

	@NotNull
	public static synchronized Collection<PacketRegisterInfo<?>> getS2CPayloads() {
		return List.copyOf(S2C_PAYLOADS.values());
	}

}
