/*
 * Sends one rider bite tagged with a non-negative mounted-flight input sequence, writing it
 * through the same encode method the codec calls.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Binds a rider-authored bite to a mounted-flight input sequence. */
public record MountedBitePayload(long inputSequence) implements NetworkPacket<MountedBitePayload> {
	public static final class_2960 ID = BDAResource.resource("mounted_bite");
	public static final class_8710.class_9154<MountedBitePayload> TYPE = new class_8710.class_9154<>(ID);
	/**
	 * The writer delegates to encode, so stream encoding and the codec share one layout. The
	 * reader reads the matching long back.
	 */
	public static final class_9139<class_9129, MountedBitePayload> CODEC = class_9139.method_56437(
		(buffer, payload) -> payload.encode(buffer), buffer -> new MountedBitePayload(buffer.method_10792()));

	/**
	 * Zero is allowed. A negative value throws IllegalArgumentException, whether it comes from a
	 * caller or from the decoder.
	 */
	public MountedBitePayload {
		if (inputSequence < 0L) throw new IllegalArgumentException("Input sequence cannot be negative");
	}

	@Override public void encode(final @NotNull class_9129 buffer) {
		buffer.method_10791(inputSequence);
	}

	@Override public @NotNull class_2960 getId() {return ID;}
}
