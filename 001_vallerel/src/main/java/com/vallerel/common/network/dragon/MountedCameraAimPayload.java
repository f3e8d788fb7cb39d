/*
 * Carries one sampled camera ray for a mount: its UUID, an epoch and a sequence, a first-person
 * flag, and offset and direction vectors. encode and the codec's reader share one field order.
 * Vectors travel as three floats each, so the double components of a FlightVector lose precision
 * in transit. The compact constructor rejects nulls and negative counters on both the sending and
 * the decoding side.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Sampled mounted camera view ray: offset and direction for a mount and epoch. */
public record MountedCameraAimPayload(UUID mount, long epoch, long sequence, boolean firstPerson,
    FlightVector offset, FlightVector direction) implements NetworkPacket<MountedCameraAimPayload> {
	public static final class_2960 ID = BDAResource.resource("mounted_camera_aim");
	public static final class_8710.class_9154<MountedCameraAimPayload> TYPE =
		new class_8710.class_9154<>(ID);
	/**
	 * Arguments evaluate left to right, so the two vector(buffer) calls read the offset before the
	 * direction, in the order encode wrote them.
	 */
	public static final class_9139<class_9129, MountedCameraAimPayload> CODEC = class_9139.method_56437(
		(buffer, value) -> value.encode(buffer),
		buffer -> new MountedCameraAimPayload(buffer.method_10790(), buffer.method_10792(), buffer.method_10792(),
			buffer.readBoolean(), vector(buffer), vector(buffer)));

	/**
	 * Zero is accepted for both epoch and sequence. The direction's length and the finiteness of
	 * either vector are not checked here.
	 */
	public MountedCameraAimPayload {
		if (mount == null || epoch < 0L || sequence < 0L || offset == null || direction == null)
			throw new IllegalArgumentException("Invalid mounted camera sample");
	}

	private static FlightVector vector(final class_9129 buffer) {
		return new FlightVector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	private static void write(final class_9129 buffer, final FlightVector vector) {
		buffer.method_52941((float)vector.x());
		buffer.method_52941((float)vector.y());
		buffer.method_52941((float)vector.z());
	}

	@Override public void encode(final @NotNull class_9129 buffer) {
		buffer.method_10797(mount);
		buffer.method_10791(epoch);
		buffer.method_10791(sequence);
		buffer.method_52964(firstPerson);
		write(buffer, offset);
		write(buffer, direction);
	}

	@Override public @NotNull class_2960 getId() {return ID;}
}
