/*
 * Carries one authoritative mounted-flight sample for a dragon entity across the network.
 * fromSnapshot flattens a MountedFlightSnapshot into primitive fields, encode and decode move
 * those fields through the buffer in one fixed order, and toSnapshot rebuilds a snapshot on the
 * receiving side. Every instance passes through the compact constructor, whether it was built
 * locally or decoded, so malformed or out-of-range values raise IllegalArgumentException instead
 * of reaching flight code. An optional anatomy frame travels with the sample and must belong to
 * the same tick and epoch as the body state.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.DragonFlightAirData;
import com.vallerel.common.entity.dragon.DragonFlightState;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedAnatomyFrame;
import com.vallerel.common.entity.dragon.MountedFlightResetGuard;
import com.vallerel.common.entity.dragon.MountedFlightSnapshot;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Position components are doubles while every other numeric component is a float, so fromSnapshot
 * narrows the state values but leaves the position as it is; anatomy may be null.
 */
public record MountedFlightSnapshotPayload(
    int entityId, long serverTick, long acknowledgedInputSequence,
    class_2960 worldIdentity, long poseEpoch,
    double positionX, double positionY, double positionZ,
    float velocityX, float velocityY, float velocityZ,
    float angularVelocityX, float angularVelocityY, float angularVelocityZ,
    float attitudeW, float attitudeX, float attitudeY, float attitudeZ,
    float thrustSpool, float airspeed, float angleOfAttackRadians,
    float sideslipRadians, float liftCoefficient, float loadFactor,
    float stallProgress, float energy, float hoverProgress,
    MountedAnatomyFrame anatomy)
    implements NetworkPacket<MountedFlightSnapshotPayload> {

  /**
   * Bounds the absolute value of each position axis on its own, not the length of the position
   * vector.
   */
  public static final double MAXIMUM_WORLD_COORDINATE = 32_000_000D;
  /**
   * Bounds the length of the velocity vector, not each axis: velocity (6, 6, 0) has a length of
   * about 8.49 and is rejected even though each axis is below 8.
   */
  public static final double MAXIMUM_NETWORK_SPEED = 8D;

  public static final class_2960 ID = BDAResource.resource("mounted_flight_snapshot");
  public static final class_8710.class_9154<MountedFlightSnapshotPayload> TYPE =
      new class_8710.class_9154<>(ID);
  /**
   * Encoding delegates to encode and decoding to decode, so both directions share one field order.
   */
  public static final class_9139<class_9129, MountedFlightSnapshotPayload> CODEC =
      class_9139.method_56437(
          (buffer, payload) -> payload.encode(buffer),
          MountedFlightSnapshotPayload::decode);

  public MountedFlightSnapshotPayload {
    // The checks short-circuit in order, and the finiteness test comes before the range tests so
    // that NaN, which fails every comparison, cannot pass a bound. Angular rates, angle of attack
    // and sideslip must lie within ±π. Airspeed and load factor must lie in [0, 16], lift
    // coefficient within ±8, and thrustSpool, stallProgress, energy and hoverProgress in [0, 1].
    if (entityId < 0 || serverTick < 0L || acknowledgedInputSequence < 0L
        || worldIdentity == null || poseEpoch < 0L
        || !MountedFlightResetGuard.rawSnapshotFinite(positionX, positionY, positionZ,
        velocityX, velocityY, velocityZ, angularVelocityX, angularVelocityY,
        angularVelocityZ, attitudeW, attitudeX, attitudeY, attitudeZ,
        thrustSpool, airspeed, angleOfAttackRadians, sideslipRadians,
        liftCoefficient, loadFactor, stallProgress, energy, hoverProgress)
        || Math.abs(positionX) > MAXIMUM_WORLD_COORDINATE
        || Math.abs(positionY) > MAXIMUM_WORLD_COORDINATE
        || Math.abs(positionZ) > MAXIMUM_WORLD_COORDINATE
        || new FlightVector(velocityX, velocityY, velocityZ).length()
        > MAXIMUM_NETWORK_SPEED
        || Math.abs(angularVelocityX) > Math.PI
        || Math.abs(angularVelocityY) > Math.PI
        || Math.abs(angularVelocityZ) > Math.PI
        || !validEncodedQuaternion(attitudeW, attitudeX, attitudeY, attitudeZ)
        || !insideUnit(thrustSpool) || airspeed < 0F || airspeed > 16F
        || Math.abs(angleOfAttackRadians) > Math.PI
        || Math.abs(sideslipRadians) > Math.PI || Math.abs(liftCoefficient) > 8F
        || loadFactor < 0F || loadFactor > 16F || !insideUnit(stallProgress)
        || !insideUnit(energy) || !insideUnit(hoverProgress)) {
      throw new IllegalArgumentException("Mounted flight snapshot fields must be finite and bounded");
    }
    // Constructed only so the quaternion's own validation runs
    new FlightQuaternion(attitudeW, attitudeX, attitudeY, attitudeZ);
    // A null anatomy skips this check. A present anatomy must carry exactly this payload's
    // serverTick and poseEpoch: a frame from tick 100 attached to a body at tick 101 is rejected.
    if (anatomy != null && (anatomy.tick() != serverTick
        || anatomy.epoch() != poseEpoch)) {
      throw new IllegalArgumentException("Anatomy and body must describe the same authoritative interval");
    }
  }

  /**
   * Builds a payload without an anatomy frame; all validation still runs in the canonical
   * constructor.
   */
  public MountedFlightSnapshotPayload(
      int entityId, long serverTick, long acknowledgedInputSequence,
      class_2960 worldIdentity, long poseEpoch,
      double positionX, double positionY, double positionZ,
      float velocityX, float velocityY, float velocityZ,
      float angularVelocityX, float angularVelocityY, float angularVelocityZ,
      float attitudeW, float attitudeX, float attitudeY, float attitudeZ,
      float thrustSpool, float airspeed, float angleOfAttackRadians,
      float sideslipRadians, float liftCoefficient, float loadFactor,
      float stallProgress, float energy, float hoverProgress) {
    this(entityId, serverTick, acknowledgedInputSequence, worldIdentity,
        poseEpoch, positionX, positionY, positionZ, velocityX, velocityY,
        velocityZ, angularVelocityX, angularVelocityY, angularVelocityZ,
        attitudeW, attitudeX, attitudeY, attitudeZ, thrustSpool, airspeed,
        angleOfAttackRadians, sideslipRadians, liftCoefficient, loadFactor,
        stallProgress, energy, hoverProgress, null);
  }

  /**
   * Double-valued state is narrowed to float here, and the constructor then validates the result,
   * so a snapshot whose state exceeds the network bounds throws rather than being clipped.
   */
  public static MountedFlightSnapshotPayload fromSnapshot(MountedFlightSnapshot snapshot) {
    if (snapshot == null) {
      throw new IllegalArgumentException("A flight snapshot is required");
    }
    DragonFlightState state = snapshot.state();
    FlightQuaternion attitude = state.bodyToWorld();
    return new MountedFlightSnapshotPayload(snapshot.entityId(), snapshot.serverTick(),
        snapshot.acknowledgedInputSequence(),
        class_2960.method_60654(snapshot.worldIdentity()), snapshot.poseEpoch(),
        snapshot.position().x(), snapshot.position().y(), snapshot.position().z(),
        (float) state.velocityX(), (float) state.velocityY(), (float) state.velocityZ(),
        (float) state.bodyAngularVelocity().x(), (float) state.bodyAngularVelocity().y(),
        (float) state.bodyAngularVelocity().z(),
        (float) attitude.w(), (float) attitude.x(), (float) attitude.y(), (float) attitude.z(),
        (float) state.thrustSpool(), (float) state.airData().airspeed(),
        (float) state.airData().angleOfAttackRadians(),
        (float) state.airData().sideslipRadians(), (float) state.liftCoefficient(),
        (float) state.loadFactor(), (float) state.stallProgress(), (float) state.energy(),
        (float) state.hoverProgress(), snapshot.anatomy());
  }

  /**
   * Rebuilds the flight state from the transmitted fields. Air data is measured from attitude and
   * velocity, but only its body-relative velocity is kept; the transmitted airspeed, angle of
   * attack and sideslip replace the measured values.
   */
  public MountedFlightSnapshot toSnapshot() {
    FlightQuaternion attitude = new FlightQuaternion(attitudeW, attitudeX, attitudeY, attitudeZ);
    FlightVector velocity = new FlightVector(velocityX, velocityY, velocityZ);
    FlightVector angularVelocity =
        new FlightVector(angularVelocityX, angularVelocityY, angularVelocityZ);
    DragonFlightAirData measured = DragonFlightAirData.measure(attitude, velocity, FlightVector.ZERO);
    DragonFlightAirData airData = new DragonFlightAirData(airspeed, angleOfAttackRadians,
        sideslipRadians, measured.relativeVelocityBody());
    // The payload carries one attitude and one acknowledged sequence, so each value fills two
    // slots of the state.
    DragonFlightState state = new DragonFlightState(attitude, attitude, angularVelocity,
        velocity, thrustSpool, airData, liftCoefficient, loadFactor, stallProgress,
        energy, hoverProgress, acknowledgedInputSequence, acknowledgedInputSequence,
        poseEpoch);
    return new MountedFlightSnapshot(entityId, serverTick, acknowledgedInputSequence,
        worldIdentity.toString(), poseEpoch,
        new FlightVector(positionX, positionY, positionZ), state, anatomy);
  }

  /**
   * Reads the fields in exactly the order encode writes them, with anatomy last. A change to the
   * order in either method must be mirrored in the other, or every later field is misread. The
   * result goes through the compact constructor, so corrupt or out-of-range input is rejected
   * here.
   */
  private static MountedFlightSnapshotPayload decode(class_9129 buffer) {
    return new MountedFlightSnapshotPayload(buffer.method_10816(), buffer.method_10792(),
        buffer.method_10792(), buffer.method_10810(), buffer.method_10792(),
        buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
        buffer.readFloat(), MountedAnatomyCodec.read(buffer));
  }

  @Override
  public void encode(@NotNull class_9129 buffer) {
    buffer.method_10804(entityId);
    buffer.method_10791(serverTick);
    buffer.method_10791(acknowledgedInputSequence);
    buffer.method_10812(worldIdentity);
    buffer.method_10791(poseEpoch);
    buffer.method_52940(positionX);
    buffer.method_52940(positionY);
    buffer.method_52940(positionZ);
    buffer.method_52941(velocityX);
    buffer.method_52941(velocityY);
    buffer.method_52941(velocityZ);
    buffer.method_52941(angularVelocityX);
    buffer.method_52941(angularVelocityY);
    buffer.method_52941(angularVelocityZ);
    buffer.method_52941(attitudeW);
    buffer.method_52941(attitudeX);
    buffer.method_52941(attitudeY);
    buffer.method_52941(attitudeZ);
    buffer.method_52941(thrustSpool);
    buffer.method_52941(airspeed);
    buffer.method_52941(angleOfAttackRadians);
    buffer.method_52941(sideslipRadians);
    buffer.method_52941(liftCoefficient);
    buffer.method_52941(loadFactor);
    buffer.method_52941(stallProgress);
    buffer.method_52941(energy);
    buffer.method_52941(hoverProgress);
    // Anatomy is written last, matching the final read in decode.
    MountedAnatomyCodec.write(buffer, anatomy);
  }

  @Override
  public @NotNull class_2960 getId() {
    return ID;
  }

  /**
   * Inclusive range, so 0 and 1 themselves pass.
   */
  private static boolean insideUnit(float value) {
    return value >= 0F && value <= 1F;
  }

  /**
   * The nested hypot calls give the four-component length sqrt(w²+x²+y²+z²). The wide [0.5, 1.5]
   * band tolerates float rounding of a unit quaternion: (1, 0, 0, 0) has norm 1 and passes, while
   * (0.3, 0.3, 0, 0) has norm about 0.42 and fails.
   */
  private static boolean validEncodedQuaternion(float w, float x, float y, float z) {
    double norm = Math.hypot(Math.hypot(w, x), Math.hypot(y, z));
    return Double.isFinite(norm) && norm >= 0.5D && norm <= 1.5D;
  }
}
