package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundPeerMotion;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.MountedDragonFlightServerService;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1313;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
  private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
  private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
  @Nullable
  private UUID pendingInvitationPlayer;
  private static final class_2940<Boolean> GROUND_STEP_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
  private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
  private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
  private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
  private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
  private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
  private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
  private static final class_2940<Integer> MOUNTED_DIVE_RAMP_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
  private static final class_2940<Float> MOUNTED_DIVE_SPEED_MULTIPLIER = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
  private static final class_2940<Integer> MOUNTED_BOOST_SPEED_PERCENT = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
  private static final class_2940<Boolean> ALLOW_WATER_MOUNTING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
  private static final class_2940<Float> MOUNTED_BANK_TARGET_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
  private static final class_2940<Byte> MOUNTED_BARREL_ROLL_DIRECTION = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
  private static final class_2940<Float> MOUNTED_BARREL_ROLL_PROGRESS = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
  private static final class_2940<Float> AUTONOMOUS_ROLL_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
  private static final class_2940<Boolean> DIVING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
  private static final class_2940<Boolean> GLIDING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
  private static final class_2940<Boolean> HOVERING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
  /**
   * Integer.MIN_VALUE marks that no autonomous flight motion tick has been recorded yet.
   */
  private int autonomousFlightMotionTick = Integer.MIN_VALUE;
  private int forwardFlightAnimationTicks;
  private int mountedBarrelRollCooldownTicks;
  private float mountedBankDegrees;
  private float mountedBankDegreesO;
  private float mountedBankTurnRateDegrees;
  private float mountedBarrelRollProgressO;
  private int substantialSupportCheckTick = Integer.MIN_VALUE;
  private DragonGroundSupport.Snapshot physicalGroundSupport = new DragonGroundSupport.Snapshot(false, 0, 0.0D, 0.0D);
  private boolean waterEscapeGoalOwnsMovement;
  private boolean managedLandingRequested;
  private boolean autonomousRimRecoveryActive;
  private boolean mountedBankTurnActive;
  private boolean frameworkAiFlightActive;
  private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);
  private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();
  @Nullable
  private class_243 mountedWaterBankTarget;
  @Nullable
  private UUID currentTamer;
  @Nullable
  private UUID pendingFeedPlayer;
  @Nullable
  private UUID pendingBondPlayer;
  /**
   * Flight leases are a set, so acquiring the same lease twice holds it once.
   */
  private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);

  protected enum AiFlightLease { SPECIES_AERIAL_COMBAT, MANAGED_LANDING, TERRITORIAL_RETREAT }

  /**
   * Pushing the config values into synced data makes clients use the server's dive, boost and
   * water-mounting settings.
   */
  private void syncMountedFlightConfiguration() {
    field_6011.method_12778(MOUNTED_DIVE_RAMP_TICKS, DragonConfigValues.diveRampTicks());
    field_6011.method_12778(MOUNTED_DIVE_SPEED_MULTIPLIER, (float)DragonConfigValues.diveSpeedMultiplier());
    field_6011.method_12778(MOUNTED_BOOST_SPEED_PERCENT, DragonConfigValues.boostSpeedPercent());
    field_6011.method_12778(ALLOW_WATER_MOUNTING, DragonConfigValues.allowWaterMounting());
  }

  @Override
  public boolean isMountedBoostActive() {
    return ((Boolean)field_6011.method_12789(MOUNTED_BOOST_ACTIVE)).booleanValue();
  }

  @Override
  public boolean isMountedBarrelRollActive() { return DragonBarrelRollRules.isDirection(getMountedBarrelRollDirection()); }

  @Override
  public int getMountedBarrelRollDirection() { return ((Byte)field_6011.method_12789(MOUNTED_BARREL_ROLL_DIRECTION)).byteValue(); }

  @Override
  public float getMountedBarrelRollProgress(float pPartialTick) {
    if (!isMountedBarrelRollActive()) return 0.0F;
    // The partial tick is clamped to 0 to 1 before interpolating from the previous progress to the
    // synced progress.
    return class_3532.method_16439(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), this.mountedBarrelRollProgressO, ((Float)field_6011.method_12789(MOUNTED_BARREL_ROLL_PROGRESS)).floatValue());
  }

  /**
   * A negative cooldown is reported as 0.
   */
  public int getMountedBarrelRollCooldownTicks() { return Math.max(0, this.mountedBarrelRollCooldownTicks); }

  @Override
  public int getMountedFlightStamina() { return ((Integer)field_6011.method_12789(MOUNTED_FLIGHT_STAMINA)).intValue(); }

  @Override
  public int getMountedFlightMaximumStamina() { return ((Integer)field_6011.method_12789(MOUNTED_FLIGHT_STAMINA_MAXIMUM)).intValue(); }

  private enum FlightPresentation { NONE, FLY, GLIDE, RECOVERY_GLIDE, HOVER, DIVE }

  private void setFlightPresentation(FlightPresentation pPresentation) {
    field_6011.method_12778(DIVING, (pPresentation == FlightPresentation.DIVE));
    field_6011.method_12778(GLIDING, (pPresentation == FlightPresentation.GLIDE || pPresentation == FlightPresentation.RECOVERY_GLIDE));
    field_6011.method_12778(HOVERING, (pPresentation == FlightPresentation.HOVER));
    // Any presentation other than a forward one resets the forward counter. The next forward
    // flight then starts its glide cycle from tick 0.
    if (pPresentation != FlightPresentation.FLY && pPresentation != FlightPresentation.GLIDE && pPresentation != FlightPresentation.RECOVERY_GLIDE) this.forwardFlightAnimationTicks = 0;
  }

  private FlightPresentation forwardFlightPresentation(boolean pHasForwardIntent, class_243 pMotion) {
    boolean safeToGlide = (NightFuryFlightAnimationRules.canSustainGlide(pMotion.method_1033(), pMotion.field_1351, class_3532.method_15393(method_36454() - this.field_5982), ((Float)field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES)).floatValue()) && NightFuryFlightRules.canUseForwardGlide(pHasForwardIntent, pMotion.method_37268(), pMotion.field_1351));
    // An unsafe glide also restarts the cycle. Forward flight shows plain flying until gliding is
    // sustainable again.
    if (!safeToGlide) { this.forwardFlightAnimationTicks = 0; return FlightPresentation.FLY; }
    int tick = this.forwardFlightAnimationTicks;
    // The counter wraps at 240, so tick 239 is followed by 0. The glide window is tested on the
    // value before the increment, so the cycle runs through ticks 0 to 239.
    this.forwardFlightAnimationTicks = (tick + 1 >= 240) ? 0 : (tick + 1);
    return NightFuryFlightRules.isForwardGlideWindow(tick) ? FlightPresentation.GLIDE : FlightPresentation.FLY;
  }

  protected final boolean isFlightPresentationActive() {
    if (!isMountedFlightActive() && !isAiFlightActive()) {
      // A controlled ground step hides the airborne presentation only when neither mounted flight
      // nor AI flight is active.
      if (((Boolean)field_6011.method_12789(GROUND_STEP_ACTIVE)).booleanValue() && isControlledGroundStep()) return false;
    }
    // Ground or step contact counts as landed only within 0.08 of presentation clearance.
    return DragonSpeciesFlightAnimationRules.usesAirborneLocomotion(
            isMountedFlightActive(), method_5782(), isAiFlightActive(),
            (method_24828() && com.vallerel.common.entity.dragon.DragonLandingContact.presentationClearance(this) <= 0.08D),
            (this.field_36331 && com.vallerel.common.entity.dragon.DragonLandingContact.presentationClearance(this) <= 0.08D),
            hasSubstantialGroundSupport(), method_5816());
  }

  public final boolean isAirbornePresentationActive() { return isFlightPresentationActive(); }

  public final boolean isAutonomousBankPresentationActive() { return (!method_5782() && isAiFlightActive() && isAirbornePresentationActive()); }

  public boolean isDivePresentationActive() {
    if (!isFlightPresentationActive() || !((Boolean)field_6011.method_12789(DIVING)).booleanValue()) return false;
    // Mounted dives are judged from bounded telemetry rather than from the raw velocity.
    if (isMountedFlightActive()) { DragonFlightTelemetry telemetry = boundedMountedFlightTelemetry(); return com.vallerel.common.entity.dragon.DragonDiveRules.isFastDescent(telemetry.speed(), telemetry.verticalSpeed(), true); }
    class_243 motion = method_18798();
    return DragonDiveRules.isFastDescent(motion.method_1033(), motion.field_1351, true);
  }

  public boolean isHoverPresentationActive() { return (isFlightPresentationActive() && ((Boolean)field_6011.method_12789(HOVERING)).booleanValue()); }

  @Override
  public boolean isMountedHoverActive() { return (isMountedFlightActive() && ((Boolean)field_6011.method_12789(HOVERING)).booleanValue()); }

  public float getMountedBankDegrees(float pPartialTick) {
    // Reduced motion and mounted hover both show no bank at all.
    if (DragonConfigValues.reducedMotion() || isMountedHoverActive()) return 0.0F;
    float bank = class_3532.method_16439(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), this.mountedBankDegreesO, this.mountedBankDegrees);
    // The visual strength is a percentage. A bank of 30 degrees at 50 percent renders as 15
    // degrees.
    return bank * DragonConfigValues.bankVisualStrengthPercent() / 100.0F;
  }

  public float getFlightPresentationPitchDegrees(float pPartialTick) {
    float physicalPitch = getPhysicalFlightPitchDegrees(pPartialTick);
    // An unmounted dragon that is descending uses a landing pitch based on its presentation
    // clearance. It otherwise uses the physical pitch.
    if (!isMountedFlightActive()) return (!method_5782() && method_18798().field_1351 < 0.0D) ? com.vallerel.common.entity.dragon.DragonLandingContact.landingPitch(physicalPitch, com.vallerel.common.entity.dragon.DragonLandingContact.presentationClearance(this)) : physicalPitch;
    return NightFuryFlightRules.mountedVisualPitchDegrees(physicalPitch, getMountedDiveEnergy(), getMountedWingOpenness(pPartialTick), getMountedFlightState(), isMountedBoostActive(), DragonConfigValues.flightPitchVisualStrengthPercent(), DragonConfigValues.reducedMotion());
  }

  private float getPhysicalFlightPitchDegrees(float pPartialTick) {
    return class_3532.method_16439(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), this.field_6004, method_36455());
  }

  private void updateMountedBank(float pTurnRateDegrees, boolean pCanBank) {
    // The bank target is computed only on the server and reaches clients through the synced value.
    if (method_37908().field_9236) return;
    float bankTarget = 0.0F;
    // A non-finite turn rate, or a state where banking is not allowed, clears the smoothed
    // tracking and sends a zero bank target.
    if (pCanBank && Float.isFinite(pTurnRateDegrees)) {
      this.mountedBankTurnRateDegrees = NightFuryFlightRules.smoothedMountedTurnRateDegrees(this.mountedBankTurnRateDegrees, pTurnRateDegrees);
      this.mountedBankTurnActive = NightFuryFlightRules.shouldUseMountedBank(this.mountedBankTurnRateDegrees, this.mountedBankTurnActive);
      bankTarget = NightFuryFlightRules.mountedBankTargetDegrees(this.mountedBankTurnRateDegrees, this.mountedBankTurnActive);
    } else {
      resetMountedBankTracking();
    }
    field_6011.method_12778(MOUNTED_BANK_TARGET_DEGREES, bankTarget);
  }

  private void resetMountedBankTracking() {
    this.mountedBankTurnRateDegrees = 0.0F;
    this.mountedBankTurnActive = false;
  }

  protected void method_5623(double pY, boolean pOnGround, class_2680 pState, class_2338 pPosition) {}

  @Override
  public float method_49476() {
    boolean waterExitActive = (method_5816() || this.waterEscapeGoalOwnsMovement || this.mountedWaterBankTarget != null);
    // The step height changes while in water, while the water-escape goal owns movement, or while
    // a mounted water bank target exists.
    return NightFuryFlightRules.waterExitStepHeight(super.method_49476(), waterExitActive);
  }

  @Override
  public boolean method_5810() { return (DragonBodyCombat.isCrowdPushable(getDragonLifeStage()) && super.method_5810()); }

  @Override
  public void method_5784(class_1313 pType, class_243 pMovement) { super.method_5784(pType, DragonGroundPeerMotion.resolve(this, pType, pMovement)); }

  @Override
  public void method_6091(class_243 pTravelVector) {
    // A departure hop overrides all other travel handling. The client does nothing here and the
    // server moves the hop.
    if (((Boolean)field_6011.method_12789(MOUNTED_DEPARTURE_HOP)).booleanValue()) {
      if (!method_37908().field_9236) moveMountedDepartureHop();
      return;
    }
    if (method_5782() && isMountedFlightActive()) {
      class_243 flightMotion = finiteMountedMotion(method_18798());
      MountedFlightCollisionMover.Result movement = MountedFlightCollisionMover.move(this, flightMotion);
      // Resetting to the Integer.MIN_VALUE sentinel discards the last support check after the body
      // has moved.
      this.substantialSupportCheckTick = Integer.MIN_VALUE;
      class_243 resolvedMotion = finiteMountedMotion(movement.resolvedVelocity());
      // This applies while the launch hover is active and the upward motion was cut by more than
      // 1.0E-5 with the flag set. The current height then becomes the hover height and the takeoff
      // countdown ends, so the hover stops aiming above the obstruction.
      if (isMountedLaunchHoverActive() && flightMotion.field_1351 > 0.0D && resolvedMotion.field_1351 < flightMotion.field_1351 - 1.0E-5D && this.field_5992) {
        field_6011.method_12778(MOUNTED_LAUNCH_HOVER_Y, (float)method_23318());
        field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, Integer.valueOf(0));
      }
      method_18799(resolvedMotion);
      this.mountedFlightPhysicsState = this.mountedFlightPhysicsState.withVelocity(resolvedMotion.field_1352, resolvedMotion.field_1351, resolvedMotion.field_1350);
      this.mountedFlightTelemetry = this.mountedFlightTelemetry.reconciledTo(this.mountedFlightPhysicsState);
      if (!method_37908().field_9236 && !hasNightFuryRider()) MountedDragonFlightServerService.broadcastSnapshot(this, this.mountedFlightPhysicsState);
      captureMountedLandingFrame();
      // Touchdown is decided only on the server and only after the takeoff ticks reach zero.
      // Without that wait, the ground contact at launch would end the flight at once.
      if (!method_37908().field_9236 && ((Integer)field_6011.method_12789(MOUNTED_TAKEOFF_TICKS)).intValue() <= 0 && hasMountedTouchdownContact(resolvedMotion)) finishMountedTouchdown(false);
      method_29242(true);
      return;
    }
    boolean autonomousFlight = (!method_5782() && isAiFlightActive());
    class_243 attemptedMotion = method_18798();
    // Before moving, an autonomous flier outside fluids that is not rising and touches ground
    // without center support is treated as caught on a rim. The travel input is zeroed so the
    // normal move does not push it further over the edge.
    if (!method_37908().field_9236 && autonomousFlight && !method_5816() && !method_5771() && attemptedMotion.field_1351 <= 0.0D && (method_24828() || this.field_36331) && !this.autonomousNavigation.contactDepartureOwnsCurrentMotion() && !physicalGroundSupport().centerSupported()) {
      recoverAutonomousRimContact();
      pTravelVector = class_243.field_1353;
    }
    // A grounded, unmounted, non-flying dragon that is nearly still on a partly supported spot
    // gets nudged off the rim. This happens only if it has no directed ground motion this tick.
    if (!method_37908().field_9236 && !method_5782() && !autonomousFlight && method_24828() && attemptedMotion.method_37268() < 0.025D && !method_5816() && !method_5771() && !physicalGroundSupport().centerSupported() && !DragonGroundSupport.hasDirectedGroundMotion(pTravelVector.method_37268(), (method_5942() instanceof DragonGroundNavigation && !method_5942().method_6357()), this.autonomousNavigation.hasIntegratedMotionThisTick())) {
      // A dragon engaged in taming stays put while its spot is supported and clear.
      if ((this.pendingFeedPlayer != null || this.pendingInvitationPlayer != null || this.pendingBondPlayer != null || (this.currentTamer != null && this.naturalTaming.interested())) && NaturalTamingTerrain.supportedAndClear(this, method_19538())) {}
      else { settlePartialGroundSupport(); }
    }
    super.method_6091(pTravelVector);
    // Same sentinel reset after the normal move, so the touchdown checks below do not reuse a
    // result from before the move.
    this.substantialSupportCheckTick = Integer.MIN_VALUE;
    // After the move, a supported center ends autonomous flight with a touchdown. A rim contact
    // starts recovery unless a contact departure owns the motion.
    if (!method_37908().field_9236 && autonomousFlight && !method_5816() && !method_5771() && this.field_36331 && attemptedMotion.field_1351 <= 0.0D) {
      if (physicalGroundSupport().centerSupported()) finishAutonomousTouchdown();
      else if (!this.autonomousNavigation.contactDepartureOwnsCurrentMotion()) recoverAutonomousRimContact();
    }
  }

  /**
   * Every flight lease is cleared and only the managed-landing lease is taken, so other AI flight
   * owners lose control during recovery.
   */
  private void recoverAutonomousRimContact() {
    this.autonomousRimRecoveryActive = true;
    this.frameworkAiFlightActive = false;
    this.aiFlightLeases.clear();
    acquireAiFlightLease(AiFlightLease.MANAGED_LANDING);
    this.managedLandingRequested = true;
    this.autonomousFlightMotionTick = this.field_6012;
    method_5942().method_6340();
    method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
    clearMovementControlInputs();
    method_5875(false);
    setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
    // Current and previous pitch are both zeroed so the interpolated pitch does not swing on the
    // next frame.
    method_36457(0.0F);
    this.field_6004 = 0.0F;
    // A nearby lower floor is not required here, because the dragon must leave the rim even
    // without a landing spot in range.
    settlePartialGroundSupport(false);
  }

  private boolean hasNearbyRimRecoveryLanding() {
    DragonGroundSupport.Snapshot support = physicalGroundSupport();
    class_243 direction = new class_243(support.descentX(), 0.0D, support.descentZ());
    // When the support descent is below 1.0E-8 squared length, the horizontal velocity gives the
    // direction instead.
    if (direction.method_37268() < 1.0E-8D) { class_243 motion = method_18798(); direction = new class_243(motion.field_1352, 0.0D, motion.field_1350); }
    return (com.vallerel.common.entity.dragon.DragonLandingContact.nearbyLowerFloor(this, direction.field_1352, direction.field_1350, 2.5D) != null);
  }

  private void settlePartialGroundSupport() { settlePartialGroundSupport(true); }

  private void settlePartialGroundSupport(boolean pRequireNearbyFloor) {
    DragonGroundSupport.Snapshot support = physicalGroundSupport();
    // Resampling happens only when the cached snapshot has no descent direction. If the grid also
    // yields none, there is no side to step toward, so nothing moves.
    if (support.descentX() == 0.0D && support.descentZ() == 0.0D) {
      // Sample a 5x5 grid under the body to find the unsupported side.
      boolean[] rim = new boolean[25];
      // Subtracting 0.001 keeps the outer samples just inside the body edge rather than exactly on
      // it.
      double half = method_17681() * 0.5D - 0.001D;
      // The grid offsets are (ix - 2) * half / 2, which span -half to +half in quarter steps. For
      // a width of 4.0, half is 1.999 and the offsets are -1.999, -0.9995, 0, 0.9995 and 1.999.
      // Each cell is stored at index ix * 5 + iz.
      for (int ix = 0; ix < 5; ix++) for (int iz = 0; iz < 5; iz++) rim[ix * 5 + iz] = hasDrySupportAt(method_23317() + (ix - 2) * half / 2.0D, method_5829().field_1322, method_23321() + (iz - 2) * half / 2.0D);
      support = DragonGroundSupport.measure(rim);
      if (support.descentX() == 0.0D && support.descentZ() == 0.0D) return;
    }
    // There are three fallbacks and the first non-null step wins. The first is a small step at
    // 0.12 of the descent vector. The second is an outer-overlap step that must also release the
    // overlap. The last is an outer-overlap step that must cross a plateau.
    class_243 step = DragonGroundCollision.rimRecoveryStep(new class_243(support.descentX() * 0.12D, 0.0D, support.descentZ() * 0.12D), candidate -> canTakeRimRecoveryStep(candidate, pRequireNearbyFloor));
    if (step == null) step = DragonGroundCollision.outerOverlapRecoveryStep(new class_243(support.descentX(), 0.0D, support.descentZ()), candidate -> (DragonGroundCollision.canReleaseOuterOverlap(this, candidate) && canTakeRimRecoveryStep(candidate, pRequireNearbyFloor)));
    if (step == null) step = DragonGroundCollision.outerOverlapRecoveryStep(new class_243(support.descentX(), 0.0D, support.descentZ()), candidate -> canTakeRimRecoveryStep(candidate, pRequireNearbyFloor, true));
    if (step == null) return;
    method_5875(false);
    // The vertical velocity is at most -0.08. A faster existing fall is kept, and a rising or
    // resting body is pulled down as it steps off.
    method_18800(step.field_1352, Math.min(-0.08D, method_18798().field_1351), step.field_1350);
  }

  private boolean canTakeRimRecoveryStep(class_243 step, boolean requireNearbyFloor) { return canTakeRimRecoveryStep(step, requireNearbyFloor, false); }

  private boolean canTakeRimRecoveryStep(class_243 step, boolean requireNearbyFloor, boolean requirePlateauExit) {
    class_243 direction = step.method_1029();
    // When a nearby floor is required, a lower floor must lie within 2.5 blocks along the step
    // direction.
    if (requireNearbyFloor && com.vallerel.common.entity.dragon.DragonLandingContact.nearbyLowerFloor(this, direction.field_1352, direction.field_1350, 2.5D) == null) return false;
    class_238 swept = method_5829().method_18804(step);
    // Both world checks on the box swept by the step must pass before any collision rule is
    // considered.
    if (!method_37908().method_22343(class_2338.method_49637(swept.field_1323, swept.field_1322, swept.field_1321), class_2338.method_49637(swept.field_1320, swept.field_1325, swept.field_1324)) || method_37908().method_22345(swept)) return false;
    // The plateau mode uses only the plateau traversal test. Otherwise the swept box must be free
    // of collisions, or the step must release an outer overlap.
    return requirePlateauExit ? DragonGroundCollision.canTraverseOuterOverlapPlateau(this, step) : (method_37908().method_8587(this, swept) || DragonGroundCollision.canReleaseOuterOverlap(this, step));
  }

}
