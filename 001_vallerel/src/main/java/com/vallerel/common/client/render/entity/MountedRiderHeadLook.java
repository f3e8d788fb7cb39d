package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;

import java.util.UUID;

/// Bounded rider head look offset relative to the vehicle body.
///
/// Time-based smoothing limits the turn rate, and once a side is chosen, targets far behind the
/// rider keep that side instead of flipping sign.
final class MountedRiderHeadLook
{
	static final double MAX_YAW = Math.toRadians(85.0);
	static final double MAX_PITCH = Math.toRadians(75.0);
	static final double YAW_PER_TICK = Math.toRadians(12.0);
	static final double PITCH_PER_TICK = Math.toRadians(10.0);

	private static final double REAR_SIDE_HOLD = Math.toRadians(140.0);

	private UUID vehicle;
	private double time = Double.NaN;
	private double yaw;
	private double pitch;

	/// Returns [bodyWorld] turned by the smoothed yaw and pitch toward [gazeWorld].
	FlightQuaternion sample(UUID vehicleId, double tickTime, FlightQuaternion bodyWorld,
		FlightQuaternion gazeWorld)
	{
		FlightVector local = bodyWorld.inverseRotate(gazeWorld.forward());
		// Resets on a new vehicle, on the first sample, if time goes backwards, or after a gap
		// over 10 ticks, to avoid smoothing across those breaks.
		boolean reset = !vehicleId.equals(this.vehicle) || !Double.isFinite(this.time)
			|| tickTime < this.time || tickTime - this.time > 10.0;
		double horizontal = Math.hypot(local.x(), local.z());
		// Near-vertical gaze has no stable heading, so the previous yaw is kept (0 after a reset).
		double requestedYaw = horizontal < 0.02
			? (reset ? 0.0 : this.yaw)
			: Math.atan2(local.x(), local.z());
		// Past 140° either side, keep the current side's sign so a target straight behind does not
		// make the head swing across.
		if (!reset && Math.abs(requestedYaw) > REAR_SIDE_HOLD
			&& Math.abs(this.yaw) > 1e-6)
		{
			requestedYaw = Math.copySign(Math.abs(requestedYaw), this.yaw);
		}

		double targetYaw = Math.clamp(requestedYaw, -MAX_YAW, MAX_YAW);
		double targetPitch = Math.clamp(Math.atan2(-local.y(), horizontal), -MAX_PITCH, MAX_PITCH);
		if (reset)
		{
			this.yaw = targetYaw;
			this.pitch = targetPitch;
		}
		else
		{
			double elapsed = Math.max(0.0, tickTime - this.time);
			// Exponential approach with a 1.5-tick time constant; after 1.5 ticks about 63% of the
			// gap is covered before the rate clamp.
			double response = -Math.expm1(-elapsed / 1.5);
			// Rate limits scale with elapsed time, e.g. 12° per tick for yaw.
			this.yaw += Math.clamp((targetYaw - this.yaw) * response,
				-YAW_PER_TICK * elapsed, YAW_PER_TICK * elapsed);
			this.pitch += Math.clamp((targetPitch - this.pitch) * response,
				-PITCH_PER_TICK * elapsed, PITCH_PER_TICK * elapsed);
		}

		this.vehicle = vehicleId;
		this.time = tickTime;
		return bodyWorld
			.multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_UP, this.yaw))
			.multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, this.pitch));
	}
}
