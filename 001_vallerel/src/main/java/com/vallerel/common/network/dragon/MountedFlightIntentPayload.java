/*
 * Carries one sequenced frame of rider flight input between a DragonFlightInput and the wire.
 * fromInput narrows the input's doubles to floats and toInput rebuilds a DragonFlightInput, while
 * encode and decode keep a fixed field order ending in an optional sampled world aim. Every
 * construction path, decoding included, ends in the compact constructor, so malformed input throws
 * IllegalArgumentException instead of yielding a payload. The shorter constructors only supply
 * defaults for trailing fields.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.DragonFlightInput;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedCameraAimRules;
import com.vallerel.common.entity.dragon.MountedFlightIntentValidator;
import com.vallerel.common.entity.dragon.MountedRiderIntent;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Sequenced rider-authored mounted flight input. All values are finite and bounded intents.
 */
public record MountedFlightIntentPayload(long sequence, long clientTick, float pitchRateIntent,
	float yawRateIntent, float rollIntent, float throttle, float reverseThrottle, float lateralThrust,
	float airbrake, boolean sprinting, boolean freeLook, boolean assistEnabled, float localAimX,
	float localAimY, float localAimZ, MountedRiderIntent riderIntent, boolean ascending,
	FlightVector sampledWorldAim)
	implements NetworkPacket<MountedFlightIntentPayload> {
	public static final class_2960 ID = BDAResource.resource("mounted_flight_intent_v2");
	public static final class_8710.class_9154<MountedFlightIntentPayload> TYPE = new class_8710.class_9154<>(MountedFlightIntentPayload.ID);
	public static final class_9139<class_9129, MountedFlightIntentPayload> CODEC =
		class_9139.method_56437((buffer, payload) -> payload.encode(buffer), MountedFlightIntentPayload::decode);

	/**
	 * sequence must be above zero and clientTick non-negative. Pitch, yaw, roll and lateral thrust
	 * must lie in [-1, 1], and throttle, reverse throttle and airbrake in [0, 1]. A returning gaze
	 * excludes both free look and a deliberate gaze, and a deliberate gaze needs free look. The
	 * raw aim is checked with a flag set by free look or a returning gaze. A sampled world aim is
	 * allowed only in free look and must be a unit direction. allFinite matters because this
	 * constructor gives the aim components no range test of its own.
	 */
	public MountedFlightIntentPayload {
		if (riderIntent == null || (riderIntent.returningGaze() && (freeLook || riderIntent.deliberateGaze()))
			|| (riderIntent.deliberateGaze() && !freeLook && !riderIntent.returningGaze()) || sequence <= 0L || clientTick < 0L
			|| !allFinite(pitchRateIntent, yawRateIntent, rollIntent, throttle, reverseThrottle,
			lateralThrust, airbrake, localAimX, localAimY, localAimZ) || !insideSignedUnit(pitchRateIntent)
			|| !insideSignedUnit(yawRateIntent) || !insideSignedUnit(rollIntent) || !insideUnit(throttle)
			|| !insideUnit(reverseThrottle) || !insideSignedUnit(lateralThrust) || !insideUnit(airbrake)
			|| !MountedFlightIntentValidator.validRawAim(localAimX, localAimY, localAimZ,
			freeLook || riderIntent.returningGaze())
			|| (sampledWorldAim != null && (!freeLook || !MountedCameraAimRules.unitDirection(sampledWorldAim))))
			throw new IllegalArgumentException("Mounted flight intent fields must be finite and bounded");
	}

	/**
	 * Defaults the sampled world aim to null.
	 */
	public MountedFlightIntentPayload(final long sequence, final long clientTick, final float pitchRateIntent,
		final float yawRateIntent, final float rollIntent, final float throttle, final float reverseThrottle,
		final float lateralThrust, final float airbrake, final boolean sprinting, final boolean freeLook,
		final boolean assistEnabled, final float localAimX, final float localAimY, final float localAimZ,
		final MountedRiderIntent riderIntent, final boolean ascending) {
		this(sequence, clientTick, pitchRateIntent, yawRateIntent, rollIntent, throttle,
			reverseThrottle, lateralThrust, airbrake, sprinting, freeLook, assistEnabled,
			localAimX, localAimY, localAimZ, riderIntent, ascending, null);
	}

	/**
	 * Defaults ascending to false and forwards to the constructor above.
	 */
	public MountedFlightIntentPayload(final long sequence, final long clientTick, final float pitchRateIntent,
		final float yawRateIntent, final float rollIntent, final float throttle, final float reverseThrottle,
		final float lateralThrust, final float airbrake, final boolean sprinting, final boolean freeLook,
		final boolean assistEnabled, final float localAimX, final float localAimY, final float localAimZ,
		final MountedRiderIntent riderIntent) {
		this(sequence, clientTick, pitchRateIntent, yawRateIntent, rollIntent, throttle, reverseThrottle,
			lateralThrust, airbrake, sprinting, freeLook, assistEnabled, localAimX, localAimY,
			localAimZ, riderIntent, false);
	}

	/**
	 * Defaults the rider intent to MountedRiderIntent.NONE. The constructor chain ends in the
	 * canonical constructor, so every default still passes validation.
	 */
	public MountedFlightIntentPayload(final long sequence, final long clientTick, final float pitchRateIntent,
		final float yawRateIntent, final float rollIntent, final float throttle, final float reverseThrottle,
		final float lateralThrust, final float airbrake, final boolean sprinting, final boolean freeLook,
		final boolean assistEnabled, final float localAimX, final float localAimY, final float localAimZ) {
		this(sequence, clientTick, pitchRateIntent, yawRateIntent, rollIntent, throttle, reverseThrottle,
			lateralThrust, airbrake, sprinting, freeLook, assistEnabled, localAimX, localAimY, localAimZ,
			MountedRiderIntent.NONE);
	}

	/**
	 * Values are cast to float before the bound checks, so a double just past a bound can round
	 * onto it: 1.00000001 becomes 1.0F and passes insideUnit. A null input throws before any
	 * construction.
	 */
	public static MountedFlightIntentPayload fromInput(final long clientTick, final DragonFlightInput input) {
		if (input == null) throw new IllegalArgumentException("A flight input is required");
		final var aim = input.localAimDirection();
		return new MountedFlightIntentPayload(input.sequence(), clientTick, (float)input.pitchRateIntent(),
			(float)input.yawRateIntent(), (float)input.rollIntent(), (float)input.throttle(),
			(float)input.reverseThrottle(), (float)input.lateralThrust(), (float)input.airbrake(),
			input.sprinting(), input.freeLook(), input.assistEnabled(), (float)aim.x(), (float)aim.y(),
			(float)aim.z(), input.riderIntent(), input.ascending(), input.sampledWorldAim());
	}

	/**
	 * clientTick is not passed on to the DragonFlightInput, and the two 0.0F arguments are fixed.
	 * A sampled world aim is put through normalizedOrZero before it is handed over.
	 */
	public DragonFlightInput toInput() {
		return new DragonFlightInput(sequence, pitchRateIntent, yawRateIntent, rollIntent, throttle, reverseThrottle,
			lateralThrust, airbrake, sprinting, freeLook, assistEnabled,
			new FlightVector(localAimX, localAimY, localAimZ), 0.0F, 0.0F, riderIntent, ascending,
			sampledWorldAim == null ? null : sampledWorldAim.normalizedOrZero());
	}

	/**
	 * Reads fields in exactly the order encode writes them, relying on left-to-right argument
	 * evaluation. The last boolean decides whether three more floats follow for the sampled world
	 * aim.
	 */
	private static MountedFlightIntentPayload decode(final class_9129 buffer) {
		return new MountedFlightIntentPayload(buffer.method_10792(), buffer.method_10792(), buffer.readFloat(),
			buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
			buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(),
			buffer.readFloat(), buffer.readFloat(), MountedRiderIntent.fromFlags(buffer.readUnsignedByte()),
			buffer.readBoolean(),
			buffer.readBoolean() ? new FlightVector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()) : null);
	}

	@Override public void encode(final @NotNull class_9129 buffer) {
		buffer.method_10791(this.sequence);
		buffer.method_10791(this.clientTick);
		buffer.method_52941(this.pitchRateIntent);
		buffer.method_52941(this.yawRateIntent);
		buffer.method_52941(this.rollIntent);
		buffer.method_52941(this.throttle);
		buffer.method_52941(this.reverseThrottle);
		buffer.method_52941(this.lateralThrust);
		buffer.method_52941(this.airbrake);
		buffer.method_52964(this.sprinting);
		buffer.method_52964(this.freeLook);
		buffer.method_52964(this.assistEnabled);
		buffer.method_52941(this.localAimX);
		buffer.method_52941(this.localAimY);
		buffer.method_52941(this.localAimZ);
		// The rider intent travels as its flag byte. decode reads it unsigned, so fromFlags
		// receives a value from 0 to 255.
		buffer.method_52997(this.riderIntent.flags());
		buffer.method_52964(this.ascending);
		// Presence flag for the optional aim. Its double components are narrowed to float on the
		// way out.
		buffer.method_52964(this.sampledWorldAim != null);
		if (this.sampledWorldAim != null) {
			buffer.method_52941((float)this.sampledWorldAim.x());
			buffer.method_52941((float)this.sampledWorldAim.y());
			buffer.method_52941((float)this.sampledWorldAim.z());
		}
	}

	@Override public @NotNull class_2960 getId() {return MountedFlightIntentPayload.ID;}

	/**
	 * Both bounds are inclusive. NaN fails every comparison, so it fails these tests too.
	 */
	private static boolean insideUnit(final float value) {return value >= 0.0F && value <= 1.0F;}
	private static boolean insideSignedUnit(final float value) {return value >= -1.0F && value <= 1.0F;}

	/**
	 * Returns false at the first NaN or infinite value. An empty argument list gives true.
	 */
	private static boolean allFinite(final float... values) {
		for (final var value : values) {
			if (!Float.isFinite(value)) return false;
		}
		return true;
	}
}
