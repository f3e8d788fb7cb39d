/*
 * Serializes a mounted anatomy frame to and from a network buffer, field by field, in a fixed
 * order that read must mirror exactly. write emits a presence flag, the composition version and
 * the rig fingerprint ahead of the frame data. read accepts versions 2 and 3 and rejects any
 * fingerprint other than the static rig's. The clock helpers encode animation clocks, sending the
 * transition source pose as per-channel differences from the rig's rest pose. The support helpers
 * collapse an all-zero support array to a single flag.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedAnatomyFrame;
import com.vallerel.common.entity.dragon.MountedAuthoredAnimationClock;
import com.vallerel.common.entity.dragon.MountedAuthoredPose;
import com.vallerel.common.entity.dragon.MountedAuthoredRig;
import com.vallerel.common.entity.dragon.MountedRiderIntent;
import com.vallerel.common.entity.dragon.NightFuryFlightAnimationRules;

import net.minecraft.class_9129;

public final class MountedAnatomyCodec {
	public static final int MAXIMUM_ENCODED_BYTES = 12_000;
	/**
	 * write always sends this value. read also accepts 2, whose frames lack the separate gaze
	 * start vector.
	 */
	private static final int COMPOSITION_VERSION = 3;
	/**
	 * Both directions share this rig. read checks the fingerprint before it interprets any pose
	 * channels against REST, so a frame from a differing rig is rejected rather than restored onto
	 * the wrong rest pose.
	 */
	private static final MountedAuthoredRig RIG = MountedAuthoredRig.nightFury();
	/**
	 * Rest pose channel values. Channels equal to these are left off the wire and are restored
	 * from a clone on read.
	 */
	private static final float[] REST = RIG.restPose().networkValues();

	private MountedAnatomyCodec() {
	}

	/**
	 * A null frame writes only the false presence flag. The response array is written at whatever
	 * length the frame gives, but read always takes eight values and four each of motion, velocity
	 * and target. The frame must supply exactly those counts for the stream to stay aligned.
	 */
	public static void write(final class_9129 buffer, final MountedAnatomyFrame anatomy) {
		buffer.method_52964(anatomy != null);
		if (anatomy == null) return;
		buffer.method_10804(COMPOSITION_VERSION);
		buffer.method_10788(RIG.fingerprint(), 64);
		buffer.method_10791(anatomy.tick());
		buffer.method_10791(anatomy.epoch());
		clock(buffer, anatomy.base());
		clock(buffer, anatomy.action());
		buffer.method_53002(anatomy.actionSequence());
		buffer.method_53002(anatomy.blinkSequence());
		buffer.method_52940(anatomy.blinkPhase());
		buffer.method_52964(anatomy.blinking());
		buffer.method_52964(anatomy.airborne());
		// The route goes as a one-byte ordinal. read rejects ordinals at or past the enum size, so
		// the order of the Route constants must agree on both sides.
		buffer.method_52997(anatomy.route().ordinal());
		buffer.method_52997(anatomy.intent().flags());
		buffer.method_52940(anatomy.rawGaze().x());
		buffer.method_52940(anatomy.rawGaze().y());
		buffer.method_52940(anatomy.rawGaze().z());
		buffer.method_52940(anatomy.rawGazeStart().x());
		buffer.method_52940(anatomy.rawGazeStart().y());
		buffer.method_52940(anatomy.rawGazeStart().z());
		buffer.method_52940(anatomy.stageCadence());
		for (final var value : anatomy.response()) buffer.method_52940(value);
		for (final var values : new double[][]{anatomy.motion(), anatomy.velocity(), anatomy.target()}) {
			for (final var value : values) buffer.method_52940(value);
		}
		support(buffer, anatomy.supportStart());
		support(buffer, anatomy.supportEnd());
	}

	/**
	 * Returns null when the presence flag is false. It throws IllegalArgumentException for an
	 * unsupported version, a fingerprint mismatch, an unknown route ordinal, or stray mask bits in
	 * a source pose.
	 */
	public static MountedAnatomyFrame read(final class_9129 buffer) {
		if (!buffer.readBoolean()) return null;
		final int version = buffer.method_10816();
		if (version != 2 && version != 3)
			throw new IllegalArgumentException("Mounted action composition version differs");
		final var fingerprint = buffer.method_10800(64);
		if (!RIG.fingerprint().equals(fingerprint))
			throw new IllegalArgumentException("Mounted authored rig resource fingerprint differs");
		final var tick = buffer.method_10792();
		final var epoch = buffer.method_10792();
		final var base = clock(buffer);
		final var action = clock(buffer);
		final var sequence = buffer.readInt();
		final var blinkSequence = buffer.readInt();
		final var blinkPhase = buffer.readDouble();
		final var blinking = buffer.readBoolean();
		final var airborne = buffer.readBoolean();
		final var route = buffer.readUnsignedByte();
		if (route >= NightFuryFlightAnimationRules.Route.values().length)
			throw new IllegalArgumentException("Unknown anatomy route");
		final var intent = MountedRiderIntent.fromFlags(buffer.readUnsignedByte());
		final var gaze = new FlightVector(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		// Version 2 frames carry no separate gaze start and reuse the current gaze.
		final var gazeStart = version >= COMPOSITION_VERSION
			? new FlightVector(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()) : gaze;
		final var cadence = buffer.readDouble();
		final var response = new double[8];
		final var motion = new double[4];
		final var velocity = new double[4];
		final var target = new double[4];
		for (var index = 0; index < response.length; index += 1) response[index] = buffer.readDouble();
		for (final var values : new double[][]{motion, velocity, target}) {
			for (var index = 0; index < values.length; index += 1) values[index] = buffer.readDouble();
		}
		// Java evaluates arguments left to right, so the two support(buffer) calls read the start
		// block and then the end block, matching write's order. The gaze start is applied
		// afterwards through withGazeStart.
		return new MountedAnatomyFrame(tick, epoch, base, action, sequence, blinkSequence, blinkPhase, blinking,
			airborne, NightFuryFlightAnimationRules.Route.values()[route], intent, gaze, cadence, response[0], response[1],
			response[2], response[3], response[4], response[5], response[6], response[7], motion, velocity, target,
			support(buffer), support(buffer)).withGazeStart(gazeStart);
	}

	/**
	 * A null clock writes only a false flag. The clip name is capped at 32 characters on both
	 * sides. The source pose must have no more channels than REST, because each channel is
	 * compared with REST at the same index.
	 */
	private static void clock(final class_9129 buffer, final MountedAuthoredAnimationClock clock) {
		buffer.method_52964(clock != null);
		if (clock == null) return;
		buffer.method_10788(clock.clip(), 32);
		buffer.method_52940(clock.phaseTicks());
		buffer.method_52940(clock.cadence());
		buffer.method_52940(clock.transitionAgeTicks());
		buffer.method_52940(clock.transitionLengthTicks());
		final var source = clock.transitionSource();
		buffer.method_52964(source != null);
		if (source == null) return;
		// Each block of 64 channels is a bit mask followed by only the values that differ from the rest pose.
		final var values = source.networkValues();
		// With 70 channels, two blocks are written. Block 0 covers channels 0–63, and block 1
		// covers 64–69 with a mask that uses only bits 0–5.
		for (var start = 0; start < values.length; start += Long.SIZE) {
			var mask = 0L;
			for (var bit = 0; bit < Long.SIZE && start + bit < values.length; bit += 1) {
				if (values[start + bit] != REST[start + bit]) mask |= 1L << bit;
			}
			buffer.method_52974(mask);
			for (var bit = 0; bit < Long.SIZE && start + bit < values.length; bit += 1) {
				if ((mask & (1L << bit)) != 0L) buffer.method_52941(values[start + bit]);
			}
		}
	}

	/**
	 * Rebuilds the source pose from a clone of REST, overwriting only the channels whose mask bit
	 * is set, then restores the clock through the rig.
	 */
	private static MountedAuthoredAnimationClock clock(final class_9129 buffer) {
		if (!buffer.readBoolean()) return null;
		final var clip = buffer.method_10800(32);
		final var phase = buffer.readDouble();
		final var cadence = buffer.readDouble();
		final var blend = buffer.readDouble();
		final var length = buffer.readDouble();
		MountedAuthoredPose source = null;
		if (buffer.readBoolean()) {
			// Cloning leaves the shared REST array unchanged from one decode to the next.
			final var values = REST.clone();
			for (var start = 0; start < values.length; start += Long.SIZE) {
				final var mask = buffer.readLong();
				// In a final partial block, any bit beyond the remaining channel count is
				// rejected. With 70 channels, block 1 holds 6, so mask >>> 6 must be zero.
				if (values.length - start < Long.SIZE && (mask >>> (values.length - start)) != 0L)
					throw new IllegalArgumentException("Excess source pose channels");
				for (var bit = 0; bit < Long.SIZE && start + bit < values.length; bit += 1) {
					if ((mask & (1L << bit)) != 0L) values[start + bit] = buffer.readFloat();
				}
			}
			source = MountedAuthoredPose.fromNetwork(RIG, values);
		}
		return MountedAuthoredAnimationClock.restore(RIG, clip, phase, cadence, source, blend, length);
	}

	/**
	 * Sends one false flag when every value compares equal to zero, with -0.0F counting as zero.
	 * Otherwise it sends the flag plus every value as a float. The array length must equal
	 * SUPPORT_VALUES so that read consumes the same count.
	 */
	private static void support(final class_9129 buffer, final float[] values) {
		var nonzero = false;
		for (final var value : values) nonzero |= value != 0.0F;
		buffer.method_52964(nonzero);
		if (!nonzero) return;
		for (final var value : values) buffer.method_52941(value);
	}

	/**
	 * An absent block decodes to a fresh all-zero array of SUPPORT_VALUES length, never null.
	 */
	private static float[] support(final class_9129 buffer) {
		final var values = new float[MountedAnatomyFrame.SUPPORT_VALUES];
		if (!buffer.readBoolean()) return values;
		for (var index = 0; index < values.length; index += 1) values[index] = buffer.readFloat();
		return values;
	}
}
