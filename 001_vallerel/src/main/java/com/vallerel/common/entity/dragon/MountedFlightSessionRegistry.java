/*
 * Keeps one session per mounted dragon, keyed weakly by the object from mountedDragonEntity(), and
 * routes client prediction, server intent acceptance and remote observation through it. A local
 * pilot queues sequenced inputs with submitLocalIntent. reconcileLocal replays those inputs
 * against the newest accepted snapshot and trims them by acknowledged sequence. The gaze steps
 * must then run in order: reconcileLocal prepares, completeLocalGazeStep completes, and
 * takeReconciledGaze hands back the queued attitude correction. On the server, acceptServerIntent
 * records validated intents, which the serverInput readers treat as stale after a silence window.
 * clear leaves the last snapshot behind as a floor so older snapshots from the same world cannot
 * reopen the session.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;

/** Owns per-dragon mounted-flight controller and snapshot state. */
public final class MountedFlightSessionRegistry {
  /**
   * Cap on queued local inputs awaiting acknowledgement; adding the 257th drops the oldest, so the
   * list never holds more than 256.
   */
  private static final int MAXIMUM_PENDING_INPUTS = 256;
  /**
   * Cap on timestamped accepted server inputs kept for exact-sequence attack lookup and the
   * departure walk; beyond 32 the oldest is evicted.
   */
  private static final int MAXIMUM_RECENT_SERVER_INPUTS = 32;
  /** Server ticks without accepted intent after which the server input counts as stale. */
  private static final long MAXIMUM_INTENT_SILENCE_TICKS = 6L;
  /** Maximum server-tick age of an accepted input that an attack may still be resolved against. */
  private static final long MAXIMUM_ATTACK_INPUT_AGE_TICKS = MAXIMUM_INTENT_SILENCE_TICKS;
  /**
   * Read once from the system property when the class loads; only when true do reconcileLocal and
   * the gaze steps fill the per-session trace map.
   */
  private static final boolean AUDIT_GAZE_REBASE = Boolean.getBoolean("bda.clientAudit");
  /**
   * Guava weak keys compare keys by identity and let an entry go once its key is no longer
   * strongly reachable; the synchronized wrapper makes each single call atomic.
   */
  private static final Map<class_1297, Session> SESSIONS = Collections.synchronizedMap(
      new MapMaker().weakKeys().makeMap());
  /**
   * Last snapshot of each cleared session. acceptSnapshot rejects same-world snapshots at or below
   * its pose epoch, and any accepted snapshot removes the floor.
   */
  private static final Map<class_1297, MountedFlightSnapshot> CLOSED_SNAPSHOT_FLOORS =
      Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

  private MountedFlightSessionRegistry() {
  }

  /**
   * Client side: makes pInput the current local input, marks the session as locally controlled and
   * queues the input for replay, creating the session if needed. Sequences must be positive;
   * duplicates are not filtered.
   */
  public static void submitLocalIntent(MountedDragonHost pHost, DragonFlightInput pInput) {
    if (pInput == null || pInput.sequence() <= 0L) {
      throw new IllegalArgumentException("A sequenced local flight input is required");
    }
    Session session = session(pHost);
    synchronized (session) {
      session.localController = true;
      session.localInput = pInput;
      session.pendingInputs.add(pInput);
      // Example: the 257th add pushes the size to 257, so index 0, the oldest, is removed.
      if (session.pendingInputs.size() > MAXIMUM_PENDING_INPUTS) {
        session.pendingInputs.remove(0);
      }
    }
  }

  /**
   * Server side. The rebase allowance is computed before evaluation so that a first intent, or one
   * after more than six silent ticks, may start a new sequence baseline. A rejected result returns
   * with the session untouched; an accepted one records the input, its tick and the accepted
   * sequence.
   */
  public static MountedFlightIntentValidator.Result acceptServerIntent(
      MountedDragonHost pHost, MountedFlightIntentValidator.Intent pIntent,
      long pServerTick, boolean pVanillaSprintActive) {
    Session session = session(pHost);
    synchronized (session) {
      boolean allowRebase = sequenceRebaseAllowed(
          session.serverInput != null, session.lastServerIntentTick, pServerTick);
      MountedFlightIntentValidator.Result result = MountedFlightIntentValidator.evaluate(
          session.lastAcceptedServerSequence, pServerTick, pIntent, allowRebase);
      if (!result.accepted()) {
        return result;
      }
      // The aim-return clock restarts at this tick while the previous accepted input was in free
      // look; otherwise it keeps the stored start. Example: previous input free look at tick 100
      // gives start 100 and elapsed 0; a later input at 103, after a non-free-look input, measures
      // elapsed 3.
      if (pIntent.input().riderIntent().returningGaze()) {
        long start = session.serverInput != null && session.serverInput.freeLook()
            ? pServerTick : session.returningAimStartTick;
        if (!MountedFlightIntentValidator.validReturningAim(
            session.serverInput, pIntent.input(),
            pServerTick - start,
            pHost.mountedDragonEntity().method_5864() == BDAEntities.DRAGON.get())) {
          // Rejected for aim; the sequence stays at the last accepted value and the start tick is
          // not stored.
          return new MountedFlightIntentValidator.Result(
              MountedFlightIntentValidator.Decision.INVALID_AIM,
              session.lastAcceptedServerSequence, 0L);
        }
        session.returningAimStartTick = start;
      }
      DragonFlightInput accepted = pIntent.input();
      // Sprint survives only when the server reports vanilla sprinting; otherwise the input is
      // rebuilt with the flag cleared.
      if (accepted.sprinting() && !pVanillaSprintActive) {
        accepted = withSprinting(accepted, false);
      }
      // After a rebase, earlier entries belong to the old sequence run and are dropped, so exact
      // lookups and the departure walk cannot mix the two runs.
      if (allowRebase) {
        session.recentServerInputs.clear();
      }
      session.serverInput = accepted;
      session.recentServerInputs.add(new AcceptedServerInput(accepted, pServerTick));
      if (session.recentServerInputs.size() > MAXIMUM_RECENT_SERVER_INPUTS) {
        session.recentServerInputs.remove(0);
      }
      session.lastAcceptedServerSequence = result.acceptedSequence();
      session.lastServerIntentTick = pServerTick;
      return result;
    }
  }

  /**
   * Returns the latest accepted server input, or a neutral input with sequence 0 when none exists
   * or more than six ticks have passed since acceptance. pFallback is used only when no session
   * exists.
   */
  public static DragonFlightInput serverInput(
      MountedDragonHost pHost, long pServerTick, DragonFlightInput pFallback) {
    Session session = existing(pHost);
    if (session == null) {
      return fallback(pFallback);
    }
    synchronized (session) {
      if (sequenceRebaseAllowed(session.serverInput != null,
          session.lastServerIntentTick, pServerTick)) {
        return DragonFlightInput.neutral(0L);
      }
      return session.serverInput;
    }
  }

  /**
   * Applies the same staleness rule as serverInput, then lets departureFrameInput re-express the
   * aim while hovering.
   */
  public static DragonFlightInput serverMovementInput(
      MountedDragonHost pHost, long pServerTick,
      DragonFlightInput pFallback, DragonFlightState pState) {
    Session session = existing(pHost);
    if (session == null) {
      return fallback(pFallback);
    }
    synchronized (session) {
      if (sequenceRebaseAllowed(session.serverInput != null,
          session.lastServerIntentTick, pServerTick)) {
        return DragonFlightInput.neutral(0L);
      }
      return departureFrameInput(session.serverInput, session.recentServerInputs, pState, pServerTick);
    }
  }

  /**
   * While hovering without thrust, re-expresses the latest gaze-departure aim in the authoritative
   * body frame when the departure spans several fresh, not yet processed accepted inputs.
   */
  static DragonFlightInput departureFrameInput(
      DragonFlightInput pLatest, List<AcceptedServerInput> pRecent,
      DragonFlightState pState, long pServerTick) {
    // Only a hovering dragon (hoverProgress above 0) with no thrust spool whose latest input is a
    // gaze departure is adjusted; every other case returns pLatest as is.
    if (pLatest == null || pState == null || pRecent == null || pState.thrustSpool() > 0.0
        || pState.hoverProgress() <= 0.0 || !gazeDeparture(pLatest)) {
      return pLatest;
    }
    DragonFlightInput first = pLatest;
    // Walk back to the earliest fresh, unprocessed input of the same gaze departure.
    for (int index = pRecent.size() - 1; index >= 0; index--) {
      AcceptedServerInput accepted = pRecent.get(index);
      DragonFlightInput candidate = accepted.input();
      if (candidate.sequence() <= pState.lastProcessedInputSequence()
          || !attackInputFresh(accepted.acceptedServerTick(), pServerTick)
          || !gazeDeparture(candidate)) {
        break;
      }
      first = candidate;
    }
    // Only the latest input belongs to the departure, so there is no earlier frame to translate
    // from.
    if (first.sequence() == pLatest.sequence()) {
      return pLatest;
    }
    // The departure attitude is predicted from the earliest input of the run. The latest world aim
    // comes from its sampled aim, or from its local aim rotated by that prediction, and is then
    // mapped into the actual body frame.
    FlightQuaternion predictedDeparture = MountedLaunchOrientation.departure(pState, first);
    FlightVector latestWorldAim = pLatest.sampledWorldAim() != null ? pLatest.sampledWorldAim()
        : predictedDeparture.rotate(pLatest.localAimDirection());
    FlightVector authoritativeLocalAim = pState.bodyToWorld().inverseRotate(latestWorldAim);
    // Only the aim is re-expressed; every other control comes from the latest input.
    return new DragonFlightInput(pLatest.sequence(), pLatest.pitchRateIntent(),
        pLatest.yawRateIntent(), pLatest.rollIntent(), pLatest.throttle(),
        pLatest.reverseThrottle(), pLatest.lateralThrust(), pLatest.airbrake(),
        pLatest.sprinting(), pLatest.freeLook(), pLatest.assistEnabled(),
        authoritativeLocalAim, pLatest.riderYawDegrees(), pLatest.riderPitchDegrees(),
        pLatest.riderIntent(), pLatest.ascending()).withSampledWorldAim(pLatest.sampledWorldAim());
  }

  /**
   * Example: throttle 0.05 exactly fails the strict check; 0.06 with free look, deliberate gaze
   * and no ascent qualifies.
   */
  private static boolean gazeDeparture(DragonFlightInput pInput) {
    return !pInput.ascending() && pInput.throttle() > 0.05
        && pInput.freeLook() && pInput.riderIntent().deliberateGaze();
  }

  /**
   * Returns the local input only while the session is locally controlled. The highest applied
   * local sequence is recorded here and never decreases.
   */
  public static DragonFlightInput localInput(
      MountedDragonHost pHost, DragonFlightInput pFallback) {
    Session session = existing(pHost);
    if (session == null) {
      return fallback(pFallback);
    }
    synchronized (session) {
      if (!session.localController || session.localInput == null) {
        return fallback(pFallback);
      }
      session.lastAppliedLocalSequence = Math.max(
          session.lastAppliedLocalSequence, session.localInput.sequence());
      return session.localInput;
    }
  }

  /**
   * Same as serverInput with a neutral fallback, so callers always receive an input, neutral when
   * absent or stale.
   */
  public static DragonFlightInput authoritativeAimInput(MountedDragonHost pHost, long pServerTick) {
    return serverInput(pHost, pServerTick, DragonFlightInput.neutral(0L));
  }

  /** Resolve a click only against its exact corroborated sequence, never a newer pose. */
  public static DragonFlightInput exactAuthoritativeAimInput(
      MountedDragonHost pHost, long pServerTick, long pInputSequence) {
    // Non-positive sequences never match a recorded input, since AcceptedServerInput requires a
    // positive sequence.
    if (pInputSequence <= 0L) {
      return null;
    }
    Session session = existing(pHost);
    if (session == null) {
      return null;
    }
    synchronized (session) {
      // A stale session yields null rather than an old pose, so the click is not resolved at all.
      if (sequenceRebaseAllowed(session.serverInput != null,
          session.lastServerIntentTick, pServerTick)) {
        return null;
      }
      return exactRecentInput(session.recentServerInputs, pInputSequence, pServerTick);
    }
  }

  /**
   * The early exit relies on entries ascending by sequence from oldest to newest. Example with 5,
   * 6, 7 stored: a request for 6 skips 7 and matches 6; a request for 8 breaks at 7; a request for
   * 4 finds nothing.
   */
  static DragonFlightInput exactRecentInput(
      List<AcceptedServerInput> pRecentInputs, long pInputSequence, long pServerTick) {
    if (pRecentInputs == null || pInputSequence <= 0L || pServerTick < 0L) {
      return null;
    }
    for (int index = pRecentInputs.size() - 1; index >= 0; index--) {
      AcceptedServerInput accepted = pRecentInputs.get(index);
      DragonFlightInput input = accepted == null ? null : accepted.input();
      if (input != null && input.sequence() == pInputSequence) {
        // A match that is too old returns null rather than searching further.
        return attackInputFresh(accepted.acceptedServerTick(), pServerTick) ? input : null;
      }
      if (input != null && input.sequence() < pInputSequence) {
        break;
      }
    }
    return null;
  }

  /**
   * Example: accepted at 100, an attack at 106 is fresh, 107 is too old, and 99 is before
   * acceptance and rejected.
   */
  static boolean attackInputFresh(long pAcceptedServerTick, long pAttackServerTick) {
    return pAcceptedServerTick >= 0L
        && pAttackServerTick >= pAcceptedServerTick
        && pAttackServerTick - pAcceptedServerTick <= MAXIMUM_ATTACK_INPUT_AGE_TICKS;
  }

  /**
   * Observer side: accepts a snapshot only for the same entity id, outside any closed floor, and
   * when classifySnapshot admits it. Returns whether it became current.
   */
  public static boolean acceptSnapshot(MountedDragonHost pHost, MountedFlightSnapshot pSnapshot) {
    if (pHost == null || pHost.mountedDragonEntity() == null || pSnapshot == null
        || pSnapshot.entityId() != pHost.mountedDragonEntity().method_5628()) {
      return false;
    }
    class_1297 entity = pHost.mountedDragonEntity();
    MountedFlightSnapshot closedFloor = CLOSED_SNAPSHOT_FLOORS.get(entity);
    // Example: a floor at epoch 4 rejects same-world epochs 4 and below and admits epoch 5; a
    // different world is admitted whatever its epoch.
    if (closedFloor != null
        && closedFloor.worldIdentity().equals(pSnapshot.worldIdentity())
        && pSnapshot.poseEpoch() <= closedFloor.poseEpoch()) {
      return false;
    }
    Session session = session(pHost);
    synchronized (session) {
      MountedFlightSnapshot current = session.currentSnapshot;
      SnapshotAdmission admission = classifySnapshot(current, pSnapshot);
      if (admission == SnapshotAdmission.REJECT) {
        return false;
      }
      // The previous snapshot is kept only for a contiguous successor, so interpolation never
      // spans a break. Clearing the presentation pair forces telemetry to be rebuilt for the new
      // snapshot.
      session.previousSnapshot = admission == SnapshotAdmission.CONTIGUOUS ? current : null;
      session.currentSnapshot = pSnapshot;
      session.presentationSnapshot = null;
      session.presentationTelemetry = null;
      if (admission == SnapshotAdmission.DISCONTINUITY) {
        // A discontinuity starts a fresh observation history.
        session.lastReconciledSnapshot = null;
        session.gazeRebase.clear();
        session.automaticAttitudeCorrection.clear();
      }
      // Any admitted snapshot lifts the floor left by an earlier clear.
      CLOSED_SNAPSHOT_FLOORS.remove(entity);
      return true;
    }
  }

  /**
   * Orders snapshots by world and pose epoch; within one epoch a snapshot is contiguous only if
   * its server tick advances and its acknowledged input sequence does not go back.
   */
  static SnapshotAdmission classifySnapshot(
      MountedFlightSnapshot pCurrent, MountedFlightSnapshot pCandidate) {
    // Example with current epoch 3, tick 50, ack 10 in one world: tick 51 with ack 10 is
    // contiguous; tick 51 with ack 9 or tick 50 is rejected; epoch 4 is a discontinuity; epoch 2
    // is rejected.
    if (pCandidate == null) {
      return SnapshotAdmission.REJECT;
    }
    if (pCurrent == null) {
      return SnapshotAdmission.DISCONTINUITY;
    }
    if (pCandidate.entityId() != pCurrent.entityId()) {
      return SnapshotAdmission.REJECT;
    }
    if (!pCandidate.worldIdentity().equals(pCurrent.worldIdentity())) {
      return SnapshotAdmission.DISCONTINUITY;
    }
    if (pCandidate.poseEpoch() < pCurrent.poseEpoch()) {
      return SnapshotAdmission.REJECT;
    }
    if (pCandidate.poseEpoch() > pCurrent.poseEpoch()) {
      return SnapshotAdmission.DISCONTINUITY;
    }
    if (pCandidate.serverTick() > pCurrent.serverTick()
        && pCandidate.acknowledgedInputSequence() >= pCurrent.acknowledgedInputSequence()) {
      return SnapshotAdmission.CONTIGUOUS;
    }
    return SnapshotAdmission.REJECT;
  }

  /**
   * Client side, run each tick. Work happens only for a locally controlled session with a current
   * snapshot not yet reconciled, so each new snapshot is processed once. Replays processed pending
   * inputs, limits automatic attitude correction, prepares the gaze step and trims the pending
   * queue.
   */
  public static Correction reconcileLocal(
      MountedDragonHost pHost, DragonFlightProfile pProfile, String pWorldIdentity,
      FlightVector pPosition, DragonFlightState pState, DragonFlightEnvironment pEnvironment,
      double pDiveEnergy, boolean pMounted) {
    Session session = existing(pHost);
    if (session == null) {
      return Correction.unchanged(pPosition, pState);
    }
    synchronized (session) {
      // Drop any gaze step that was prepared but not completed.
      session.gazeRebase.discardUncompletedStep();
      // Hover gaze is kept while the local input is in free look and either hover is active or the
      // input is ascending; otherwise any automatic attitude correction history is dropped.
      boolean preserveHoverGaze = session.localInput != null
          && session.localInput.freeLook()
          && (pHost.isMountedHoverActive() || session.localInput.ascending());
      if (!preserveHoverGaze) {
        session.automaticAttitudeCorrection.clear();
      }
      MountedFlightSnapshot snapshot = session.currentSnapshot;
      if (!session.localController || snapshot == null
          || snapshot == session.lastReconciledSnapshot) {
        return Correction.unchanged(pPosition, pState);
      }
      MountedFlightPrediction.Frame predicted = new MountedFlightPrediction.Frame(
          pWorldIdentity, pMounted, pPosition, pState);
      // Only pending inputs the local state has already integrated are handed to the replay; later
      // ones stay queued.
      List<DragonFlightInput> appliedInputs = session.pendingInputs.stream()
          .filter(input -> input.sequence() <= pState.lastProcessedInputSequence()).toList();
      MountedFlightPrediction.Reconciliation reconciliation =
          MountedFlightPrediction.reconcile(
              pProfile, predicted, snapshot, appliedInputs, pEnvironment, pDiveEnergy, true);
      // A pilot reference at the horizon is computed only when preserving hover gaze without a
      // hard reset; it feeds both the attitude limit and the gaze preparation.
      DragonFlightState pilotReference = preserveHoverGaze
          && !reconciliation.clearPredictionHistory()
          ? MountedFlightPrediction.pilotReferenceAtHorizon(
              pProfile, predicted,
              reconciliation.frame().state().lastProcessedInputSequence(),
              session.pendingInputs, pEnvironment, pDiveEnergy)
          : null;
      reconciliation = session.automaticAttitudeCorrection.limit(
          reconciliation, pilotReference, preserveHoverGaze, pHost.mountedDragonEntity().field_6012);
      // Stores the reference for completeLocalGazeStep, or clears any queued correction on a hard
      // reset or without hover gaze.
      session.gazeRebase.prepare(
          pilotReference, preserveHoverGaze, reconciliation.clearPredictionHistory());
      if (AUDIT_GAZE_REBASE) {
        DragonFlightState corrected = reconciliation.frame().state();
        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("entityTick", pHost.mountedDragonEntity().field_6012);
        trace.put("snapshotTick", snapshot.serverTick());
        trace.put("snapshotAck", snapshot.acknowledgedInputSequence());
        trace.put("predictedSequence", pState.lastProcessedInputSequence());
        trace.put("correctedSequence", corrected.lastProcessedInputSequence());
        trace.put("appliedPendingCount", appliedInputs.size());
        trace.put("appliedPendingHighest", appliedInputs.stream()
            .mapToLong(DragonFlightInput::sequence).max().orElse(0L));
        trace.put("localInputSequence", session.localInput == null ? 0L : session.localInput.sequence());
        trace.put("freeLook", session.localInput != null && session.localInput.freeLook());
        trace.put("hover", pHost.isMountedHoverActive());
        trace.put("ascending", session.localInput != null && session.localInput.ascending());
        trace.put("hardReset", reconciliation.clearPredictionHistory());
        trace.put("resetReason", reconciliation.resetReason().name());
        trace.put("pilotReferenceAvailable", pilotReference != null);
        trace.put("pilotReferenceHeading", pilotReference == null ? 0F
            : pilotReference.headingDegrees());
        trace.put("predictedHeading", pState.headingDegrees());
        trace.put("correctedHeading", corrected.headingDegrees());
        trace.put("attitudeDeltaDegrees", Math.toDegrees(
            pState.bodyToWorld().angularDistance(corrected.bodyToWorld())));
        trace.put("queuedWorldCorrectionDegrees", session.gazeRebase.worldCorrection == null ? 0D
            : Math.toDegrees(session.gazeRebase.worldCorrection.angularDistance(FlightQuaternion.IDENTITY)));
        session.gazeRebaseAudit = trace;
      }
      // On a hard reset, all prediction history is discarded and the applied sequence jumps to the
      // snapshot acknowledgement. Otherwise only acknowledged inputs go: ack 40 with pending 38 to
      // 45 leaves 41 to 45.
      if (reconciliation.clearPredictionHistory()) {
        session.pendingInputs.clear();
        session.localInput = null;
        session.lastAppliedLocalSequence = snapshot.acknowledgedInputSequence();
        session.previousSnapshot = null;
      } else {
        session.pendingInputs.removeIf(
            input -> input.sequence() <= snapshot.acknowledgedInputSequence());
      }
      // Marks the snapshot as reconciled so later calls return unchanged until a new one arrives.
      session.lastReconciledSnapshot = snapshot;
      session.predictionErrorBlocks = reconciliation.errorAfterBlocks();
      MountedFlightPrediction.Frame frame = reconciliation.frame();
      // Anatomy is handed out once through takeReconciledAnatomy, tagged with the sequence already
      // reflected in the corrected state.
      session.reconciledAnatomy = frame.anatomy() == null ? null : new AnatomyCorrection(
          frame.anatomy(), frame.state().lastProcessedInputSequence());
      return new Correction(frame.position(), frame.state(),
          reconciliation.errorBeforeBlocks(), reconciliation.errorAfterBlocks(),
          reconciliation.clearPredictionHistory(), reconciliation.resetReason());
    }
  }

  /** Publish the exact second half of an already-integrated local-pilot gaze step. */
  public static void completeLocalGazeStep(
      MountedDragonHost pHost, DragonFlightProfile pProfile, DragonFlightInput pInput,
      DragonFlightEnvironment pEnvironment, double pDiveEnergy,
      DragonFlightState pActualState) {
    // Must follow reconcileLocal within the same tick; without a prepared reference it does
    // nothing and leaves any queued correction as it was.
    Session session = existing(pHost);
    if (session == null) {
      return;
    }
    synchronized (session) {
      DragonFlightState reference = session.gazeRebase.complete(
          pProfile, pInput, pEnvironment, pDiveEnergy, pActualState);
      if (AUDIT_GAZE_REBASE && reference != null && !session.gazeRebaseAudit.isEmpty()) {
        session.gazeRebaseAudit.put("postStepPilotHeading", reference.headingDegrees());
        session.gazeRebaseAudit.put("postStepActualHeading", pActualState.headingDegrees());
        session.gazeRebaseAudit.put("queuedWorldCorrectionDegrees",
            Math.toDegrees(session.gazeRebase.worldCorrection
                .angularDistance(FlightQuaternion.IDENTITY)));
      }
    }
  }

  /** Consume the queued gaze correction, expressed in the current body frame. */
  public static FlightQuaternion takeReconciledGaze(MountedDragonHost pHost, FlightQuaternion pCurrentBody) {
    // Returns the queued correction in the body frame and empties the queue, so a second call
    // before the next completion returns null.
    Session session = existing(pHost);
    if (session == null) {
      return null;
    }
    synchronized (session) {
      FlightQuaternion correction = session.gazeRebase.take(pCurrentBody);
      if (AUDIT_GAZE_REBASE && correction != null && !session.gazeRebaseAudit.isEmpty()) {
        session.gazeRebaseAudit.put("consumedEntityTick", pHost.mountedDragonEntity().field_6012);
        session.gazeRebaseAudit.put("consumedLocalCorrectionDegrees",
            Math.toDegrees(correction.angularDistance(FlightQuaternion.IDENTITY)));
      }
      return correction;
    }
  }

  /**
   * Returns an immutable copy so callers see a fixed trace; when auditing is off it is always
   * empty.
   */
  public static Map<String, Object> gazeRebaseAudit(MountedDragonHost pHost) {
    if (!AUDIT_GAZE_REBASE) {
      return Map.of();
    }
    Session session = existing(pHost);
    if (session == null) {
      return Map.of();
    }
    synchronized (session) {
      return Map.copyOf(session.gazeRebaseAudit);
    }
  }

  public static MountedAnatomyFrame observedAnatomy(MountedDragonHost pHost) {
    Session session = existing(pHost);
    if (session == null) {
      return null;
    }
    synchronized (session) {
      return session.currentSnapshot == null ? null : session.currentSnapshot.anatomy();
    }
  }

  /**
   * One-shot handoff: the stored correction is cleared as it is returned.
   */
  public static AnatomyCorrection takeReconciledAnatomy(MountedDragonHost pHost) {
    Session session = existing(pHost);
    if (session == null) {
      return null;
    }
    synchronized (session) {
      AnatomyCorrection frame = session.reconciledAnatomy;
      session.reconciledAnatomy = null;
      return frame;
    }
  }

  /** A reconciled anatomy frame together with the last input sequence it already covers. */
  public record AnatomyCorrection(MountedAnatomyFrame frame, long consumedInputSequence) {
    /**
     * Rejects a missing frame or a negative consumed sequence.
     */
    public AnatomyCorrection(MountedAnatomyFrame frame, long consumedInputSequence) {
      if (frame == null || consumedInputSequence < 0L) {
        throw new IllegalArgumentException("A consumed anatomy interval is required");
      }
      this.frame = frame;
      this.consumedInputSequence = consumedInputSequence;
    }

    /**
     * Return the interval for this simulation tick: it ends at the target tick if the simulated
     * input was already consumed, otherwise one tick earlier.
     */
    public MountedAnatomyFrame forSimulationTick(
        long pTargetTick, long pEpoch, DragonFlightInput pSimulatedInput) {
      // Example with consumed sequence 12: simulated input 12 ends at the target tick; input 13
      // ends one tick earlier; a sequence of 0 never counts as consumed.
      boolean alreadyConsumed = pSimulatedInput.sequence() > 0L
          && consumedInputSequence >= pSimulatedInput.sequence();
      long endTick = alreadyConsumed ? pTargetTick : pTargetTick - 1L;
      return frame.withInterval(endTick, pEpoch);
    }
  }

  /**
   * Ends local control and drops all prediction state. Snapshots and server-side fields stay, so
   * the observer paths take over with the same session.
   */
  public static void releaseLocalInput(MountedDragonHost pHost) {
    Session session = existing(pHost);
    if (session == null) {
      return;
    }
    synchronized (session) {
      session.localController = false;
      session.localInput = null;
      session.pendingInputs.clear();
      session.reconciledAnatomy = null;
      session.lastReconciledSnapshot = null;
      session.lastAppliedLocalSequence = 0L;
      session.gazeRebase.clear();
      session.automaticAttitudeCorrection.clear();
    }
  }

  /**
   * Only observers interpolate; a locally controlled session or one without a snapshot returns the
   * fallback, and a lone snapshot returns its attitude directly.
   */
  public static FlightQuaternion renderAttitude(
      MountedDragonHost pHost, float pPartialTick, FlightQuaternion pFallback) {
    Session session = existing(pHost);
    if (session == null) {
      return quaternionFallback(pFallback);
    }
    synchronized (session) {
      if (session.localController || session.currentSnapshot == null) {
        return quaternionFallback(pFallback);
      }
      if (session.previousSnapshot == null) {
        return session.currentSnapshot.state().bodyToWorld();
      }
      // A non-finite partial tick becomes 0; others are clamped to [0, 1].
      double progress = Float.isFinite(pPartialTick)
          ? Math.clamp(pPartialTick, 0.0D, 1.0D) : 0.0D;
      // With anatomy, the render tick runs from current minus one to current. Without it, the tick
      // is interpolated from previous to current: previous 40, current 42 and progress 0.5 give
      // 41.
      double renderTick = session.currentSnapshot.anatomy() != null
          ? session.currentSnapshot.serverTick() - 1L + progress
          : Math.fma(session.currentSnapshot.serverTick() - session.previousSnapshot.serverTick(),
              progress, session.previousSnapshot.serverTick());
      return MountedFlightObserverInterpolator.interpolate(
          session.previousSnapshot, session.currentSnapshot, renderTick).bodyToWorld();
    }
  }

  /** Remote-observer telemetry derived from the current snapshot and cached per snapshot. */
  public static DragonFlightTelemetry presentationTelemetry(
      MountedDragonHost pHost, DragonFlightTelemetry pFallback) {
    DragonFlightTelemetry fallback = pFallback == null ? DragonFlightTelemetry.idle() : pFallback;
    Session session = existing(pHost);
    if (session == null) {
      return fallback;
    }
    synchronized (session) {
      if (session.localController || session.currentSnapshot == null) {
        return fallback;
      }
      MountedFlightSnapshot snapshot = session.currentSnapshot;
      if (snapshot == session.presentationSnapshot && session.presentationTelemetry != null) {
        return session.presentationTelemetry;
      }
      DragonFlightState state = snapshot.state();
      FlightQuaternion attitude = state.bodyToWorld();
      double speed = state.speed();
      DragonFlightTelemetry telemetry = new DragonFlightTelemetry(
          speed, Math.clamp(speed / 3.4D, 0.0D, 1.0D), 0.0D,
          Math.clamp(state.bodyAngularVelocity().y() / 0.12D, -1.0D, 1.0D),
          Math.clamp(state.airData().sideslipRadians() / Math.toRadians(35.0D), -1.0D, 1.0D),
          state.stallProgress(), Math.clamp(state.loadFactor() / 4.0D, 0.0D, 1.0D), 0.0D,
          Math.clamp(-state.velocityY() / 3.4D, 0.0D, 1.0D),
          state.velocityY(), attitude, attitude, snapshot.poseEpoch(),
          state.airData().angleOfAttackRadians(), state.airData().sideslipRadians(),
          state.loadFactor(), state.thrustSpool(), state.energy(), state.bodyAngularVelocity());
      session.presentationSnapshot = snapshot;
      session.presentationTelemetry = telemetry;
      return telemetry;
    }
  }

  /**
   * Observers report the snapshot epoch; otherwise the fallback is returned, with negative values
   * raised to 0.
   */
  public static long poseEpoch(MountedDragonHost pHost, long pFallback) {
    Session session = existing(pHost);
    if (session == null) {
      return Math.max(0L, pFallback);
    }
    synchronized (session) {
      return !session.localController && session.currentSnapshot != null
          ? session.currentSnapshot.poseEpoch() : Math.max(0L, pFallback);
    }
  }

  /**
   * The post-correction error from the last reconciliation; 0 until one has run.
   */
  public static double predictionErrorBlocks(MountedDragonHost pHost) {
    Session session = existing(pHost);
    if (session == null) {
      return 0.0D;
    }
    synchronized (session) {
      return session.predictionErrorBlocks;
    }
  }

  /**
   * Start a fresh session, keeping the current snapshot only if it matches the airborne flag;
   * a grounded dragon without a matching snapshot is cleared instead.
   */
  public static void resetForFlightMetadata(MountedDragonHost pHost, boolean pAirborne) {
    // Replaces the whole session, so local control, pending inputs and server state all reset;
    // only a snapshot whose anatomy matches pAirborne is carried over.
    if (pHost == null || pHost.mountedDragonEntity() == null) {
      return;
    }
    class_1297 entity = pHost.mountedDragonEntity();
    Session current = existing(pHost);
    MountedFlightSnapshot retained = null;
    if (current != null) {
      synchronized (current) {
        if (matchesFlightMetadata(current.currentSnapshot, pAirborne)) {
          retained = current.currentSnapshot;
        }
      }
    }
    // A grounded dragon with nothing to keep is removed through clear, which also leaves a
    // snapshot floor.
    if (!pAirborne && retained == null) {
      clear(pHost);
      return;
    }
    // put replaces any old session directly, so no floor is recorded on this path.
    Session fresh = new Session();
    fresh.currentSnapshot = retained;
    SESSIONS.put(entity, fresh);
  }

  /**
   * A snapshot without anatomy never matches, whatever the flag.
   */
  static boolean matchesFlightMetadata(MountedFlightSnapshot pSnapshot, boolean pAirborne) {
    return pSnapshot != null
        && pSnapshot.anatomy() != null
        && pSnapshot.anatomy().airborne() == pAirborne;
  }

  /**
   * Removing the session records its current snapshot as a floor, so stale snapshots from the same
   * world are refused until a newer one is accepted.
   */
  public static void clear(MountedDragonHost pHost) {
    if (pHost == null) {
      return;
    }
    class_1297 entity = pHost.mountedDragonEntity();
    if (entity == null) {
      return;
    }
    Session removed = SESSIONS.remove(entity);
    if (removed == null) {
      return;
    }
    synchronized (removed) {
      if (removed.currentSnapshot != null) {
        CLOSED_SNAPSHOT_FLOORS.put(entity, removed.currentSnapshot);
      }
    }
  }

  /**
   * Creates the session on first use. The explicit lock uses the same monitor as the synchronized
   * wrapper, so creation cannot interleave with other map calls.
   */
  private static Session session(MountedDragonHost pHost) {
    class_1297 entity = requireEntity(pHost);
    synchronized (SESSIONS) {
      return SESSIONS.computeIfAbsent(entity, ignored -> new Session());
    }
  }

  /**
   * Lookup only; readers never create a session.
   */
  private static Session existing(MountedDragonHost pHost) {
    if (pHost == null || pHost.mountedDragonEntity() == null) {
      return null;
    }
    return SESSIONS.get(pHost.mountedDragonEntity());
  }

  private static class_1297 requireEntity(MountedDragonHost pHost) {
    if (pHost == null || pHost.mountedDragonEntity() == null) {
      throw new IllegalArgumentException("A mounted dragon host is required");
    }
    return pHost.mountedDragonEntity();
  }

  private static DragonFlightInput fallback(DragonFlightInput pFallback) {
    return pFallback == null ? DragonFlightInput.neutral(0L) : pFallback;
  }

  private static FlightQuaternion quaternionFallback(FlightQuaternion pFallback) {
    return pFallback == null ? FlightQuaternion.IDENTITY : pFallback;
  }

  /**
   * A new sequence baseline is allowed when there is no server input yet, the server clock went
   * back, or no intent was accepted within the silence window.
   */
  static boolean sequenceRebaseAllowed(
      boolean pHasServerInput, long pLastServerIntentTick, long pServerTick) {
    return !pHasServerInput || pLastServerIntentTick < 0L
        || pServerTick < pLastServerIntentTick
        || pServerTick - pLastServerIntentTick > MAXIMUM_INTENT_SILENCE_TICKS;
  }

  /**
   * Rebuilds the input with sprint set only when requested and the throttle is positive; every
   * other control, including the sampled world aim, is carried over.
   */
  private static DragonFlightInput withSprinting(DragonFlightInput pInput, boolean pSprinting) {
    return new DragonFlightInput(pInput.sequence(), pInput.pitchRateIntent(),
        pInput.yawRateIntent(), pInput.rollIntent(), pInput.throttle(),
        pInput.reverseThrottle(), pInput.lateralThrust(), pInput.airbrake(),
        pSprinting && pInput.throttle() > 0.0D, pInput.freeLook(), pInput.assistEnabled(),
        pInput.localAimDirection(), pInput.riderYawDegrees(),
        pInput.riderPitchDegrees(),
        pInput.riderIntent(), pInput.ascending()).withSampledWorldAim(pInput.sampledWorldAim());
  }

  /**
   * Holds a pilot reference between reconcileLocal and completeLocalGazeStep, and a world-frame
   * correction that accumulates until takeReconciledGaze consumes it.
   */
  static final class GazeRebase {
    private FlightQuaternion worldCorrection;
    private DragonFlightState pilotReference;

    void prepare(DragonFlightState pReference, boolean pFreeLookHover, boolean pHardReset) {
      if (pHardReset || !pFreeLookHover || pReference == null) {
        clear();
        return;
      }
      pilotReference = pReference;
    }

    void discardUncompletedStep() {
      pilotReference = null;
    }

    DragonFlightState complete(
        DragonFlightProfile pProfile, DragonFlightInput pInput,
        DragonFlightEnvironment pEnvironment, double pDiveEnergy,
        DragonFlightState pActualState) {
      DragonFlightState reference = pilotReference;
      pilotReference = null;
      if (reference == null) {
        return null;
      }
      // Leaving free look or a pose-epoch change invalidates the reference and drops any queued
      // correction.
      if (!pInput.freeLook() || reference.poseEpoch() != pActualState.poseEpoch()) {
        clear();
        return null;
      }
      // Re-steps the reference with the same input; if it does not land on the same processed
      // sequence as the real step, the two cannot be compared and everything is cleared.
      DragonFlightState expected = DragonFlightIntegrator.step(
          pProfile, reference, pInput, pEnvironment, pDiveEnergy).state();
      if (expected.lastProcessedInputSequence() != pActualState.lastProcessedInputSequence()) {
        clear();
        return null;
      }
      // Both flags are fixed here, so a completed step always adds to the queued correction.
      correct(expected.bodyToWorld(), pActualState.bodyToWorld(), true, false);
      return expected;
    }

    /**
     * Accumulates only when both states processed the same input sequence; otherwise it clears.
     */
    void correct(
        DragonFlightState pPredicted, DragonFlightState pCorrected,
        boolean pFreeLookHover, boolean pHardReset) {
      correct(pPredicted.bodyToWorld(), pCorrected.bodyToWorld(),
          pFreeLookHover && pPredicted.lastProcessedInputSequence()
              == pCorrected.lastProcessedInputSequence(),
          pHardReset);
    }

    void correct(
        FlightQuaternion pPredicted, FlightQuaternion pCorrected,
        boolean pFreeLookHover, boolean pHardReset) {
      if (pHardReset || !pFreeLookHover) {
        clear();
        return;
      }
      // The difference predicted × conjugate(corrected) is composed onto any earlier queued
      // correction, which stays queued until taken.
      FlightQuaternion correction = pPredicted.multiply(pCorrected.conjugate());
      worldCorrection = worldCorrection == null ? correction : worldCorrection.multiply(correction);
    }

    FlightQuaternion take(FlightQuaternion pCurrentBody) {
      if (worldCorrection == null) {
        return null;
      }
      // Convert the queued world-frame correction into the current body frame.
      FlightQuaternion local = pCurrentBody.conjugate().multiply(worldCorrection)
          .multiply(pCurrentBody);
      worldCorrection = null;
      return local;
    }

    void clear() {
      worldCorrection = null;
      pilotReference = null;
    }
  }

  /**
   * Per-dragon state; its fields are read and written only while holding this object's monitor.
   */
  private static final class Session {
    private final GazeRebase gazeRebase = new GazeRebase();
    private final MountedFlightPrediction.AutomaticAttitudeCorrection
        automaticAttitudeCorrection = new MountedFlightPrediction.AutomaticAttitudeCorrection();
    private Map<String, Object> gazeRebaseAudit = Map.of();
    private AnatomyCorrection reconciledAnatomy;
    private final List<DragonFlightInput> pendingInputs = new ArrayList<>();
    private final List<AcceptedServerInput> recentServerInputs = new ArrayList<>();
    private DragonFlightInput localInput;
    private DragonFlightInput serverInput;
    private MountedFlightSnapshot previousSnapshot;
    private MountedFlightSnapshot currentSnapshot;
    private MountedFlightSnapshot lastReconciledSnapshot;
    private MountedFlightSnapshot presentationSnapshot;
    private DragonFlightTelemetry presentationTelemetry;
    /**
     * Long.MIN_VALUE marks that no returning aim has started yet.
     */
    private long returningAimStartTick = Long.MIN_VALUE;
    private boolean localController;
    private long lastAcceptedServerSequence;
    private long lastAppliedLocalSequence;
    /**
     * Long.MIN_VALUE means no intent has been accepted yet; sequenceRebaseAllowed treats any
     * negative value as allowing a rebase.
     */
    private long lastServerIntentTick = Long.MIN_VALUE;
    private double predictionErrorBlocks;
  }

  /**
   * Outcome of classifySnapshot: drop it, append it to the previous one, or start a fresh history.
   */
  enum SnapshotAdmission {
    REJECT,
    CONTIGUOUS,
    DISCONTINUITY
  }

  /**
   * Requires a positive sequence and a non-negative tick, so lookups may rely on both.
   */
  record AcceptedServerInput(DragonFlightInput input, long acceptedServerTick) {
    AcceptedServerInput {
      if (input == null || input.sequence() <= 0L || acceptedServerTick < 0L) {
        throw new IllegalArgumentException("A timestamped accepted flight input is required");
      }
    }
  }

  public record Correction(
      FlightVector position, DragonFlightState state, double errorBeforeBlocks,
      double errorAfterBlocks, boolean hardReset,
      MountedFlightResetGuard.Reason resetReason) {
    /**
     * The five-argument form derives the reason from the flag: a hard reset becomes
     * INVALID_LOCAL_STATE, otherwise NONE.
     */
    public Correction(
        FlightVector pPosition, DragonFlightState pState, double pBefore,
        double pAfter, boolean pHardReset) {
      this(pPosition, pState, pBefore, pAfter, pHardReset,
          pHardReset
              ? MountedFlightResetGuard.Reason.INVALID_LOCAL_STATE
              : MountedFlightResetGuard.Reason.NONE);
    }

    /**
     * Requires a position, state and reason, and finite, non-negative errors; a NaN error throws.
     */
    public Correction {
      if (position == null || resetReason == null || state == null
          || !Double.isFinite(errorBeforeBlocks) || errorBeforeBlocks < 0.0D
          || !Double.isFinite(errorAfterBlocks) || errorAfterBlocks < 0.0D) {
        throw new IllegalArgumentException("A finite mounted-flight correction is required");
      }
    }

    /**
     * A no-op correction with zero error and no reset, returned when nothing was reconciled.
     */
    private static Correction unchanged(FlightVector pPosition, DragonFlightState pState) {
      return new Correction(pPosition, pState, 0.0D, 0.0D, false);
    }
  }
}
