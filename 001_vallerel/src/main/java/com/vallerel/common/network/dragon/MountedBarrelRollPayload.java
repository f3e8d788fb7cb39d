/*
 * Carries a single barrel-roll direction as one byte, and checks it on construction so that both
 * senders and the decoder refuse a direction DragonBarrelRollRules rejects.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.DragonBarrelRollRules;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

@Deprecated(forRemoval = false)
public record MountedBarrelRollPayload(byte direction) implements NetworkPacket<MountedBarrelRollPayload> {
	public static final class_2960 ID = BDAResource.resource("mounted_barrel_roll");
	public static final class_8710.class_9154<MountedBarrelRollPayload> TYPE = new class_8710.class_9154<>(MountedBarrelRollPayload.ID);
	public static final class_9139<class_9129, MountedBarrelRollPayload> CODEC = class_9139.method_56437(
		(buffer, payload) -> buffer.method_52997(payload.direction()),
		buffer -> new MountedBarrelRollPayload(buffer.readByte()));

	/**
	 * The byte cast runs before the compact constructor's check, so only the low eight bits count.
	 * For example, 255 becomes -1 and is judged as -1.
	 */
	public MountedBarrelRollPayload(final int direction) {
		this((byte)direction);
	}

	/**
	 * Every construction path runs this check, including the codec's decoder. A bad byte on the
	 * wire therefore throws IllegalArgumentException during decoding.
	 */
	public MountedBarrelRollPayload {
		if (!DragonBarrelRollRules.isDirection(direction))
			throw new IllegalArgumentException("Barrel-roll direction must be -1 or 1");
	}

	@Override
	public void encode(final @NotNull class_9129 pBuffer) {
		pBuffer.method_52997(direction);
	}

	@Override
	public @NotNull class_2960 getId() {
		return MountedBarrelRollPayload.ID;
	}
}
