/*
 * Keeps a mounted dragon's legs, body, neck and tail fitted to uneven ground by adjusting
 * dedicated terrain bones that sit on top of the authored pose. Each call to apply probes the
 * ground under every sole, locator and tail probe with vertical rays. It then samples a
 * DragonFootContact per foot, derives a smoothed body pitch, roll and height, and bends each
 * three-joint leg by IK toward its contact target. It also plans forecast steps for feet that
 * drift or overreach, and pitches the tail up when its probes would dip below the surface.
 * Per-dragon State lives in weak maps and carries smoothed values, warm-start angles and
 * tick-stamped caches between frames; capture, reapply and restore copy the control-bone pose in
 * and out.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.client.render.entity.DragonFootContact;
import com.vallerel.common.client.render.entity.DragonLimbIk;
import com.vallerel.common.client.render.entity.DragonTerrainBodySupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Adjusts a dragon's terrain-support bones so its feet, body and tail follow the ground beneath it.
 */
public final class MountedTerrainSupportSolver {
    /**
     * Read by apply and by step planning on every call; while it is false, apply removes the
     * dragon's diagnostic entry instead of storing one.
     */
    private static volatile boolean diagnosticsEnabled;

    /** Enables per-dragon diagnostics; disabling clears the stored snapshots. */
    public static void setDiagnosticsEnabled(boolean enabled) {
        diagnosticsEnabled = enabled;
        if (!enabled) {
            DIAGNOSTICS.clear();
        }
    }

    /** Returns the latest diagnostic snapshot for the dragon, if any. */
    public static Diagnostic diagnostic(class_1309 dragon) {
        return DIAGNOSTICS.get(dragon);
    }

    /**
     * Each constant pairs a species with its foot names; the constructor splits each name on "_"
     * into a prefix and a side, so "front_left" becomes bones such as
     * "terrain_front_upper_leg_left".
     */
    private enum Rig {
        NIGHT_FURY(DragonRigAssets.Species.NIGHT_FURY,
                "front_left", "front_right", "hind_left", "hind_right");

        final DragonRigAssets.Species species;
        /**
         * The order of these names fixes each foot's index in every per-foot array; indexes 0 and
         * 1 are the two feet whose probed heights and sole distance drive body roll.
         */
        final String[] feet;

        Rig(DragonRigAssets.Species species, String... feet) {
            this.species = species;
            this.feet = feet;
        }
    }

    /** Per-foot solver diagnostics captured while diagnostics are enabled. */
    public record FootDiagnostic(String name, class_243 sole, class_243 target,
                                 Double supportHeight, boolean planted, double weight, double reachError,
                                 double chainLength, class_243 authoredSole, class_243 hip,
                                 List<Double> jointCorrections, boolean correctiveSwing,
                                 List<AuthoredBoneDiagnostic> authoredChain, String stepPlan,
                                 double plannedReachError, List<StepAttemptDiagnostic> stepAttempts,
                                 DragonSwingClearance.Receipt swingClearance) {
    }

    /** One final scored endpoint for a four-phase support transfer. */
    public record StepAttemptDiagnostic(double time, int attempt, class_243 start, class_243 endpoint,
                                        double bodyLift, boolean rising, String reason,
                                        int phase, double progress, class_243 segmentStart,
                                        class_243 segmentEnd, class_2338 hitBlock, class_2350 hitFace,
                                        class_243 hitPoint, boolean startInside,
                                        double selectedError, double supportError, String supportFoot,
                                        int supportPhase, int selectedIkCalls,
                                        int selectedFkEvaluations, int supportIkCalls,
                                        int supportFkEvaluations, int terrainRays, String pairedFoot,
                                        double pairedReachError) {
    }

    /** Authored local transform of one bone in a foot chain. */
    public record AuthoredBoneDiagnostic(String name, class_243 rotation, class_243 position,
                                         class_243 scale) {
    }

    /** Support state of one dragon for one evaluated frame. */
    public record Diagnostic(double time, boolean grounded, double bodyHeight,
                             double bodyPitch, double bodyRoll, int terrainRays, List<FootDiagnostic> feet,
                             boolean active, boolean physicalCenterSupport, String gateReason, boolean noGravity,
                             boolean reportedFlying, int movingSoleCount, int correctiveMovingSoleCount,
                             int supportedSoleCount, int planningTick, int plannedEndpointProbes,
                             int plannedPathRays, int plannedIkCalls, int plannedFkEvaluations,
                             boolean planningBudgetExhausted) {
    }

    /**
     * Static and shared by every solver instance, keyed weakly by entity so entries disappear with
     * the entity; the synchronized wrapper lets diagnostic readers and the solving thread touch it
     * together.
     */
    private static final Map<class_1309, Diagnostic> DIAGNOSTICS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final Rig rig;

    /**
     * Built in the constructor, one entry per rig foot name, in the same order.
     */
    private final Foot[] feet;
    private final Bone body;
    /**
     * A chain to the terrain_support bone itself; its world point gives the torso origin height
     * used for the crouch ceiling.
     */
    private final Chain bodyCenter;
    private final Bone neck;
    private final Bone tail;
    private final Chain frontProbe;
    private final Chain rearProbe;
    /**
     * Exactly two chains; apply and its tail loop index them 0 and 1 together with
     * State.tailSurface.
     */
    private final Chain[] tailProbes;
    /**
     * Only bones that control() found non-null, in lookup order; this order fixes the
     * four-float-per-bone layout of State.pose used by capture and reapply.
     */
    private final List<Bone> controls = new ArrayList<>();
    /**
     * Weak per-dragon solver state; entries are dropped whenever apply's gate rejects the dragon,
     * and replaced after a discontinuity.
     */
    private final Map<class_1309, State> states = new WeakHashMap<>();
    /**
     * Caches one centre-support result per dragon so the short ray runs at most once per tick and
     * position.
     */
    private final Map<class_1309, SupportProbe> supportProbes = new WeakHashMap<>();
    /**
     * Set only by create; sample, writeAuthored and numericLocator compare poses against this rig.
     */
    private MountedAuthoredRig authoredRig;
    /**
     * Bones built by create in rig index order; writeAuthored fills their nine channels from a
     * flat pose.
     */
    private Bone[] numericBones;

    /**
     * The lookup may return null for any name; control() leaves missing controls out of the list,
     * and Foot.valid and Chain.valid later stop apply when a required chain is absent.
     */
    private MountedTerrainSupportSolver(Function<String, Bone> lookup, Rig rig) {
        this.rig = rig;
        this.body = control(lookup, "terrain_support");
        this.bodyCenter = new Chain(body);
        this.neck = control(lookup, "terrain_neck");
        this.tail = control(lookup, "terrain_tail");
        this.frontProbe = new Chain(lookup.apply("locator_support_front"));
        this.rearProbe = new Chain(lookup.apply("locator_support_rear"));
        this.tailProbes = new Chain[]{
                new Chain(lookup.apply("locator_tail_clearance_0")),
                new Chain(lookup.apply("locator_tail_clearance_1"))};
        // For each foot, three controls form the IK chain (upper leg, lower leg, foot), the
        // contact locator forms the sole chain, and the first control forms the hip chain.
        this.feet = new Foot[rig.feet.length];
        for (int i = 0; i < feet.length; i++) {
            String name = rig.feet[i];
            String[] split = name.split("_");
            List<Bone> chain = new ArrayList<>();
            chain.add(control(lookup, "terrain_" + split[0] + "_upper_leg_" + split[1]));
            chain.add(control(lookup, "terrain_" + split[0] + "_lower_leg_" + split[1]));
            chain.add(control(lookup, "terrain_" + split[0] + "_foot_" + split[1]));
            String locator = "locator_contact_" + name;
            // neutralY is the locator's vertical body offset for this species plus 0.01; apply
            // subtracts it from probed ground heights when few feet are planted.
            feet[i] = new Foot(name, new Chain(lookup.apply(locator)),
                    new Chain(chain.getFirst()), chain.toArray(Bone[]::new),
                    DragonRigAssets.locatorBodyOffset(rig.species, locator).y() + 0.01);
        }
    }

    /**
     * Registers a found bone as a control so restore, capture and reapply cover it; a null result
     * is returned but never registered.
     */
    private Bone control(Function<String, Bone> lookup, String name) {
        Bone control = lookup.apply(name);
        if (control != null) {
            controls.add(control);
        }
        return control;
    }

    /**
     * Runs once per rendered frame per dragon: gate, probe terrain once per tick, sample contacts,
     * solve body tilt and height, plan steps, solve each leg, raise the tail, then store the
     * frame's state. authoredMoving counts as movement even when the entity velocity is below the
     * threshold.
     */
    void apply(class_1309 dragon, float partialTick, boolean authoredMoving) {
        // Only "ground_flag" and "stationary_center_contact" let solving continue; any other gate
        // drops the state so a later return starts without stale smoothing.
        final boolean centerSupport = centerSupport(dragon);
        final String gate = body == null ? "missing_rig"
                : activeGate(dragon, centerSupport);
        if (!gate.equals("ground_flag") && !gate.equals("stationary_center_contact")) {
            states.remove(dragon);
            if (diagnosticsEnabled) {
                // The inactive snapshot carries zeros and Integer.MIN_VALUE as planningTick,
                // marking that no planning ran.
                DIAGNOSTICS.put(dragon, new Diagnostic(dragon.field_6012 + partialTick, dragon.method_24828(),
                        0.0, 0.0, 0.0, 0, List.of(), false, centerSupport, gate,
                        dragon.method_5740(), reportedFlying(dragon), 0, 0, 0, Integer.MIN_VALUE, 0, 0, 0, 0,
                        false));
            } else {
                DIAGNOSTICS.remove(dragon);
            }
            return;
        }

        // The rig is scaled by method_55693 times the life stage's render width scale; a zero,
        // negative or non-finite scale returns before any state is touched.
        float scale = dragon.method_55693()
                * ((DragonEntity)dragon).getDragonLifeStage().renderWidthScale();
        if (scale <= 0.0F || !Float.isFinite(scale)) {
            return;
        }

        // Tick count plus the partial tick clamped to 0..1, so the time never runs past the next
        // tick.
        double authoritativeTime = dragon.field_6012
                + class_3532.method_15363(partialTick, 0.0F, 1.0F);
        // Built per axis by method_16436 from partialTick and two position readings; every
        // world/local conversion in this frame is relative to this point.
        class_243 origin = new class_243(
                class_3532.method_16436(partialTick, dragon.field_6014, dragon.method_23317()),
                class_3532.method_16436(partialTick, dragon.field_6036, dragon.method_23318()),
                class_3532.method_16436(partialTick, dragon.field_5969, dragon.method_23321()));
        // A reset happens when method_1025 between the old and new origin exceeds 16.0, time runs
        // backward, more than 5 ticks elapsed, or the scale changed, so smoothing and cached
        // probes never carry across such a break.
        State state = states.computeIfAbsent(dragon, ignored -> new State(feet.length));
        if (state.origin != null
                && (origin.method_1025(state.origin) > 16.0
                || authoritativeTime < state.time || authoritativeTime - state.time > 5.0
                || state.scale != scale)) {
            state = new State(feet.length);
            states.put(dragon, state);
        }

        // On a fresh state time is NaN and deltaTime becomes 1.0; otherwise the gap is clamped to
        // 0..2, e.g. 100.5 to 101.25 gives 0.75 and a 3-tick gap gives 2.0.
        double deltaTime = Double.isNaN(state.time)
                ? 1.0 : Math.clamp(authoritativeTime - state.time, 0.0, 2.0);
        // The interpolated body yaw is mirrored as 180 minus yaw; worldPose scales then rotates by
        // it (0.017453292 converts degrees to radians), and inversePose maps world offsets back
        // into model space.
        float bodyYaw = 180.0F - class_3532.method_17821(partialTick, dragon.field_6220, dragon.field_6283);
        Matrix4f worldPose = new Matrix4f().scaling(scale)
                .rotateY(bodyYaw * 0.017453292F);
        Matrix4f inversePose = new Matrix4f(worldPose).invert();
        FlightVector[] targets = new FlightVector[feet.length];
        class_243[] actualSoles = new class_243[feet.length];
        AuthoredFrame[] authoredFrames = new AuthoredFrame[feet.length];
        List<List<AuthoredBoneDiagnostic>> authoredChains = diagnosticsEnabled ? new ArrayList<>() : null;
        // Any foot with an invalid chain aborts the frame here, before the body or any leg bone is
        // moved.
        for (int i = 0; i < feet.length; i++) {
            if (!feet[i].valid()) {
                return;
            }
            // targets are model-space sole points of the current authored pose; actualSoles are
            // the same points placed in the world.
            targets[i] = feet[i].sole.point();
            actualSoles[i] = world(worldPose, origin, targets[i]);
            // Snapshots the sole chain before the solver edits it; stored as state.authoredFrames
            // at the end so the next frame can extrapolate authored motion from the difference.
            authoredFrames[i] = new AuthoredFrame(feet[i].sole.bones);
            if (authoredChains != null) {
                List<AuthoredBoneDiagnostic> chain = new ArrayList<>();
                for (Bone bone : feet[i].sole.bones) {
                    chain.add(new AuthoredBoneDiagnostic(bone.getName(),
                            new class_243(bone.getRotX(), bone.getRotY(), bone.getRotZ()),
                            new class_243(bone.getPosX(), bone.getPosY(), bone.getPosZ()),
                            new class_243(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())));
                }
                authoredChains.add(List.copyOf(chain));
            }
        }

        // Terrain rays run once per game tick, not per frame; state.rays is reset here and counts
        // every surface probe until the next tick.
        if (state.probeTick != dragon.field_6012) {
            state.rays = 0;
            for (int i = 0; i < feet.length; i++) {
                state.surface[i] = surface(dragon, actualSoles[i], scale, state);
                // When the contact holds an anchor, the surface is also probed at that anchor so a
                // planted foot can compare against ground under its fixed point.
                FlightVector anchor = state.contacts[i].anchor();
                state.anchorSurface[i] = anchor == null
                        ? state.surface[i] : surface(dragon, vec(anchor), scale, state);
            }
            state.front = surface(dragon, world(worldPose, origin, frontProbe.point()), scale, state);
            state.rear = surface(dragon, world(worldPose, origin, rearProbe.point()), scale, state);
            for (int i = 0; i < 2; i++) {
                state.tailSurface[i] = surface(dragon,
                        world(worldPose, origin, tailProbes[i].point()), scale, state);
            }
            state.probeTick = dragon.field_6012;
        }

        // height accumulates, per planted foot, how far its target sits above its authored sole,
        // divided by scale into model units.
        DragonFootContact.Contact[] contacts = new DragonFootContact.Contact[feet.length];
        double height = 0.0;
        int planted = 0;
        boolean stepping = false;
        // Movement counts when the animation says so or the method_37268 value of the entity
        // velocity exceeds 0.0009.
        boolean authoritativeMovement = authoredMoving
                || dragon.method_18798().method_37268() > 0.0009;
        // Velocity is the origin's displacement since the last frame per tick, e.g. 0.3 over 0.5
        // ticks gives 0.6; the vertical part is clamped to ±0.25×scale so a fall does not throw
        // predictions far down.
        class_243 authoritativeVelocity = state.origin == null || deltaTime <= 1.0E-6
                ? dragon.method_18798()
                : origin.method_1020(state.origin).method_1021(1.0 / deltaTime);
        authoritativeVelocity = new class_243(authoritativeVelocity.field_1352,
                Math.clamp(authoritativeVelocity.field_1351, -0.25 * scale, 0.25 * scale),
                authoritativeVelocity.field_1350);
        // This speed-based duration is kept only for rigs without exactly four feet; four-footed
        // rigs replace it with the angular form below.
        double stepDuration = DragonFootContact.stepDuration(
                authoritativeVelocity.method_37267(), scale);
        // Uses the unsmoothed tick yaw, so continuation is measured tick to tick rather than frame
        // to frame.
        float endpointYaw = 180.0F - dragon.field_6283;
        // yawContinuation is set once per tick: if the previous tick was also stamped and the
        // wrapped yaw change is at most 30°, it is that change clamped to ±15° (20 gives 15),
        // otherwise 0 (a 40° jump gives 0).
        if (state.endpointTick != dragon.field_6012) {
            double yawDelta = class_3532.method_15393(endpointYaw - state.endpointYaw);
            state.yawContinuation = state.endpointTick == dragon.field_6012 - 1
                    && Math.abs(yawDelta) <= 30.0
                    ? Math.clamp(yawDelta, -15.0, 15.0) : 0.0;
            state.endpointYaw = endpointYaw;
            state.endpointTick = dragon.field_6012;
        }
        // yawOffset is how far the tick yaw leads the interpolated body yaw, and partialTicks is
        // the unplayed fraction of the tick, e.g. partialTick 0.3 gives 0.7.
        double yawOffset = class_3532.method_15393(endpointYaw - bodyYaw);
        double partialTicks = 1.0F - class_3532.method_15363(partialTick, 0.0F, 1.0F);
        if (feet.length == 4) {
            // stance is the largest method_37267 of any sole's offset from origin, so wider
            // stances feed a larger radius into the angular step duration.
            double stance = 0.0;
            for (class_243 sole : actualSoles) {
                stance = Math.max(stance, sole.method_1020(origin).method_37267());
            }
            stepDuration = DragonTerrainBodySupport.angularStepDuration(
                    authoritativeVelocity.method_37267(), stance, Math.toRadians(yawOffset), partialTicks,
                    Math.toRadians(state.yawContinuation), scale);
        }
        for (int i = 0; i < feet.length; i++) {
            Foot foot = feet[i];
            double reach = foot.reach() * scale;
            // Each foot's contact advances to authoritativeTime using the authored sole, probed
            // surfaces, neutral height, scale and reach; reach is in world units (model reach ×
            // scale).
            contacts[i] = state.contacts[i].sample(authoritativeTime, targets[i], flight(actualSoles[i]),
                    state.surface[i], state.anchorSurface[i], foot.neutralY, scale, reach,
                    authoritativeMovement);
            stepping |= state.contacts[i].stepping() || state.contacts[i].landingWeight() > 0.0;
            if (contacts[i].planted()) {
                // Example: a planted target 0.2 above its sole at scale 2 adds 0.1 to height.
                height += (contacts[i].target().y() - actualSoles[i].field_1351) / scale;
                planted++;
            }
        }

        // Pitch needs at least two planted feet and both locator probes: atan2 of front minus rear
        // ground height over the locator separation (at least 0.2), clamped to ±0.16 rad, e.g. 0.3
        // over 2.0 gives about 0.149.
        double targetPitch = 0.0;
        double targetRoll = 0.0;
        if (planted >= 2 && state.front != null && state.rear != null) {
            double length = frontProbe.point().subtract(rearProbe.point()).length() * scale;
            targetPitch = Math.clamp(Math.atan2(state.front.y() - state.rear.y(),
                    Math.max(0.2, length)), -0.16, 0.16);
        }
        // Roll uses feet 0 and 1 only: atan2 of their ground height difference over the distance
        // between their soles (at least 0.2), clamped to ±0.13 rad.
        if (planted >= 2 && state.surface[0] != null && state.surface[1] != null) {
            double width = actualSoles[0].method_1022(actualSoles[1]);
            targetRoll = Math.clamp(Math.atan2(state.surface[1].y() - state.surface[0].y(),
                    Math.max(0.2, width)), -0.13, 0.13);
        }
        // Exponential follow factor independent of frame rate: one full tick closes 1 − e^−0.35 ≈
        // 29.5% of the remaining gap, half a tick about 16%.
        double follow = 1.0 - Math.exp(-deltaTime * 0.35);
        state.pitch += (targetPitch - state.pitch) * follow;
        state.roll += (targetRoll - state.roll) * follow;
        // The body is reset to zero height before the tilt is applied, so the sole points read
        // next reflect only rotation.
        body.updatePosition(0.0F, 0.0F, 0.0F);
        body.updateRotation((float)state.pitch, 0.0F, (float)state.roll);

        // Sums how much tilting moved each planted sole vertically in model space, so the body
        // height can absorb that shift.
        double tiltedOffset = 0.0;
        for (int i = 0; i < feet.length; i++) {
            if (contacts[i].planted()) {
                tiltedOffset += feet[i].sole.point().y() - targets[i].y();
            }
        }
        double unsafeSupportHeight = DragonTerrainBodySupport.height(
                height, planted, tiltedOffset);
        // Moving with fewer than two planted feet, the height comes instead from every probed
        // surface under the feet, relative to origin and minus each foot's neutralY.
        if (authoritativeMovement && planted < 2) {
            double unsafeHeightSum = 0.0;
            int unsafeSurfaces = 0;
            for (int i = 0; i < feet.length; i++) {
                if (state.surface[i] != null) {
                    unsafeHeightSum += (state.surface[i].y() - origin.field_1351) / scale
                            - feet[i].neutralY;
                    unsafeSurfaces++;
                }
            }
            unsafeSupportHeight = DragonTerrainBodySupport.height(
                    unsafeHeightSum, unsafeSurfaces, 0.0);
        }
        // Runs when any foot is planted or stepping and both locator surfaces exist; the reach
        // search itself runs once per tick.
        if ((planted > 0 || stepping) && state.front != null && state.rear != null) {
            if (state.supportSolveTick != dragon.field_6012) {
                double reach = Double.POSITIVE_INFINITY;
                for (Foot foot : feet) {
                    reach = Math.min(reach, foot.reach());
                }
                // ceiling is how far the torso origin sits above the higher locator surface, in
                // model units, minus 0.6; physiologicalMinimum is −max(0, min(0.7, half the
                // shortest reach, ceiling)), e.g. reach 1.0 and ceiling 0.8 give −0.5, a negative
                // ceiling gives 0.
                double torsoOrigin = world(worldPose, origin, bodyCenter.point()).field_1351;
                double ceiling = (torsoOrigin - Math.max(state.front.y(), state.rear.y())) / scale - 0.6;
                double physiologicalMinimum = -Math.max(0.0,
                        Math.min(Math.min(0.7, reach * 0.5), ceiling));
                double downwardLimit = DragonTerrainBodySupport.verticalMinimum(unsafeSupportHeight,
                        height, planted, tiltedOffset, physiologicalMinimum);
                // The callback tries a candidate body height (×16 into bone units), solves each
                // planted leg without warm start, returns the worst reach error, and clears each
                // leg so no candidate rotation leaks into the next one.
                state.reachableHeight = DragonTerrainBodySupport.reachableHeight(
                        unsafeSupportHeight, downwardLimit, candidateHeight -> {
                    body.updatePosition(0.0F, (float)(candidateHeight * 16.0), 0.0F);
                    double error = 0.0;
                    for (int i = 0; i < feet.length; i++) {
                        if (contacts[i].planted()) {
                            Foot foot = feet[i];
                            DragonLimbIk.Result result = foot.solve(local(inversePose, origin,
                                    vec(contacts[i].target())), null);
                            error = Math.max(error, result.error());
                            foot.clear();
                        }
                    }
                    return error;
                });
                // supportOriginY remembers the origin height at solve time, so later frames in the
                // same tick can shift the cached result by how far the origin has moved since.
                state.supportSolveTick = dragon.field_6012;
                state.supportOriginY = origin.field_1351;
                state.minimumCrouch = physiologicalMinimum;
            }
            // Caps the height by the cached reachable height corrected for vertical origin change,
            // but never below minimumCrouch, e.g. reachable 0.1 with the origin 0.2 higher at
            // scale 2 gives 0.0.
            unsafeSupportHeight = Math.min(unsafeSupportHeight, Math.max(state.minimumCrouch,
                    state.reachableHeight - (origin.field_1351 - state.supportOriginY) / scale));
        }
        double targetHeight = unsafeSupportHeight;
        // Stays at negative infinity unless some contact is stepping; otherwise it is the highest
        // body height any step asks for, capped at 0.28.
        double proposedHeight = Double.NEGATIVE_INFINITY;
        for (DragonFootContact contact : state.contacts) {
            if (contact.stepping()) {
                proposedHeight = Math.max(proposedHeight,
                        Math.min(0.28, contact.bodyHeight(authoritativeTime, origin.field_1351, scale)));
            }
        }
        // After normal following, the first contact in a paired step (non-null sharedClock)
        // overrides the height with its own body curve, clamped to minimumCrouch..0.28.
        state.height = DragonTerrainBodySupport.follow(state.height, targetHeight, deltaTime);
        for (DragonFootContact contact : state.contacts) {
            if (contact.sharedClock() != null) {
                state.height = Math.clamp(contact.bodyHeight(authoritativeTime, origin.field_1351, scale),
                        state.minimumCrouch, 0.28);
                break;
            }
        }
        // The smoothed height is applied before clearance forecasting so swing footprints start
        // from the body's current placement.
        body.updatePosition(0.0F, (float)(state.height * 16.0), 0.0F);
        prepareSwingClearance(dragon, state, contacts, authoredFrames, authoritativeTime, deltaTime,
                stepDuration, scale, origin, authoritativeVelocity, worldPose, yawOffset,
                partialTicks, authoritativeMovement);
        // transferHeight evaluates candidate heights through the callback; each call stores its
        // height and per-foot IK results in a slot, and afterwards the slot whose height equals
        // the chosen one exactly is reused so those legs are not solved again.
        DragonLimbIk.Result[] transferSolutions = null;
        if (planted > 0 || stepping) {
            State transferScoringState = state;
            double[] transferScoringHeights = new double[4];
            DragonLimbIk.Result[][] transferScoringSolutions = new DragonLimbIk.Result[4][];
            int[] transferScoringCount = {0};
            state.height = DragonTerrainBodySupport.transferHeight(state.height, proposedHeight,
                    state.minimumCrouch, candidateHeight -> {
                        body.updatePosition(0.0F, (float)(candidateHeight * 16.0), 0.0F);
                        int scoringIndex = transferScoringCount[0]++;
                        transferScoringHeights[scoringIndex] = candidateHeight;
                        transferScoringSolutions[scoringIndex] =
                                new DragonLimbIk.Result[feet.length];
                        double error = 0.0;
                        for (int i = 0; i < feet.length; i++) {
                            // Only feet that bear or are about to bear load are scored: planted,
                            // stepping, landing, or under active clearance. Planted and stepping
                            // feet aim at their contact target, others at the swing target from
                            // their current sole.
                            if (contacts[i].planted() || transferScoringState.contacts[i].stepping()
                                    || transferScoringState.contacts[i].landingWeight() > 0.0
                                    || transferScoringState.clearanceActive[i]) {
                                Foot foot = feet[i];
                                FlightVector scoringTarget = contacts[i].planted()
                                        || transferScoringState.contacts[i].stepping()
                                        ? contacts[i].target()
                                        : swingTarget(transferScoringState, i,
                                        flight(world(worldPose, origin,
                                                foot.sole.point())), scale);
                                // A missing swing target, or a clearance-active foot with no IK
                                // budget left, scores infinite error, ruling out that candidate
                                // height.
                                if (scoringTarget == null) {
                                    error = Double.POSITIVE_INFINITY;
                                    continue;
                                }
                                if (transferScoringState.clearanceActive[i]
                                        && !transferScoringState.budget.ik()) {
                                    error = Double.POSITIVE_INFINITY;
                                    continue;
                                }
                                DragonLimbIk.Result scoringSolution = foot.solve(local(inversePose,
                                        origin, vec(scoringTarget)),
                                        transferScoringState.previousAngles[i]);
                                // Clearance-active solves are charged to both the planning budget
                                // and the clearance budget.
                                if (transferScoringState.clearanceActive[i]) {
                                    transferScoringState.budget.evaluated(scoringSolution.evaluations());
                                    transferScoringState.clearanceBudget.extraCurrentIk();
                                }
                                transferScoringSolutions[scoringIndex][i] = scoringSolution;
                                error = Math.max(error, scoringSolution.error());
                                foot.clear();
                            }
                        }
                        return error;
                    });
            for (int scoringIndex = 0; scoringIndex < transferScoringCount[0]; scoringIndex++) {
                if (transferScoringHeights[scoringIndex] == state.height) {
                    transferSolutions = transferScoringSolutions[scoringIndex];
                    break;
                }
            }
        }
        // Re-applies the chosen height, since the scoring callbacks left the body at the last
        // candidate tried.
        body.updatePosition(0.0F, (float)(state.height * 16.0), 0.0F);
        if (neck != null) {
            // The neck gets 65% of the body pitch and 50% of the roll with opposite sign, partly
            // cancelling the body tilt at the head.
            neck.updateRotation((float)(-state.pitch * 0.65), 0.0F, (float)(-state.roll * 0.5));
        }

        // Without diagnostics the step-attempt history is dropped too, so it never holds entries
        // from an earlier enabled period.
        List<FootDiagnostic> pose = diagnosticsEnabled ? new ArrayList<>() : null;
        if (pose == null) {
            state.stepAttempts = null;
        }
        // Picks at most one planning leader per tick: for each planted foot allowed to retry, the
        // larger of predicted horizontal drift over its reach and last error over 0.045; the
        // highest score above 0.25 wins, e.g. drift 0.3 with reach 1.0 scores 0.3, an error of
        // 0.09 scores 2.0.
        int planningLeader = -1;
        double planningPriority = 0.25;
        if (state.stepPlanTick != dragon.field_6012 && deltaTime > 1.0E-6
                && state.authoredFrames != null) {
            double postMoveDuration = stepDuration * 0.8;
            Matrix4f postMoveWorld = new Matrix4f(worldPose).rotateY((float)Math.toRadians(
                    DragonTerrainBodySupport.yawOffset(yawOffset, partialTicks,
                            state.yawContinuation, postMoveDuration)));
            for (int i = 0; i < feet.length; i++) {
                if (!contacts[i].planted()
                        || !canRetryStep(state, i, dragon.field_6012, origin, bodyYaw, scale)) {
                    continue;
                }
                // Predicts the sole after 80% of a step duration, with the origin advanced by
                // velocity and the yaw forecast applied, and measures only its horizontal distance
                // from the planted target.
                class_243 postMoveSole = world(postMoveWorld, origin.method_1019(
                        authoritativeVelocity.method_1021(postMoveDuration)), targets[i]);
                class_243 drift = postMoveSole.method_1020(vec(contacts[i].target()))
                        .method_18805(1.0, 0.0, 1.0);
                double movement = Math.max(drift.method_1033() / (feet[i].reach() * scale),
                        state.lastErrors[i] / 0.045);
                if (movement > planningPriority) {
                    planningPriority = movement;
                    planningLeader = i;
                }
            }
        }
        for (int i = 0; i < feet.length; i++) {
            Foot foot = feet[i];
            DragonFootContact.Contact contact = contacts[i];
            // A foot neither planted nor stepping swings: it aims at the swing target, or if none
            // is allowed at its last actual sole, or at its current sole. Its weight becomes 1.0
            // when the target is above the sole, it is landing, or clearance is active.
            if (!contact.planted() && !state.contacts[i].stepping()) {
                class_243 currentSole = world(worldPose, origin, foot.sole.point());
                FlightVector swing = swingTarget(state, i, flight(currentSole), scale);
                if (swing == null) {
                    swing = state.actualSoles[i] != null
                            ? state.actualSoles[i] : flight(currentSole);
                }
                contact = new DragonFootContact.Contact(swing, false,
                        swing.y() > currentSole.field_1351
                                || state.contacts[i].landingWeight() > 0.0 || state.clearanceActive[i]
                                ? 1.0 : contact.weight());
            }
            // The contact target goes into model space; a stored transfer solution for this foot
            // is reused instead of solving again.
            FlightVector goal = local(inversePose, origin, vec(contact.target()));
            DragonLimbIk.Result result = transferSolutions == null
                    || transferSolutions[i] == null
                    ? foot.solve(goal, state.previousAngles[i]) : transferSolutions[i];
            // The solution is applied now because clearance validation and the step check below
            // read the resulting sole position.
            foot.rotate(result.angles(), contact.weight());
            if (state.clearanceActive[i]) {
                ClearanceSolve clearance = validateSwingClearance(state, i, contact, result,
                        worldPose, inversePose, origin, scale);
                contact = clearance.contact();
                result = clearance.solution();
            }
            class_243 actualSole = world(worldPose, origin, foot.sole.point());
            // At most one plan per tick: the foot must be planted, no paired step may be running,
            // it must be allowed to retry, and it must be the leader, or have error above 0.045
            // when no leader was chosen.
            if (contact.planted() && state.stepPlanTick != dragon.field_6012 && deltaTime > 1.0E-6
                    && state.authoredFrames != null && !hasPairedStep(state.contacts)
                    && canRetryStep(state, i, dragon.field_6012, origin, bodyYaw, scale)
                    && (planningLeader == i
                    || result.error() > 0.045
                    && planningLeader < 0)) {
                state.stepPlanTick = dragon.field_6012;
                // Non-NIGHT_FURY rigs reset the planning budget here; for NIGHT_FURY,
                // prepareSwingClearance sets it from the clearance budget each frame.
                if (rig != Rig.NIGHT_FURY) {
                    state.budget.reset();
                }
                PlanningFrame planning = new PlanningFrame(dragon, state, contacts, authoredFrames,
                        authoritativeTime, deltaTime, stepDuration, scale, origin, authoritativeVelocity,
                        worldPose, yawOffset, partialTicks);
                // A committed step changes contacts, so cached transfer solutions and diagnostics
                // are dropped and the loop restarts at foot 0; stepPlanTick now equals the tick,
                // so the restart cannot plan again.
                boolean transferredStep = planTransfer(planning, i);
                if (transferredStep) {
                    transferSolutions = null;
                    if (pose != null) {
                        pose.clear();
                    }
                    i = -1;
                    continue;
                }
                // Every foot searched in a failed plan is stamped with this tick, origin and yaw
                // so canRetryStep can hold it back on the next tick.
                for (int plannedFoot = 0; plannedFoot < feet.length; plannedFoot++) {
                    if (planning.searched[plannedFoot]) {
                        state.failedStepTick[plannedFoot] = dragon.field_6012;
                        state.failedStepOrigins[plannedFoot] = origin;
                        state.failedStepYaws[plannedFoot] = bodyYaw;
                    }
                }
            }
            // Warm-start angles are kept only for planted or stepping feet; swinging feet start
            // their next solve cold.
            state.lastErrors[i] = contact.planted() ? result.error() : 0.0;
            state.previousAngles[i] = contact.planted() || state.contacts[i].stepping()
                    ? result.angles() : null;
            // Planning restores chains to their snapshot and clearance may have solved other
            // angles, so the final solution is written again before the pose is kept.
            foot.rotate(result.angles(), contact.weight());
            if (rig == Rig.NIGHT_FURY) {
                // This sole was measured before planning ran; only NIGHT_FURY stores it, for swing
                // fallbacks, footprints and clearance checks.
                state.actualSoles[i] = flight(actualSole);
            }
            if (pose != null) {
                // Re-read after the final rotation so the diagnostic sole matches the pose that is
                // kept; corrections are each angle scaled by the contact weight.
                actualSole = world(worldPose, origin, foot.sole.point());
                List<Double> corrections = new ArrayList<>();
                for (double angle : result.angles()) {
                    corrections.add(angle * contact.weight());
                }
                pose.add(new FootDiagnostic(foot.name, actualSole, vec(contact.target()),
                        state.surface[i] == null ? null : state.surface[i].y(),
                        contact.planted(), contact.weight(), actualSole.method_1022(vec(contact.target())),
                        foot.reach() * scale, world(worldPose, origin, targets[i]), world(worldPose, origin, foot.hip.point()),
                        List.copyOf(corrections), state.contacts[i].stepping(),
                        authoredChains.get(i),
                        state.stepReasons[i] == null ? "none" : state.stepReasons[i],
                        state.plannedErrors[i],
                        state.stepAttempts == null ? List.of() : List.copyOf(state.stepAttempts.get(i)),
                        state.clearanceActive[i] ? (state.clearance[i] == null
                                ? DragonSwingClearance.failed(dragon.field_6012,
                                state.clearanceBounds[i], state.clearanceStatus[i],
                                state.clearanceBudget)
                                : state.clearance[i].receipt(
                                state.clearanceStatus[i], state.clearanceBudget)) : null));
            }
        }

        // For each tail probe whose sole would sit less than 0.1×scale above its surface, the tail
        // pitch is −needed / max(0.5, distance from origin) clamped to 0.24; the most negative
        // wins, e.g. needing 0.2 at distance 2 gives −0.1.
        double targetTail = 0.0;
        if (tail != null) {
            for (int i = 0; i < 2; i++) {
                if (state.tailSurface[i] != null) {
                    class_243 actual = world(worldPose, origin, tailProbes[i].point());
                    double needed = state.tailSurface[i].y() + 0.1 * scale - actual.field_1351;
                    if (needed > 0.0) {
                        targetTail = Math.min(targetTail, -Math.clamp(
                                needed / Math.max(0.5, actual.method_1022(origin)), 0.0, 0.24));
                    }
                }
            }
            // Uses the same follow factor as body tilt, so the tail relaxes back to 0 at that rate
            // once clear.
            state.tailPitch += (targetTail - state.tailPitch) * follow;
            tail.setRotX((float)state.tailPitch);
        }

        // These values feed the next frame's discontinuity check, deltaTime and authored-motion
        // extrapolation.
        state.origin = origin;
        state.time = authoritativeTime;
        state.scale = scale;
        state.authoredFrames = authoredFrames;
        // Records the final control pose so reapply can restore it without solving again.
        capture(state);
        if (pose != null) {
            // A sole counts as supported when its weight is at least 0.99, its reach error at most
            // 0.045, and it is planted or within 0.045 of its probed ground height.
            DIAGNOSTICS.put(dragon, new Diagnostic(authoritativeTime, dragon.method_24828(), state.height,
                    state.pitch, state.roll, state.rays, List.copyOf(pose), true, centerSupport, gate,
                    dragon.method_5740(), reportedFlying(dragon),
                    (int)pose.stream().filter(foot -> !foot.planted()).count(),
                    (int)pose.stream().filter(FootDiagnostic::correctiveSwing).count(),
                    (int)pose.stream().filter(foot -> foot.weight() >= 0.99
                            && foot.reachError() <= 0.045
                            && (foot.planted() || foot.supportHeight() != null
                            && Math.abs(foot.sole().field_1351 - foot.supportHeight()) <= 0.045)).count(),
                    state.stepPlanTick, state.budget.endpoints(), state.budget.rays(),
                    state.budget.ikCalls(), state.budget.fkEvaluations(),
                    state.budget.exhausted()));
        }
    }

    /**
     * Checks run in order and the first match wins, so an entity failing the first checks never
     * reaches the ground or centre-contact tests.
     */
    private static String activeGate(class_1309 dragon, boolean centerSupport) {
        if (!dragon.method_5805() || dragon.method_5816() || dragon.method_5771()
                || dragon.method_5765()) {
            return "ineligible_entity";
        }
        if (!(dragon instanceof DragonEntity living)) {
            return "unsupported_species";
        }
        if (living.isVisuallyDowned()
                || living.getBehavior() == DragonEntity.BehaviorState.SITTING
                || living.getBehavior() == DragonEntity.BehaviorState.SLEEPING) {
            return "authored_rest";
        }
        boolean mountedFlying = living.isMountedFlightActive();
        // Mounted flight or a true method_5740 reports powered_flight before any ground check.
        if (mountedFlying || dragon.method_5740()) {
            return "powered_flight";
        }
        if (dragon.method_24828()) {
            return "ground_flag";
        }
        if (!centerSupport) {
            return "no_center_contact";
        }
        // Without the ground flag, centre contact only counts as stationary when both the vertical
        // velocity and the vertical change since the last tick are within 0.025.
        return Math.abs(dragon.method_18798().field_1351) <= 0.025
                && Math.abs(dragon.method_23318() - dragon.field_6036) <= 0.025
                ? "stationary_center_contact" : "vertical_motion";
    }

    private static boolean reportedFlying(class_1309 dragon) {
        return dragon instanceof DragonEntity living && living.method_6581();
    }

    /**
     * Probes straight down from the centre of the bottom face of the bounding box; the result is
     * reused while the tick and all three coordinates are exactly unchanged.
     */
    private boolean centerSupport(class_1309 dragon) {
        class_238 area = dragon.method_5829();
        double x = (area.field_1323 + area.field_1320) * 0.5;
        double y = area.field_1322;
        double z = (area.field_1321 + area.field_1324) * 0.5;
        SupportProbe previous = supportProbes.get(dragon);
        if (previous != null && previous.tick == dragon.field_6012
                && previous.x == x && previous.y == y && previous.z == z) {
            return previous.supported;
        }
        boolean supported = false;
        if (dragon.method_37908().method_22340(class_2338.method_49637(x, y, z))) {
            // A ray from 0.035 above to 0.035 below the bottom must hit a block face field_11036
            // within 0.035 of the bottom, and the method_8316 state there must pass method_15769.
            class_3965 hit = dragon.method_37908().method_17742(new class_3959(
                    new class_243(x, y + 0.035, z), new class_243(x, y - 0.035, z),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, dragon));
            supported = hit.method_17783() == class_239.class_240.field_1332
                    && hit.method_17780() == class_2350.field_11036
                    && Math.abs(hit.method_17784().field_1351 - y) <= 0.035
                    && dragon.method_37908().method_8316(class_2338.method_49637(x, y, z))
                    .method_15769();
        }
        supportProbes.put(dragon, new SupportProbe(dragon.field_6012, x, y, z, supported));
        return supported;
    }

    private record SupportProbe(int tick, double x, double y, double z, boolean supported) {
    }

    /**
     * Returns the probed ground point under a world point, or null if it is not loaded, the window
     * is empty, or the hit fails. Example at scale 1, actor y 64, sole 64.1: top = min(65.1,
     * max(65.05, 64.35)) = 65.05 and floor = 62.8.
     */
    private static FlightVector surface(class_1309 dragon, class_243 bottom, float scale, State state) {
        if (!dragon.method_37908().method_22340(class_2338.method_49638(bottom))) {
            return null;
        }
        double top = Math.min(dragon.method_23318() + 1.1, Math.max(
                dragon.method_23318() + 1.05 * scale, bottom.field_1351 + 0.25 * scale));
        double floor = dragon.method_23318() - Math.min(1.2, 1.4 * scale);
        if (top <= floor || !dragon.method_37908().method_22340(
                class_2338.method_49637(bottom.field_1352, floor, bottom.field_1350))) {
            return null;
        }
        // Counted before casting so state.rays also includes rays that return no usable surface.
        state.rays++;
        class_3965 hit = dragon.method_37908().method_17742(new class_3959(
                new class_243(bottom.field_1352, top, bottom.field_1350),
                new class_243(bottom.field_1352, floor, bottom.field_1350),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, dragon));
        // Only a block hit on face field_11036 whose block above passes the method_15769 check is
        // accepted; the point is raised 0.008×scale so the sole sits just above it.
        if (hit.method_17783() != class_239.class_240.field_1332
                || hit.method_17780() != class_2350.field_11036
                || !dragon.method_37908().method_8316(hit.method_17777().method_10084()).method_15769()) {
            return null;
        }
        return flight(hit.method_17784().method_1031(0.0, 0.008 * scale, 0.0));
    }

    /**
     * Zeroes every control bone, returning the rig to its authored pose; captured state is left
     * intact for reapply.
     */
    void restore() {
        for (Bone bone : controls) {
            bone.updateRotation(0.0F, 0.0F, 0.0F);
            bone.updatePosition(0.0F, 0.0F, 0.0F);
            bone.resetStateChanges();
        }
    }

    /**
     * Writes the captured control pose back without solving; X and Z positions are written as 0
     * because capture keeps only Y.
     */
    void reapply(class_1309 dragon) {
        State state = states.get(dragon);
        if (state == null || state.pose == null) {
            return;
        }
        for (int i = 0; i < controls.size(); i++) {
            Bone bone = controls.get(i);
            bone.updateRotation(state.pose[i * 4], state.pose[i * 4 + 1], state.pose[i * 4 + 2]);
            bone.updatePosition(0.0F, state.pose[i * 4 + 3], 0.0F);
            bone.resetStateChanges();
        }
    }

    void discard() {
        restore();
    }

    /**
     * Layout per control bone is rotX, rotY, rotZ, posY at index i×4, matching reapply.
     */
    private void capture(State state) {
        if (state.pose == null) {
            state.pose = new float[controls.size() * 4];
        }
        for (int i = 0; i < controls.size(); i++) {
            Bone bone = controls.get(i);
            state.pose[i * 4] = bone.getRotX();
            state.pose[i * 4 + 1] = bone.getRotY();
            state.pose[i * 4 + 2] = bone.getRotZ();
            state.pose[i * 4 + 3] = bone.getPosY();
            bone.resetStateChanges();
        }
    }

    /**
     * Only NIGHT_FURY prepares clearance; each frame it takes a fresh per-tick clearance budget
     * and derives the planning budget from it.
     */
    private void prepareSwingClearance(class_1309 dragon, State state,
                                       DragonFootContact.Contact[] contacts, AuthoredFrame[] current,
                                       double time, double dt, double stepDuration, double scale,
                                       class_243 origin, class_243 velocity, Matrix4f pose,
                                       double yawOffset, double partialTicks, boolean movement) {
        if (rig != Rig.NIGHT_FURY) {
            return;
        }
        state.clearanceBudget = DragonSwingClearance.budgetFor(dragon, dragon.field_6012);
        state.budget = state.clearanceBudget.planning();
        for (int i = 0; i < feet.length; i++) {
            // Clearance applies only to moving feet that are neither planted nor stepping; other
            // feet lose their envelope and status.
            state.clearanceActive[i] = movement && !contacts[i].planted()
                    && !state.contacts[i].stepping();
            if (!state.clearanceActive[i]) {
                state.clearance[i] = null;
                state.clearanceStatus[i] = null;
                continue;
            }
            // A held envelope that no longer passes current() is dropped; a new footprint may
            // still be sampled below if the tick changed.
            if (state.clearance[i] != null
                    && !state.clearance[i].current(dragon, dragon.field_6012)) {
                state.clearance[i] = null;
                state.clearanceStatus[i] = "clearance_expired_or_changed_chunk";
            }
            // The footprint and envelope are rebuilt at most once per tick per foot.
            if (state.clearanceTick[i] != dragon.field_6012) {
                state.clearanceTick[i] = dragon.field_6012;
                class_238 box = swingFootprint(state, i, current, dt, stepDuration, scale, origin,
                        velocity, pose, yawOffset, partialTicks, dragon.method_23318());
                state.clearanceBounds[i] = box;
                // A null box with an exhausted budget records a forecast budget failure; otherwise
                // sampling runs and the status is its failure text or "clearance_prepared".
                if (box == null && state.clearanceBudget.exhausted()) {
                    state.clearance[i] = null;
                    state.clearanceStatus[i] = "clearance_forecast_budget";
                } else {
                    DragonSwingClearance.Result result = DragonSwingClearance.sample(
                            dragon, dragon.field_6012, box, state.clearanceBudget);
                    state.clearance[i] = result.envelope();
                    state.clearanceStatus[i] = result.envelope() == null
                            ? result.failure() : "clearance_prepared";
                }
            }
        }
    }

    /**
     * Collects the current sole, the last actual sole, and four forecasts at quarter, half,
     * three-quarter and full step duration, then bounds them between a ceiling and floor built
     * like surface() does. Returns null if the forecast budget runs out.
     */
    private class_238 swingFootprint(State state, int foot, AuthoredFrame[] current, double dt,
                                     double duration, double scale, class_243 origin,
                                     class_243 velocity, Matrix4f pose, double yawOffset,
                                     double partialTicks, double actorY) {
        Foot owner = feet[foot];
        AuthoredFrame currentFrame = new AuthoredFrame(owner.sole.bones);
        List<FlightVector> points = new ArrayList<>(6);
        points.add(flight(world(pose, origin, owner.sole.point())));
        if (state.actualSoles[foot] != null) {
            points.add(state.actualSoles[foot]);
        }
        try {
            for (int sample = 1; sample <= 4; sample++) {
                if (!state.clearanceBudget.forecast()) {
                    return null;
                }
                // Each sample extrapolates the authored chain, sets the predicted body height and
                // current tilt, advances the origin by velocity and rotates by the forecast yaw.
                double elapsed = duration * sample * 0.25;
                if (state.authoredFrames != null && dt > 1.0E-6) {
                    current[foot].predict(state.authoredFrames[foot], dt, elapsed);
                }
                body.updatePosition(0.0F, (float)(DragonTerrainBodySupport.predictedHeight(state.height,
                        0.0, elapsed / duration, velocity.field_1351 * elapsed / scale,
                        state.minimumCrouch) * 16.0), 0.0F);
                body.updateRotation((float)state.pitch, 0.0F, (float)state.roll);
                Matrix4f futurePose = new Matrix4f(pose).rotateY((float)Math.toRadians(
                        DragonTerrainBodySupport.yawOffset(yawOffset, partialTicks,
                                state.yawContinuation, elapsed)));
                points.add(flight(world(futurePose, origin.method_1019(velocity.method_1021(elapsed)),
                        owner.sole.point())));
            }
        } finally {
            // The sole chain returns to its snapshot even on early return; the body bone keeps the
            // last forecast height until apply rewrites it.
            currentFrame.restore();
        }
        double highest = points.stream().mapToDouble(FlightVector::y)
                .max().orElse(origin.field_1351);
        double plane = Math.min(actorY + 1.1,
                Math.max(actorY + 1.05 * scale, highest + 0.25 * scale));
        double floor = actorY - Math.min(1.2, 1.4 * scale);
        return DragonSwingClearance.footprint(points, scale, plane, floor);
    }

    /**
     * Without active clearance it returns the plain surface target; with clearance it returns the
     * envelope's target only when the envelope exists and contains the sole, otherwise null, which
     * callers treat as failure.
     */
    private static FlightVector swingTarget(State state, int foot, FlightVector sole,
                                            double scale) {
        FlightVector surface = DragonFootContact.swingTarget(sole, state.surface[foot],
                state.contacts[foot].landingWeight());
        if (!state.clearanceActive[foot]) {
            return surface;
        }
        DragonSwingClearance.Envelope envelope = state.clearance[foot];
        return envelope != null && envelope.contains(sole)
                ? envelope.target(surface, scale) : null;
    }

    private record ClearanceSolve(DragonFootContact.Contact contact, DragonLimbIk.Result solution) {
    }

    /**
     * Checks a clearance-active swing against its envelope; if it fails, it first tries raising
     * toward the envelope target from the previous sole, then holding at the previous sole, each
     * costing one IK call.
     */
    private ClearanceSolve validateSwingClearance(
            State state, int foot, DragonFootContact.Contact contact,
            DragonLimbIk.Result solution, Matrix4f pose, Matrix4f inversePose,
            class_243 origin, double scale) {
        if (!state.clearanceActive[foot]) {
            return new ClearanceSolve(contact, solution);
        }
        Foot owner = feet[foot];
        DragonSwingClearance.Envelope envelope = state.clearance[foot];
        FlightVector previous = state.actualSoles[foot];
        FlightVector current = flight(world(pose, origin, owner.sole.point()));
        // A null failure means the current sole passes: a missing envelope yields its stored
        // status, a reach error above 0.045 yields "clearance_current_reach", otherwise the
        // envelope validates the move.
        String failure = envelope == null
                ? Objects.requireNonNullElse(state.clearanceStatus[foot], "clearance_unavailable")
                : solution.error() > 0.045
                ? "clearance_current_reach"
                : envelope.validate(previous, current, state.clearanceBudget);
        if (failure == null) {
            state.clearanceStatus[foot] = "clearance_follow";
            return new ClearanceSolve(contact, solution);
        }
        state.clearanceStatus[foot] = failure;
        // With no previous sole there is nothing to fall back to, so the failing solution stands.
        if (previous == null) {
            return new ClearanceSolve(contact, solution);
        }
        for (int phase = 0; phase < 2; phase++) {
            if (phase == 0 && envelope == null) {
                continue;
            }
            if (!state.budget.ik()) {
                state.clearanceStatus[foot] = "clearance_impossible_budget_after_" + failure;
                break;
            }
            state.clearanceBudget.extraCurrentIk();
            FlightVector fallback = phase == 0 ? envelope.target(previous, scale) : previous;
            owner.clear();
            DragonLimbIk.Result hold = owner.solve(local(inversePose, origin, vec(fallback)),
                    state.previousAngles[foot]);
            state.budget.evaluated(hold.evaluations());
            owner.rotate(hold.angles(), 1.0);
            FlightVector moved = flight(world(pose, origin, owner.sole.point()));
            String holdFailure = envelope == null
                    ? "clearance_terrain_unavailable"
                    : phase == 0 ? envelope.validate(previous, moved, state.clearanceBudget)
                    : envelope.validateHold(previous, moved, state.clearanceBudget);
            // A fallback is accepted only with reach error at most 0.045 and passing validation;
            // the foot then gets full weight at the fallback point and is not planted.
            if (hold.error() <= 0.045 && holdFailure == null) {
                state.clearanceStatus[foot] = (phase == 0
                        ? "clearance_raise_after_" : "clearance_hold_after_") + failure;
                return new ClearanceSolve(new DragonFootContact.Contact(fallback, false, 1.0), hold);
            }
            // The hold phase is still accepted when reach succeeds but validation fails, with an
            // "impossible" or "unverified" status naming the failure.
            if (phase == 1 && hold.error() <= 0.045) {
                state.clearanceStatus[foot] = (envelope == null
                        ? "clearance_unverified_hold_" : "clearance_impossible_hold_") + holdFailure;
                return new ClearanceSolve(new DragonFootContact.Contact(fallback, false, 1.0), hold);
            }
        }
        // Both fallbacks failed, so the original solution's rotation is put back over whatever the
        // fallback solves left.
        owner.rotate(solution.angles(), contact.weight());
        if (!state.clearanceStatus[foot].contains("impossible")) {
            state.clearanceStatus[foot] = "clearance_impossible_" + failure;
        }
        return new ClearanceSolve(contact, solution);
    }

    /**
     * True while any contact belongs to a paired step; apply then skips planning.
     */
    private static boolean hasPairedStep(DragonFootContact[] contacts) {
        for (DragonFootContact contact : contacts) {
            if (contact.sharedClock() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries a single step for the leader. If another foot cannot support it, a four-footed rig
     * tries moving that foot instead, and if a further foot then fails, pairs the redirected foot
     * with it. support returns −1 for success, −2 for an unattributed failure, else the failing
     * foot.
     */
    private boolean planTransfer(PlanningFrame frame, int leader) {
        TransferCandidate primary = frame.find(leader);
        if (primary == null) {
            return false;
        }
        int failing = frame.support(primary);
        if (failing == -1) {
            frame.commit(primary);
            return true;
        }
        frame.record(primary);
        if (feet.length != 4 || failing < 0 || !frame.canMove(failing)) {
            return false;
        }

        TransferCandidate redirected = frame.find(failing);
        if (redirected == null) {
            return false;
        }
        int partnerFailure = frame.support(redirected);
        if (partnerFailure == -1) {
            frame.commit(redirected);
            return true;
        }
        frame.record(redirected);
        if (partnerFailure < 0 || !frame.canMove(partnerFailure)) {
            return false;
        }
        // When the second failure is the original leader, its already searched candidate is
        // reused, since find would return null for a searched foot.
        TransferCandidate partner = partnerFailure == primary.foot
                ? primary : frame.find(partnerFailure);
        if (partner == null) {
            return false;
        }
        return planPairedTransfer(frame, redirected, partner);
    }

    /**
     * Both feet must share the same rising phase. Up to two lift sizes are tried; the fallback
     * form is max(minimumCrouch − height, lift − resize×0.12), e.g. lift 0.2 at resize 1 gives
     * 0.08.
     */
    private boolean planPairedTransfer(PlanningFrame frame, TransferCandidate redirected,
                                       TransferCandidate partner) {
        State state = frame.state;
        if (partner.rising != redirected.rising) {
            state.stepReasons[redirected.foot] = "pair_phase_mismatch";
            frame.record(redirected);
            return false;
        }
        for (int resize = 0; resize < 2; resize++) {
            double pairedLift = rig == Rig.NIGHT_FURY
                    ? DragonTerrainBodySupport.pairedLift(redirected.lift, partner.lift,
                    resize, state.minimumCrouch - state.height)
                    : Math.max(state.minimumCrouch - state.height, redirected.lift - resize * 0.12);
            if (frame.pairReachable(redirected, partner, pairedLift)) {
                // If the contacts refuse to start the pair, planning stops here without recording
                // either attempt.
                if (!DragonFootContact.beginPairedStep(
                        state.contacts[redirected.foot], state.contacts[partner.foot],
                        flight(redirected.start), redirected.target, flight(partner.start),
                        partner.target, frame.time, frame.duration, frame.scale,
                        frame.origin.field_1351 + state.height * frame.scale,
                        frame.origin.field_1351 + (state.height + pairedLift) * frame.scale)) {
                    return false;
                }
                if (redirected.attempt != null) {
                    redirected.attempt.pairedFoot = feet[partner.foot].name;
                    redirected.attempt.pairedError = frame.pairError;
                }
                if (partner.attempt != null) {
                    partner.attempt.pairedFoot = feet[redirected.foot].name;
                    partner.attempt.pairedError = frame.pairError;
                }
                frame.committed(redirected, "accepted_pair", pairedLift);
                frame.committed(partner, "accepted_pair", pairedLift);
                return true;
            }
            if (state.budget.exhausted()) {
                break;
            }
        }
        frame.record(redirected);
        frame.record(partner);
        return false;
    }

    /**
     * A reachable single-step proposal: which foot, its world start, the landing, the body lift,
     * whether it rises, and the diagnostic attempt or null.
     */
    private record TransferCandidate(int foot, class_243 start, FlightVector target, double lift,
                                     boolean rising, StepAttempt attempt) {
    }

    /** Forecast state shared by one step-planning pass. */
    private final class PlanningFrame {
        final class_1309 dragon;
        final State state;
        final DragonFootContact.Contact[] contacts;
        final AuthoredFrame[] current;
        final AuthoredFrame[] live;
        final double time;
        final double dt;
        final double duration;
        final double scale;
        final double yawOffset;
        final double partialTicks;
        final class_243 origin;
        final class_243 velocity;
        final class_243 direction;
        final Matrix4f pose;
        final boolean[] searched;
        double pairError;

        PlanningFrame(class_1309 dragon, State state, DragonFootContact.Contact[] contacts,
                      AuthoredFrame[] current, double time, double dt, double duration,
                      double scale, class_243 origin, class_243 velocity, Matrix4f pose,
                      double yawOffset, double partialTicks) {
            this.dragon = dragon;
            this.state = state;
            this.contacts = contacts;
            this.current = current;
            this.time = time;
            this.dt = dt;
            this.duration = duration;
            this.scale = scale;
            this.origin = origin;
            this.velocity = velocity;
            this.pose = pose;
            this.yawOffset = yawOffset;
            this.partialTicks = partialTicks;
            // Forward is the horizontal velocity normalized; below 1e-8 squared length it falls
            // back to model −Z rotated by the pose.
            class_243 forward = velocity.method_18805(1.0, 0.0, 1.0);
            if (forward.method_1027() < 1.0E-8) {
                forward = world(pose, class_243.field_1353, new FlightVector(0.0, 0.0, -1.0));
            }
            this.direction = forward.method_1029();
            this.live = new AuthoredFrame[feet.length];
            // searched marks feet already tried this pass so find never searches one foot twice.
            this.searched = new boolean[feet.length];
            for (int i = 0; i < feet.length; i++) {
                live[i] = new AuthoredFrame(feet[i].sole.bones);
            }
        }

        /**
         * Only a planted foot not already stepping may start a new step.
         */
        boolean canMove(int foot) {
            return contacts[foot].planted() && !state.contacts[foot].stepping();
        }

        void budgetFailure(int foot) {
            state.stepReasons[foot] = "planning_budget_exhausted";
        }

        /**
         * Current pose rotated by the yaw forecast for the elapsed ticks; a new matrix each call,
         * so callers may invert it freely.
         */
        Matrix4f futureFrame(double elapsed) {
            return new Matrix4f(pose).rotateY((float)Math.toRadians(
                    DragonTerrainBodySupport.yawOffset(yawOffset, partialTicks,
                            state.yawContinuation, elapsed)));
        }

        /**
         * Extrapolates the foot's authored chain and sets the body to its predicted height and
         * current tilt; callers must restore live[foot] afterwards.
         */
        void pose(int foot, double elapsed, double lift, boolean rising) {
            current[foot].predict(state.authoredFrames[foot], dt, elapsed);
            body.updatePosition(0.0F, (float)(DragonTerrainBodySupport.predictedHeight(
                    state.height, lift, elapsed / duration,
                    velocity.field_1351 * elapsed / scale, state.minimumCrouch, rising) * 16.0), 0.0F);
            body.updateRotation((float)state.pitch, 0.0F, (float)state.roll);
        }

        /**
         * Returns null when the IK budget is spent. A null target means the swing target at the
         * predicted sole; if that is also refused, the result has infinite error, zero angles and
         * no evaluations.
         */
        DragonLimbIk.Result trial(int foot, FlightVector target, double elapsed, double lift,
                                  boolean rising, StepAttempt attempt, boolean support) {
            if (!state.budget.ik()) {
                return null;
            }
            pose(foot, elapsed, lift, rising);
            try {
                class_243 estimatedOrigin = origin.method_1019(
                        velocity.method_1021(elapsed));
                FlightVector scoredTarget = target == null
                        ? swingTarget(state, foot, flight(world(futureFrame(elapsed),
                        estimatedOrigin, feet[foot].sole.point())), scale) : target;
                if (scoredTarget == null) {
                    return new DragonLimbIk.Result(new double[feet[foot].joints.length * 2],
                            Double.POSITIVE_INFINITY, 0);
                }
                // Solves cold in the forecast frame; the chain is restored in finally so every
                // trial starts from the same snapshot.
                DragonLimbIk.Result result = feet[foot].solve(local(futureFrame(elapsed).invert(),
                        estimatedOrigin, vec(scoredTarget)), null);
                state.budget.evaluated(result.evaluations());
                if (attempt != null) {
                    if (support) {
                        attempt.supportCalls++;
                        attempt.supportEvaluations += result.evaluations();
                    } else {
                        attempt.selectedCalls++;
                        attempt.selectedEvaluations += result.evaluations();
                    }
                }
                return result;
            } finally {
                live[foot].restore();
            }
        }

        /**
         * Returns a checked landing for the foot, or null after up to four candidates fail or the
         * budget runs out. Any diagnostic history for the foot is cleared first.
         */
        TransferCandidate find(int foot) {
            if (!canMove(foot) || searched[foot]) {
                return null;
            }
            searched[foot] = true;
            if (diagnosticsEnabled) {
                if (state.stepAttempts == null) {
                    state.stepAttempts = new ArrayList<>();
                    for (int i = 0; i < feet.length; i++) {
                        state.stepAttempts.add(new ArrayList<>(4));
                    }
                }
                state.stepAttempts.get(foot).clear();
            }
            if (!state.budget.ik()) {
                budgetFailure(foot);
                return null;
            }
            // Solves the foot at its current contact to learn where its sole actually starts, then
            // restores the chain.
            DragonLimbIk.Result original = feet[foot].solve(
                    local(new Matrix4f(pose).invert(), origin, vec(contacts[foot].target())),
                    state.previousAngles[foot]);
            state.budget.evaluated(original.evaluations());
            feet[foot].rotate(original.angles(), contacts[foot].weight());
            class_243 start = world(pose, origin, feet[foot].sole.point());
            live[foot].restore();
            // NIGHT_FURY treats ground as low when either locator surface is more than 0.12×scale
            // above the contact target; this selects the candidate set.
            boolean lowGround = rig == Rig.NIGHT_FURY
                    && ((state.front != null
                            && state.front.y() > contacts[foot].target().y()
                            + 0.12 * scale)
                            || (state.rear != null
                            && state.rear.y() > contacts[foot].target().y()
                            + 0.12 * scale));

            for (int attemptIndex = 0; attemptIndex < 4; attemptIndex++) {
                if (!state.budget.endpoint()) {
                    budgetFailure(foot);
                    return null;
                }
                DragonTerrainBodySupport.StepCandidate candidate =
                        DragonTerrainBodySupport.stepCandidate(attemptIndex, lowGround);
                // Lift is capped so height plus lift never exceeds 0.28, e.g. height 0.1 with a
                // 0.25 candidate gives 0.18.
                double lift = Math.min(candidate.bodyLift(), 0.28 - state.height);
                StepAttempt attemptDiagnostic = diagnosticsEnabled ? new StepAttempt(
                        time, attemptIndex, start, state.rays) : null;
                if (attemptDiagnostic != null) {
                    attemptDiagnostic.lift = lift;
                }
                state.plannedErrors[foot] = 0.0;
                // The landing is probed under the sole predicted for the step's end, pushed
                // forward by the candidate offset times scale along direction.
                pose(foot, duration, lift, false);
                class_243 landingOrigin = world(futureFrame(duration),
                        origin.method_1019(velocity.method_1021(duration)),
                        feet[foot].sole.point());
                live[foot].restore();

                FlightVector landing = surface(dragon, landingOrigin.method_1019(
                        direction.method_1021(candidate.forwardOffset() * scale)),
                        (float)scale, state);
                if (attemptDiagnostic != null) {
                    attemptDiagnostic.endpoint = landing == null ? null : vec(landing);
                }
                if (landing == null) {
                    state.stepReasons[foot] = "no_loaded_surface";
                    MountedTerrainSupportSolver.recordAttempt(state, foot, attemptDiagnostic);
                    continue;
                }
                // A landing within 0.12×scale of the current target is rejected as the same plant.
                if (landing.subtract(contacts[foot].target()).length() < 0.12 * scale) {
                    state.stepReasons[foot] = "same_plant";
                    MountedTerrainSupportSolver.recordAttempt(state, foot, attemptDiagnostic);
                    continue;
                }
                boolean rising = DragonFootContact.risingStep(
                        flight(start), landing, scale);
                if (attemptDiagnostic != null) {
                    attemptDiagnostic.rising = rising;
                }
                boolean safe = true;
                class_243 segmentStart = start;
                // Each of four phases checks that the swing point passes method_22340, that ray
                // budget remains, that the segment from the previous point hits nothing but
                // field_1333, and that the forecast reach error is at most 0.045.
                for (int sample = 1; sample <= 4; sample++) {
                    double progress = DragonFootContact.movingStepPhase(rising, sample);
                    double elapsed = duration * progress;
                    FlightVector swing = DragonFootContact.movingStepPoint(
                            flight(start), landing, scale, progress);
                    if (attemptDiagnostic != null) {
                        attemptDiagnostic.phase = sample;
                        attemptDiagnostic.progress = progress;
                        attemptDiagnostic.segmentStart = segmentStart;
                        attemptDiagnostic.segmentEnd = vec(swing);
                    }
                    if (!dragon.method_37908().method_22340(
                            class_2338.method_49638(vec(swing)))) {
                        state.stepReasons[foot] = "unloaded_swing";
                        safe = false;
                        break;
                    }
                    if (!state.budget.ray()) {
                        budgetFailure(foot);
                        safe = false;
                        break;
                    }
                    state.rays++;
                    class_3965 hit = dragon.method_37908().method_17742(new class_3959(
                            segmentStart, vec(swing),
                            class_3959.class_3960.field_17558,
                            class_3959.class_242.field_1348, dragon));
                    if (hit.method_17783() != class_239.class_240.field_1333) {
                        if (attemptDiagnostic != null) {
                            attemptDiagnostic.hit = hit;
                        }
                        state.stepReasons[foot] = "blocked_swing_" + sample;
                        safe = false;
                        break;
                    }
                    DragonLimbIk.Result forecast =
                            trial(foot, swing, elapsed, lift, rising, attemptDiagnostic, false);
                    if (forecast == null) {
                        budgetFailure(foot);
                        safe = false;
                        break;
                    }
                    state.plannedErrors[foot] = Math.max(
                            state.plannedErrors[foot], forecast.error());
                    if (forecast.error() > 0.045) {
                        state.stepReasons[foot] = "future_reach_" + sample;
                        safe = false;
                        break;
                    }
                    segmentStart = vec(swing);
                }
                // A failed candidate is recorded; an exhausted budget ends the search, otherwise
                // the next candidate is tried.
                if (!safe) {
                    MountedTerrainSupportSolver.recordAttempt(state, foot, attemptDiagnostic);
                    if (state.budget.exhausted()) {
                        return null;
                    }
                    continue;
                }
                return new TransferCandidate(foot, start, landing, lift, rising, attemptDiagnostic);
            }
            return null;
        }

        /**
         * Same load test supportsTransfer uses: planted, stepping, landing, weight at least 0.99,
         * or clearance active.
         */
        boolean loaded(int foot) {
            return contacts[foot].planted() || state.contacts[foot].stepping()
                    || state.contacts[foot].landingWeight() > 0.0
                    || contacts[foot].weight() >= 0.99 || state.clearanceActive[foot];
        }

        /**
         * Maps supportsTransfer to −1 on success, otherwise the failing foot, or −2 when the
         * budget ran out before any foot failed.
         */
        int support(TransferCandidate candidate) {
            boolean supported = supportsTransfer(state, contacts, current, candidate.foot,
                    time, dt, candidate.lift, candidate.rising, duration, scale, origin,
                    velocity, pose, yawOffset, partialTicks, candidate.attempt);
            return supported ? -1 : state.supportFailureFoot;
        }

        /**
         * Keeps the worst support error on the attempt and, above 0.045, names the failing foot
         * and phase in the moving foot's reason.
         */
        void supportResult(TransferCandidate candidate, int foot, int phase, double error) {
            StepAttempt attemptDiagnostic = candidate.attempt;
            if (attemptDiagnostic != null && error > attemptDiagnostic.supportError) {
                attemptDiagnostic.supportError = error;
                attemptDiagnostic.supportFoot = feet[foot].name;
            }
            if (error > 0.045) {
                state.stepReasons[candidate.foot] = "support_reach_" + feet[foot].name + "_" + phase;
                if (attemptDiagnostic != null) {
                    attemptDiagnostic.supportPhase = phase;
                }
            }
        }

        /**
         * Checks every loaded foot plus the two movers over four phases of the first candidate's
         * rising curve, stopping at the first error above 0.045; pairError keeps the worst error
         * seen.
         */
        boolean pairReachable(TransferCandidate first, TransferCandidate second, double lift) {
            pairError = 0.0;
            for (int foot = 0; foot < feet.length; foot++) {
                TransferCandidate transfer = foot == first.foot ? first
                        : foot == second.foot ? second : null;
                if (transfer == null && !loaded(foot)) {
                    continue;
                }
                for (int sample = 1; sample <= 4; sample++) {
                    double progress = DragonFootContact.movingStepPhase(first.rising, sample);
                    double elapsed = duration * progress;
                    // Feet not moving follow their own planned targets; the two movers follow
                    // their step curves from start to landing.
                    FlightVector target = transfer == null
                            ? state.contacts[foot].plannedTarget(time + elapsed)
                            : DragonFootContact.movingStepPoint(flight(transfer.start),
                            transfer.target, scale, progress);
                    DragonLimbIk.Result result = trial(foot, target, elapsed,
                            lift, first.rising, first.attempt, true);
                    if (result == null) {
                        budgetFailure(first.foot);
                        return false;
                    }
                    pairError = Math.max(pairError, result.error());
                    supportResult(first, foot, sample, result.error());
                    if (result.error() > 0.045) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Starts the step with body heights before and after the lift; the helpers below also
         * rewrite this frame's contact.
         */
        void commit(TransferCandidate candidate) {
            state.contacts[candidate.foot].beginPredictedStep(time, flight(candidate.start),
                    candidate.target, scale, duration,
                    origin.field_1351 + state.height * scale,
                    origin.field_1351 + (state.height + candidate.lift) * scale);
            committed(candidate, "accepted", candidate.lift);
        }

        /**
         * The landing becomes the anchor surface, and this frame's contact turns into an
         * unplanted, full-weight contact at the start point so the leg is solved as lifting off.
         */
        void committed(TransferCandidate candidate, String reason, double lift) {
            int foot = candidate.foot;
            state.anchorSurface[foot] = candidate.target;
            contacts[foot] = new DragonFootContact.Contact(flight(candidate.start), false, 1.0);
            state.stepReasons[foot] = reason;
            if (candidate.attempt != null) {
                candidate.attempt.lift = lift;
            }
            record(candidate);
        }

        void record(TransferCandidate candidate) {
            MountedTerrainSupportSolver.recordAttempt(state, candidate.foot, candidate.attempt);
        }
    }

    /**
     * Checks whether every other foot under load can keep reaching its target at four forecast
     * phases while the leader steps. Sets supportFailureFoot to the failing foot, or leaves −2
     * when the budget runs out first.
     */
    private boolean supportsTransfer(
            State state, DragonFootContact.Contact[] contacts, AuthoredFrame[] current,
            int leader, double time, double dt, double lift, boolean rising,
            double duration, double scale, class_243 origin, class_243 velocity, Matrix4f pose,
            double yawOffset, double partialTicks, StepAttempt attempt) {
        state.supportFailureFoot = -2;
        for (int foot = 0; foot < feet.length; foot++) {
            if (foot == leader
                    || !(contacts[foot].planted() || state.contacts[foot].stepping()
                    || state.contacts[foot].landingWeight() > 0.0
                    || contacts[foot].weight() >= 0.99
                    || state.clearanceActive[foot])) {
                continue;
            }
            Foot owner = feet[foot];
            AuthoredFrame frame = new AuthoredFrame(owner.sole.bones);
            for (int sample = 1; sample <= 4; sample++) {
                if (!state.budget.ik()) {
                    state.stepReasons[leader] = "planning_budget_exhausted";
                    return false;
                }
                double progress = DragonFootContact.movingStepPhase(rising, sample);
                double elapsed = duration * progress;
                current[foot].predict(state.authoredFrames[foot], dt, elapsed);
                body.updatePosition(0.0F, (float)(DragonTerrainBodySupport.predictedHeight(
                        state.height, lift, progress, velocity.field_1351 * elapsed / scale,
                        state.minimumCrouch, rising) * 16.0), 0.0F);
                body.updateRotation((float)state.pitch, 0.0F, (float)state.roll);
                Matrix4f futurePose = new Matrix4f(pose).rotateY((float)Math.toRadians(
                        DragonTerrainBodySupport.yawOffset(yawOffset, partialTicks,
                                state.yawContinuation, elapsed)));
                class_243 futureOrigin = origin.method_1019(velocity.method_1021(elapsed));
                // A foot with a planned target follows it; otherwise its swing target at the
                // predicted sole is used, and a refused target fails the transfer.
                FlightVector target = state.contacts[foot].plannedTarget(time + elapsed);
                if (target == null) {
                    target = swingTarget(state, foot, flight(world(futurePose, futureOrigin,
                            owner.sole.point())), scale);
                }
                if (target == null) {
                    frame.restore();
                    state.supportFailureFoot = foot;
                    state.stepReasons[leader] = "clearance_forecast_footprint_"
                            + owner.name + "_" + sample;
                    return false;
                }
                // Solves in the forecast frame and restores the chain before the next sample.
                DragonLimbIk.Result result = owner.solve(local(
                        futurePose.invert(), futureOrigin, vec(target)), null);
                frame.restore();
                state.budget.evaluated(result.evaluations());
                if (attempt != null) {
                    attempt.supportCalls++;
                    attempt.supportEvaluations += result.evaluations();
                    if (result.error() > attempt.supportError) {
                        attempt.supportError = result.error();
                        attempt.supportFoot = owner.name;
                    }
                }
                if (result.error() > 0.045) {
                    state.supportFailureFoot = foot;
                    state.stepReasons[leader] = "support_reach_" + owner.name + "_" + sample;
                    if (attempt != null) {
                        attempt.supportPhase = sample;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns a mutable attempt into an immutable entry; terrainRays is set once from rays spent
     * since the attempt began, and an entry with the same time and attempt index is replaced.
     */
    private static void recordAttempt(State state, int foot, StepAttempt attempt) {
        if (attempt == null) {
            return;
        }
        class_3965 hit = attempt.hit;
        if (attempt.terrainRays < 0) {
            attempt.terrainRays = state.rays - attempt.startRays;
        }
        List<StepAttemptDiagnostic> attempts = state.stepAttempts.get(foot);
        attempts.removeIf(previous -> previous.time() == attempt.time
                && previous.attempt() == attempt.attempt);
        // Each foot keeps at most four entries; the oldest is dropped first.
        if (attempts.size() == 4) {
            attempts.removeFirst();
        }
        state.stepAttempts.get(foot).add(new StepAttemptDiagnostic(attempt.time, attempt.attempt,
                attempt.start, attempt.endpoint, attempt.lift, attempt.rising,
                state.stepReasons[foot], attempt.phase, attempt.progress,
                attempt.segmentStart, attempt.segmentEnd,
                hit == null ? null : hit.method_17777(),
                hit == null ? null : hit.method_17780(),
                hit == null ? null : hit.method_17784(),
                hit != null && hit.method_17781(), state.plannedErrors[foot],
                attempt.supportError, attempt.supportFoot, attempt.supportPhase,
                attempt.selectedCalls, attempt.selectedEvaluations,
                attempt.supportCalls, attempt.supportEvaluations,
                attempt.terrainRays, attempt.pairedFoot, attempt.pairedError));
    }

    /**
     * Mutable scratch for one step candidate, filled as find and the support checks run;
     * terrainRays stays −1 until recordAttempt computes it.
     */
    private static final class StepAttempt {
        final double time;
        final int attempt;
        final int startRays;
        final class_243 start;
        class_243 endpoint;
        class_243 segmentStart;
        class_243 segmentEnd;
        class_3965 hit;
        double lift;
        double progress;
        double supportError;
        double pairedError;
        boolean rising;
        String supportFoot;
        String pairedFoot;
        int phase;
        int supportPhase;
        int selectedCalls;
        int selectedEvaluations;
        int supportCalls;
        int supportEvaluations;
        int terrainRays = -1;

        StepAttempt(double time, int attempt, class_243 start, int startRays) {
            this.time = time;
            this.attempt = attempt;
            this.start = start;
            this.startRays = startRays;
        }
    }

    /**
     * A foot that failed on some tick other than the one before may always retry. After a failure
     * on the previous tick, only NIGHT_FURY may retry, and only if retryAfterMovement accepts the
     * origin distance and wrapped yaw change since that failure.
     */
    private boolean canRetryStep(State state, int foot, int tick, class_243 origin,
                                 float yaw, double scale) {
        if (state.failedStepTick[foot] != tick - 1) {
            return true;
        }
        return rig == Rig.NIGHT_FURY && state.failedStepOrigins[foot] != null
                && DragonTerrainBodySupport.retryAfterMovement(
                origin.method_1022(state.failedStepOrigins[foot]), Math.toRadians(
                        class_3532.method_15393(yaw - state.failedStepYaws[foot])),
                feet[foot].reach() * scale, scale);
    }

    /**
     * One leg: the sole chain gives the contact point, the hip chain the upper leg pivot, joints
     * are the three rotated controls, and neutralY is the resting height offset.
     */
    private record Foot(String name, Chain sole, Chain hip, Bone[] joints, double neutralY) {

        void clear() {
            for (Bone joint : joints) {
                joint.updateRotation(0.0F, 0.0F, 0.0F);
            }
        }

        /**
         * Each joint gets two angles, X then Z; limits are 0.9 and 0.65 for the last joint on X,
         * and 0.24 for the first joint and 0.16 for the others on Z, so three joints give [0.9,
         * 0.24, 0.9, 0.16, 0.65, 0.16].
         */
        DragonLimbIk.Result solve(FlightVector sole, double[] warm) {
            double[] limits = new double[joints.length * 2];
            for (int joint = 0; joint < joints.length; joint++) {
                limits[joint * 2] = joint == joints.length - 1 ? 0.65 : 0.9;
                limits[joint * 2 + 1] = joint == 0 ? 0.24 : 0.16;
            }
            // The forward step applies the trial angles at full weight and reads the sole point;
            // joints are left at the last trial, so callers clear or rotate after solving.
            return DragonLimbIk.solveTerrain(limits, warm, sole, angles -> {
                rotate(angles, 1.0);
                return this.sole.point();
            }, 5);
        }

        boolean valid() {
            if (!sole.valid()) {
                return false;
            }
            for (Bone joint : joints) {
                if (joint == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Writes X and Z rotations scaled by weight, e.g. 0.4 rad at weight 0.5 becomes 0.2; Y
         * rotation is always set to 0.
         */
        void rotate(double[] angles, double weight) {
            for (int joint = 0; joint < joints.length; joint++) {
                joints[joint].updateRotation((float)(angles[joint * 2] * weight), 0.0F,
                        (float)(angles[joint * 2 + 1] * weight));
            }
        }

        /**
         * Sums pivot distances from each joint to the next and from the last joint to the sole
         * tip, converting from sixteenths; pivots 8, 6 and 4 units apart give 1.125, and the
         * result is never below 0.1.
         */
        double reach() {
            double total = 0.0;
            for (int joint = 0; joint < joints.length; joint++) {
                Bone start = joints[joint];
                Bone end = joint + 1 < joints.length ? joints[joint + 1] : sole.tip;
                total += Math.sqrt(Math.pow(start.getPivotX() - end.getPivotX(), 2.0)
                        + Math.pow(start.getPivotY() - end.getPivotY(), 2.0)
                        + Math.pow(start.getPivotZ() - end.getPivotZ(), 2.0)) / 16.0;
            }
            return Math.max(0.1, total);
        }
    }

    /**
     * A tip bone plus its ancestors ordered root first, collected by walking parent links.
     */
    private static final class Chain {
        final Bone tip;
        final List<Bone> bones;

        Chain(Bone tip) {
            this.tip = tip;
            ArrayDeque<Bone> reversed = new ArrayDeque<>();
            // The walk stops at 48 bones, and such a chain is invalid, which also ends a parent
            // loop.
            for (Bone current = tip; current != null && reversed.size() < 48; current = current.getParent()) {
                reversed.push(current);
            }
            bones = List.copyOf(reversed);
        }

        boolean valid() {
            return tip != null && bones.size() < 48;
        }

        /**
         * Forward kinematics: starts 0.01 up, applies each bone from root to tip, then moves to
         * the tip pivot; an invalid chain yields ZERO.
         */
        FlightVector point() {
            if (!valid()) {
                return FlightVector.ZERO;
            }
            Matrix4f pose = new Matrix4f().translate(0.0F, 0.01F, 0.0F);
            for (Bone bone : bones) {
                bone.apply(pose);
            }
            pose.translate((float)tip.pivot.x() / 16.0F, (float)tip.pivot.y() / 16.0F,
                    (float)tip.pivot.z() / 16.0F);
            Vector3f point = pose.transformPosition(new Vector3f());
            return new FlightVector(point.x, point.y, point.z);
        }
    }

    /**
     * Snapshot of rotation and position (not scale) for a list of bones, six floats each, used to
     * undo forecasts and to extrapolate authored motion.
     */
    static final class AuthoredFrame {
        final List<Bone> bones;
        final float[] values;

        AuthoredFrame(List<Bone> bones) {
            this.bones = bones;
            values = new float[bones.size() * 6];
            for (int i = 0; i < bones.size(); i++) {
                Bone bone = bones.get(i);
                int base = i * 6;
                values[base] = bone.getRotX();
                values[base + 1] = bone.getRotY();
                values[base + 2] = bone.getRotZ();
                values[base + 3] = bone.getPosX();
                values[base + 4] = bone.getPosY();
                values[base + 5] = bone.getPosZ();
            }
        }

        /**
         * Sets each bone to its snapshot value plus the per-tick rate since the previous snapshot
         * times the lead; rotation rates are capped at ±0.2 and position rates at ±2.0.
         */
        void predict(AuthoredFrame previous, double elapsedTicks, double leadTicks) {
            for (int i = 0; i < bones.size(); i++) {
                Bone bone = bones.get(i);
                int base = i * 6;
                bone.updateRotation(predict(base, previous, elapsedTicks, leadTicks, 0.2),
                        predict(base + 1, previous, elapsedTicks, leadTicks, 0.2),
                        predict(base + 2, previous, elapsedTicks, leadTicks, 0.2));
                bone.updatePosition(predict(base + 3, previous, elapsedTicks, leadTicks, 2.0),
                        predict(base + 4, previous, elapsedTicks, leadTicks, 2.0),
                        predict(base + 5, previous, elapsedTicks, leadTicks, 2.0));
            }
        }

        /**
         * Example: 0.5 now, 0.4 before, 0.5 ticks apart gives a rate of 0.2; a lead of 3 is capped
         * at 2, so the result is 0.9. Elapsed time is floored at 1e-6.
         */
        private float predict(int index, AuthoredFrame previous, double elapsedTicks, double leadTicks,
                              double limit) {
            double rate = Math.clamp((values[index] - previous.values[index])
                    / Math.max(1.0e-6, elapsedTicks), -limit, limit);
            return (float)(values[index] + rate * Math.min(2.0, leadTicks));
        }

        void restore() {
            for (int i = 0; i < bones.size(); i++) {
                Bone bone = bones.get(i);
                int base = i * 6;
                bone.updateRotation(values[base], values[base + 1], values[base + 2]);
                bone.updatePosition(values[base + 3], values[base + 4], values[base + 5]);
            }
        }
    }

    /**
     * One instance per dragon. Tick stamps start at Integer.MIN_VALUE so the first frame always
     * probes and plans, and time starts as NaN so deltaTime becomes 1.0.
     */
    private static final class State {
        DragonTerrainBodySupport.PlanningBudget budget = new DragonTerrainBodySupport.PlanningBudget();
        DragonSwingClearance.Budget clearanceBudget = new DragonSwingClearance.Budget();
        final DragonSwingClearance.Envelope[] clearance;
        final boolean[] clearanceActive;
        final int[] clearanceTick;
        final String[] clearanceStatus;
        final class_238[] clearanceBounds;
        final FlightVector[] actualSoles;
        final DragonFootContact[] contacts;
        final double[][] previousAngles;
        final double[] lastErrors;
        final double[] plannedErrors;
        final String[] stepReasons;
        List<List<StepAttemptDiagnostic>> stepAttempts;
        final int[] failedStepTick;
        final class_243[] failedStepOrigins;
        final float[] failedStepYaws;
        final FlightVector[] surface;
        final FlightVector[] anchorSurface;
        final FlightVector[] tailSurface = new FlightVector[2];
        FlightVector front;
        FlightVector rear;
        class_243 origin;
        double time = Double.NaN;
        double height;
        double pitch;
        double roll;
        double tailPitch;
        float scale;
        float endpointYaw;
        double yawContinuation;
        int endpointTick = Integer.MIN_VALUE;
        /**
         * −2 means no foot failed in the last support check; a foot index names the failing foot.
         */
        int supportFailureFoot = -2;
        float[] pose;
        AuthoredFrame[] authoredFrames;
        int probeTick = Integer.MIN_VALUE;
        int supportSolveTick = Integer.MIN_VALUE;
        int stepPlanTick = Integer.MIN_VALUE;
        int rays;
        double reachableHeight;
        double supportOriginY;
        double minimumCrouch;

        State(int feet) {
            clearance = new DragonSwingClearance.Envelope[feet];
            clearanceActive = new boolean[feet];
            clearanceTick = new int[feet];
            Arrays.fill(clearanceTick, Integer.MIN_VALUE);
            clearanceStatus = new String[feet];
            clearanceBounds = new class_238[feet];
            actualSoles = new FlightVector[feet];
            previousAngles = new double[feet][];
            failedStepOrigins = new class_243[feet];
            failedStepYaws = new float[feet];
            lastErrors = new double[feet];
            failedStepTick = new int[feet];
            Arrays.fill(failedStepTick, Integer.MIN_VALUE);
            plannedErrors = new double[feet];
            stepReasons = new String[feet];
            contacts = new DragonFootContact[feet];
            surface = new FlightVector[feet];
            anchorSurface = new FlightVector[feet];
            for (int i = 0; i < feet; i++) {
                contacts[i] = new DragonFootContact();
            }
        }
    }

    /**
     * Both conversions copy components one to one, so points pass between the solver's vector type
     * and the world vector type unchanged.
     */
    private static FlightVector flight(class_243 vec) {
        return new FlightVector(vec.field_1352, vec.field_1351, vec.field_1350);
    }

    private static class_243 vec(FlightVector vec) {
        return new class_243(vec.x(), vec.y(), vec.z());
    }

    /**
     * Model point to world: the pose scales and rotates it, then origin is added.
     */
    private static class_243 world(Matrix4f pose, class_243 origin, FlightVector local) {
        Vector3f rotated = pose.transformPosition(new Vector3f(
                (float)local.x(), (float)local.y(), (float)local.z()));
        return origin.method_1031(rotated.x, rotated.y, rotated.z);
    }

    /**
     * World point to model space: subtract origin, then apply the inverse pose.
     */
    private static FlightVector local(Matrix4f inversePose, class_243 origin, class_243 world) {
        class_243 relative = world.method_1020(origin);
        Vector3f local = inversePose.transformPosition(new Vector3f(
                (float)relative.field_1352, (float)relative.field_1351, (float)relative.field_1350));
        return new FlightVector(local.x, local.y, local.z);
    }

    // Builds a solver over a standalone bone hierarchy taken from the authored rig.
    public static MountedTerrainSupportSolver create(MountedAuthoredRig rig) {
        // Bones are all built before parent links are set, so a parent may appear later in index
        // order than its child.
        Bone[] bones = new Bone[rig.boneCount()];
        for (int index = 0; index < bones.length; index++) {
            bones[index] = new Bone(rig.boneNames().get(index), rig.pivot(index));
        }
        for (int index = 0; index < bones.length; index++) {
            int parent = rig.parentIndex(index);
            bones[index].parent = parent < 0 ? null : bones[parent];
        }
        MountedTerrainSupportSolver solver =
                new MountedTerrainSupportSolver(name -> bones[rig.index(name)], Rig.NIGHT_FURY);
        solver.authoredRig = rig;
        solver.numericBones = bones;
        return solver;
    }

    public MountedAuthoredPose sample(DragonEntity dragon, MountedAuthoredPose pose) {
        // Only checks that the pose belongs to this solver's rig; the pose is returned unchanged.
        if (pose.rig != authoredRig) {
            throw new IllegalArgumentException("Mismatched mounted support rig");
        }
        return pose;
    }

    /**
     * Copies nine channels per bone from the flat pose at bone×9 + channel: rotation, position,
     * scale, matching Bone.value.
     */
    private void writeAuthored(MountedAuthoredPose pose) {
        if (pose.rig != authoredRig) {
            throw new IllegalArgumentException("Mismatched mounted support rig");
        }
        for (int bone = 0; bone < numericBones.length; bone++) {
            for (int channel = 0; channel < 9; channel++) {
                numericBones[bone].value[channel] =
                        (float)pose.value(bone * 9 + channel);
            }
        }
    }

    /**
     * Writes the whole pose into the numeric bones, then returns the named bone's model-space
     * point by forward kinematics.
     */
    FlightVector numericLocator(MountedAuthoredPose pose, String name) {
        writeAuthored(pose);
        return new Chain(numericBones[authoredRig.index(name)]).point();
    }

    /**
     * Nine channels in value: rotation X/Y/Z, position X/Y/Z in sixteenths, scale X/Y/Z (scale
     * starts at 1).
     */
    private static final class Bone {
        final String name;
        final FlightVector pivot;
        final float[] value = new float[9];
        Bone parent;

        Bone(String name, FlightVector pivot) {
            this.name = name;
            this.pivot = pivot;
            value[6] = value[7] = value[8] = 1.0F;
        }

        String getName() {
            return name;
        }

        Bone getParent() {
            return parent;
        }

        float getRotX() {
            return value[0];
        }

        float getRotY() {
            return value[1];
        }

        float getRotZ() {
            return value[2];
        }

        float getPosX() {
            return value[3];
        }

        float getPosY() {
            return value[4];
        }

        float getPosZ() {
            return value[5];
        }

        float getScaleX() {
            return value[6];
        }

        float getScaleY() {
            return value[7];
        }

        float getScaleZ() {
            return value[8];
        }

        double getPivotX() {
            return pivot.x();
        }

        double getPivotY() {
            return pivot.y();
        }

        double getPivotZ() {
            return pivot.z();
        }

        void updateRotation(float x, float y, float z) {
            value[0] = x;
            value[1] = y;
            value[2] = z;
        }

        void updatePosition(float x, float y, float z) {
            value[3] = x;
            value[4] = y;
            value[5] = z;
        }

        void setRotX(float x) {
            value[0] = x;
        }

        void resetStateChanges() {
        }

        /**
         * Translates by position with X negated, then about the pivot rotates Z, Y, X in that
         * order and scales; pivot and position are divided by 16 to reach block units.
         */
        void apply(Matrix4f pose) {
            float px = (float)pivot.x() / 16.0F;
            float py = (float)pivot.y() / 16.0F;
            float pz = (float)pivot.z() / 16.0F;
            pose.translate(-value[3] / 16.0F, value[4] / 16.0F, value[5] / 16.0F)
                    .translate(px, py, pz).rotateZ(value[2]).rotateY(value[1]).rotateX(value[0])
                    .scale(value[6], value[7], value[8]).translate(-px, -py, -pz);
        }
    }
}
