package com.vallerel.common.network.map;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * The empty request that asks the server for the requester's current Red Death chart.
 *
 * <p>Its body carries no field; encoding emits no byte and decoding rejects any byte it is given.
 */
public record RequestRedDeathMapPayload() implements NetworkPacket<RequestRedDeathMapPayload> {

	public static final class_2960 ID = BDAResource.resource("request_red_death_map");

	public static final class_8710.class_9154<RequestRedDeathMapPayload> TYPE = new class_8710.class_9154<>(ID);

	public static final class_9139<class_9129, RequestRedDeathMapPayload> CODEC =
			class_9139.method_56437(RequestRedDeathMapPayload::encodePayload, RequestRedDeathMapPayload::decode);

	/**
	 * Decoding reads nothing; the packet id alone is the whole request.
	 */
	private static RequestRedDeathMapPayload decode(class_9129 buffer) {
		// Any byte at all is rejected, so a request cannot be padded or extended by the sender.
		if (buffer.isReadable()) {
			throw new IllegalArgumentException("A Red Death map request cannot carry client-authored fields");
		}
		return new RequestRedDeathMapPayload();
	}

	@Override
	public void encode(@NotNull class_9129 buffer) {
		// The entire request type is its discriminator: this body has no data field to encode.
	}

	@Override
	public @NotNull class_2960 getId() {
		return ID;
	}

	/**
	 * Adapts the instance encode method to the codec's (buffer, value) encoder shape.
	 */
	private static void encodePayload(class_9129 buffer, RequestRedDeathMapPayload payload) {
		payload.encode(buffer);
	}
}
