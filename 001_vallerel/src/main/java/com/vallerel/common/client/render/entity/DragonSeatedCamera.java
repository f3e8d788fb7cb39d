/*
 * Computes the first-person camera frame for a player seated on a dragon by replaying the
 * renderer's pre-render and animation steps into a fresh matrix stack. It then walks from the root
 * bone down to the locator_seat bone and transforms a rider eye offset into world space. The
 * public sample resolves the dragon's renderer and hands off to its sampleSeatedCamera, while the
 * package-level sample does the replay. One shared RIDER_POSE controller supplies flight sway
 * through riderPose and applyRiderPose. When the bda.clientAudit system property is set,
 * captureRenderedSeat stores a frame built from the real render matrices in a weak map, and
 * renderedSeat reads it back.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonRigAssets;
import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.MountedSpeciesCameraClearance;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.renderer.context.BaseRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

public final class DragonSeatedCamera {
    /**
     * One controller instance serves every dragon; riderPose resets it for the given dragon
     * whenever procedural sway does not apply.
     */
    private static final DragonProceduralPoseController RIDER_POSE = new DragonProceduralPoseController();
    /**
     * Read once at class load; while false, captureRenderedSeat returns at once and renderedSeat
     * always yields null.
     */
    private static final boolean AUDIT = Boolean.getBoolean("bda.clientAudit");
    /**
     * Weak keys let entries disappear once a dragon entity is no longer referenced elsewhere; the
     * map is not synchronized.
     */
    private static final Map<net.minecraft.class_1297, RenderedSeat> RENDERED = new WeakHashMap<>();

    private DragonSeatedCamera() {
    }

    /**
     * Returns null when the player's vehicle is not this dragon or when the dragon's renderer is
     * not an AnimatedDragonRiderRenderer.
     */
    public static Frame sample(
            MountedDragonHost host,
            net.minecraft.class_1657 player,
            float partialTicks
    ) {
        net.minecraft.class_1297 entity = host.mountedDragonEntity();
        if (player == null || player.method_5854() != entity) {
            return null;
        }
        var renderer = net.minecraft.class_310.method_1551()
                .method_1561()
                .method_3953(entity);
        return renderer instanceof AnimatedDragonRiderRenderer riderRenderer
                ? riderRenderer.sampleSeatedCamera(entity, player, partialTicks)
                : null;
    }

    /**
     * Returns null if the player attachment or seat bone fails DragonRiderLocatorValidation, if
     * the seat's ancestor chain reaches 64 bones, or if the eye or bind rotation is non-finite.
     * The returned eye is the interpolated root plus the renderer's position offset plus the
     * seat-space eye carried through the stack.
     */
    static <T extends net.minecraft.class_1309 & BlueAnimatable & MountedDragonHost> Frame sample(
            BlueEntityRenderer<T> renderer,
            T dragon,
            net.minecraft.class_1657 player,
            float partialTicks,
            BiConsumer<net.minecraft.class_4587, Float> preRenderTransforms
    ) {
        // Clamping keeps every lerp below between the previous and current tick values instead of
        // extrapolating.
        float partial = net.minecraft.class_3532.method_15363(partialTicks, 0.0F, 1.0F);
        net.minecraft.class_243 playerAttachment = player.method_55668(dragon);
        if (!DragonRiderLocatorValidation.isSafeVehicleAttachment(playerAttachment)) {
            return null;
        }
        software.bluelib.loader.model.BlueModel<T> model = renderer.getBlueModel();
        software.bluelib.loader.cache.model.ModelCache baked = model.getBakedModel(
                model.getModelResource(dragon, renderer));
        // The stack starts at identity, so the final matrix is relative to the dragon's
        // interpolated root and not to the camera.
        net.minecraft.class_4587 matrices = new net.minecraft.class_4587();
        BaseRenderContext<T> context = new BaseRenderContext<>(
                matrices, dragon, baked,
                net.minecraft.class_310.method_1551().method_22940().method_23000(),
                false, partial, 0, 0, -1);
        // The order matches a render pass: preRender, entity scale, caller transforms, then
        // animation. Changing it changes the seat matrix.
        renderer.preRender(context);
        float modelScale = dragon.method_55693();
        matrices.method_22905(modelScale, modelScale, modelScale);
        boolean riding = dragon.method_5765();
        float[] rotations = software.bluelib.loader.renderer.entity.EntityRenderUtils
                .adjustSittingRotations(riding, dragon,
                        software.bluelib.loader.renderer.entity.EntityRenderUtils.getLerpHeadRot(
                                dragon, partial),
                        software.bluelib.loader.renderer.entity.EntityRenderUtils.getLerpBodyRot(
                                dragon, partial), partial);
        // The callback receives the adjusted body yaw, rotations[0], and its transforms land after
        // the scale.
        preRenderTransforms.accept(matrices, rotations[0]);
        float[] limbSwing = software.bluelib.loader.renderer.entity.EntityRenderUtils
                .computeLimbSwing(dragon, riding, partial);
        software.bluelib.loader.animation.AnimationState<T> animationState = new software.bluelib
                .loader.animation.AnimationState<>(dragon, limbSwing[0], limbSwing[1], partial,
                software.bluelib.loader.renderer.entity.EntityRenderUtils.isEntityMoving(
                        dragon, renderer.getMotionAnimThreshold(context), limbSwing[1]));
        // The tick, entity and model-data tickets must be set before handleAnimations, which reads
        // them from this state.
        animationState.setData(software.bluelib.loader.geckolib.constant.DataTickets.TICK,
                dragon.getTick(dragon));
        animationState.setData(software.bluelib.loader.geckolib.constant.DataTickets.ENTITY, dragon);
        animationState.setData(
                software.bluelib.loader.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
                new software.bluelib.loader.geckolib.data.EntityModelData(
                        riding,
                        dragon.method_6109(),
                        -rotations[1],
                        -net.minecraft.class_3532.method_16439(
                                partial,
                                dragon.field_6004,
                                dragon.method_36455())));
        // These two calls pose the bones for this instance at this partial tick, so the bone walk
        // below reads the animated pose.
        long instanceId = renderer.getInstanceId(context);
        model.addAdditionalStateData(dragon, instanceId,
                animationState::setData);
        model.handleAnimations(dragon, instanceId, animationState, partial);

        software.bluelib.loader.cache.model.BoneCache locatorSeat = model.getAnimationProcessor()
                .getBone("locator_seat");
        if (!DragonRiderLocatorValidation.isSafeSeatBone(locatorSeat)) {
            return null;
        }
        matrices.method_22904(0.0D, 0.01D, 0.0D);
        // Walking child to parent with push leaves the root on top, so pop applies the root first.
        // For a chain seat, neck, body, the pops are body, neck, seat.
        ArrayDeque<software.bluelib.loader.cache.model.BoneCache> path = new ArrayDeque<>();
        software.bluelib.loader.cache.model.BoneCache current = locatorSeat;
        while (current != null) {
            // Guard against an unbounded ancestor walk on malformed rig data.
            if (path.size() >= 64) return null;
            path.push(current);
            current = current.getParent();
        }
        while (!path.isEmpty()) {
            software.bluelib.client.utils.RenderUtils.prepMatrixForBone(matrices, path.pop());
        }
        // Moves the origin to the seat bone's pivot, which is where the rider eye offset is
        // measured from.
        software.bluelib.client.utils.RenderUtils.translateToPivotPoint(matrices, locatorSeat);
        // A null pose is ignored by applyRiderPose, so the stack stays unchanged outside flight.
        DragonProceduralPoseController.Pose pose = riderPose(dragon, partial);
        applyRiderPose(matrices, pose);

        // The plan is sampled from the current seat matrix and the interpolated body yaw. A null
        // plan makes the eye fall back to the player attachment.
        var riderPlan = DragonMountedRiderPose.sample(
                dragon,
                player,
                partial,
                matrices.method_23760().method_23761(),
                net.minecraft.class_3532.method_17821(
                        partial, dragon.field_6220, dragon.field_6283));
        // Fallback eye in seat space is the negated attachment with eye height added on Y. For
        // example, attachment (0.2, 0.5, -0.1) with eye height 1.62 gives (-0.2, 1.12, 0.1) before
        // the transform.
        Vector3f eye = matrices.method_23760().method_23761().transformPosition(riderPlan == null
                ? new Vector3f(
                        (float) -playerAttachment.field_1352,
                        (float) (player.method_5751()
                                - playerAttachment.field_1351),
                        (float) -playerAttachment.field_1350)
                : riderPlan.eyeVector());
        // With both an anatomy frame and a rider plan, cameraEye replaces the transformed eye
        // outright.
        if (dragon.mountedAnatomyFrame(partial) != null && riderPlan != null) {
            var point = dragon.mountedAnatomyFrame(partial).cameraEye(
                    new org.joml.Matrix4d(matrices.method_23760().method_23761()),
                    riderPlan.bodyToWorld(), player.method_55693(), partial);
            eye.set((float) point.x(), (float) point.y(), (float) point.z());
        }
        // The seat matrix rotation is normalized to drop scale and then turned half a turn about
        // Y. It is used only when there is no rider plan and flight is inactive.
        Quaternionf bind = matrices.method_23760().method_23761()
                .getUnnormalizedRotation(new Quaternionf()).normalize()
                .rotateY((float) Math.PI);
        if (!eye.isFinite() || !bind.isFinite()) {
            return null;
        }
        // Clearance is rotated by the flight body orientation while flying, and otherwise by a
        // heading built from the interpolated body yaw.
        addSpeciesClearance(eye, dragon,
                dragon.isMountedFlightActive()
                        ? dragon.mountedBodyToWorld(partial)
                        : FlightQuaternion.fromHeadingDegrees(
                        net.minecraft.class_3532.method_17821(
                                partial, dragon.field_6220, dragon.field_6283)));

        net.minecraft.class_243 root = new net.minecraft.class_243(
                net.minecraft.class_3532.method_16436(
                        partial, dragon.field_6014, dragon.method_23317()),
                net.minecraft.class_3532.method_16436(
                        partial, dragon.field_6036, dragon.method_23318()),
                net.minecraft.class_3532.method_16436(
                        partial, dragon.field_5969, dragon.method_23321()));
        // The bodyToWorld priority is rider plan, then flight orientation, then bind. Gaze is set
        // only when both an anatomy frame and a rider plan exist.
        return new Frame(
                root.method_1019(renderer.method_23169(dragon, partial))
                        .method_1031(eye.x, eye.y, eye.z),
                riderPlan != null
                        ? riderPlan.bodyToWorld()
                        : dragon.isMountedFlightActive()
                        ? dragon.mountedBodyToWorld(partial)
                        : new FlightQuaternion(
                        bind.w, bind.x, bind.y, bind.z),
                dragon.mountedAnatomyFrame(partial) != null
                        && riderPlan != null
                        ? riderPlan.gazeToWorld()
                        : null);
    }

    /**
     * Returns null and resets the shared controller when an anatomy frame exists, flight is
     * inactive or reduced motion is on. Otherwise it samples at time age plus clamped partial; for
     * example, age 100 and partial 0.25 gives 100.25.
     */
    static DragonProceduralPoseController.Pose riderPose(
            MountedDragonHost host,
            float partial
    ) {
        net.minecraft.class_1297 dragon = host.mountedDragonEntity();
        boolean reducedMotion = com.vallerel.common.entity.dragon
                .DragonConfigValues.reducedMotion();
        if (host.mountedAnatomyFrame(partial) != null
                || !host.isMountedFlightActive() || reducedMotion) {
            RIDER_POSE.reset(dragon);
            return null;
        }
        return RIDER_POSE.sample(dragon,
                host.mountedFlightPoseEpoch(),
                dragon.field_6012 + net.minecraft.class_3532.method_15363(partial, 0.0F, 1.0F),
                host.boundedMountedFlightTelemetry());
    }

    /**
     * Skipped for a null pose or one that fails allFiniteAndBounded. The stack sinks by the
     * compression, then pitches about X, then rolls about Z, so the roll acts in the already
     * pitched frame.
     */
    static void applyRiderPose(
            net.minecraft.class_4587 matrices,
            DragonProceduralPoseController.Pose pose
    ) {
        if (pose == null || !pose.allFiniteAndBounded()) return;
        matrices.method_22904(0.0D, -pose.riderCompression(), 0.0D);
        matrices.method_22907(net.minecraft.class_7833.field_40714
                .rotation(pose.riderPitch()));
        matrices.method_22907(net.minecraft.class_7833.field_40718
                .rotation(pose.riderRoll()));
    }

    /**
     * Audit-only counterpart of sample that reuses the matrices from the actual render pass. The
     * seat matrix is first made relative to the entity frame, then follows the same eye, anatomy
     * override and clearance steps. The resulting Frame is stored against the dragon.
     */
    static void captureRenderedSeat(
            net.minecraft.class_1297 dragon,
            float partial,
            Matrix4f entityFrame,
            net.minecraft.class_4587 seat,
            DragonMountedRiderPose.Plan rider,
            net.minecraft.class_243 playerAttachment,
            float playerEyeHeight,
            net.minecraft.class_243 rootOffset
    ) {
        if (!AUDIT) return;
        Matrix4f relative = relativeSeatMatrix(entityFrame, seat);
        // A missing or singular entity frame skips the capture, leaving any earlier entry in
        // place.
        if (relative == null) return;
        Vector3f eye = relative.transformPosition(rider == null
                ? new Vector3f(
                (float) -playerAttachment.field_1352,
                (float) (playerEyeHeight
                        - playerAttachment.field_1351),
                (float) -playerAttachment.field_1350)
                : rider.eyeVector());
        if (dragon instanceof MountedDragonHost host
                && host.mountedAnatomyFrame(partial) != null
                && rider != null) {
            var point = host.mountedAnatomyFrame(partial).cameraEye(
                    new org.joml.Matrix4d(relative),
                    rider.bodyToWorld(),
                    rider.player().method_55693(),
                    partial);
            eye.set((float) point.x(),
                    (float) point.y(),
                    (float) point.z());
        }
        Quaternionf bind = relative.getUnnormalizedRotation(
                new Quaternionf()).normalize().rotateY((float) Math.PI);
        if (!eye.isFinite() || !bind.isFinite()) return;
        // Clearance is added only when the entity is a MountedDragonHost. Its heading here comes
        // from the interpolated entity yaw.
        if (dragon instanceof MountedDragonHost host) {
            addSpeciesClearance(eye, host,
                    host.isMountedFlightActive()
                            ? host.mountedBodyToWorld(partial)
                            : FlightQuaternion.fromHeadingDegrees(
                            net.minecraft.class_3532.method_17821(
                                    partial, dragon.field_5982,
                                    dragon.method_36454())));
        }
        net.minecraft.class_243 root = new net.minecraft.class_243(
                net.minecraft.class_3532.method_16436(
                        partial, dragon.field_6014, dragon.method_23317()),
                net.minecraft.class_3532.method_16436(
                        partial, dragon.field_6036, dragon.method_23318()),
                net.minecraft.class_3532.method_16436(
                        partial, dragon.field_5969, dragon.method_23321()));
        // Each capture replaces the dragon's previous entry and is stamped with age plus partial
        // as its render time.
        RENDERED.put(dragon, new RenderedSeat(dragon.field_6012 + partial,
                new Frame(
                root
                        .method_1019(rootOffset)
                        .method_1031(eye.x, eye.y, eye.z),
                rider == null ? new FlightQuaternion(
                bind.w, bind.x, bind.y, bind.z)
                        : rider.bodyToWorld(),
                rider == null ? null : rider.gazeToWorld())));
    }

    /**
     * Returns the inverse of entityFrame times the seat pose, which is the seat expressed in
     * entity space. A determinant magnitude below 1e-8 counts as non-invertible and yields null.
     * The copy keeps the caller's entityFrame unchanged.
     */
    static Matrix4f relativeSeatMatrix(
            Matrix4f entityFrame,
            net.minecraft.class_4587 seat
    ) {
        if (entityFrame == null
                || Math.abs(entityFrame.determinant()) < 1.0e-8F) {
            return null;
        }
        return new Matrix4f(entityFrame)
                .invert()
                .mul(seat.method_23760().method_23761());
    }

    /**
     * Only the DEADLY_NADDER entity type is changed; any other dragon returns with eye untouched.
     * The species rise, scaled by entity scale (1.0 for non-living entities), is an up vector
     * turned into world space by body and added to eye in place.
     */
    private static void addSpeciesClearance(
            Vector3f eye,
            MountedDragonHost host,
            FlightQuaternion body
    ) {
        net.minecraft.class_1297 dragon = host.mountedDragonEntity();
        if (dragon.method_5864() != com.vallerel.common.BDAEntities.DEADLY_NADDER.get()) {
            return;
        }
        double scale = dragon instanceof net.minecraft.class_1309 living
                ? living.method_55693() : 1.0D;
        com.vallerel.common.entity.dragon.FlightVector rise = body.rotate(
                new com.vallerel.common.entity.dragon.FlightVector(0.0D,
                        MountedSpeciesCameraClearance.rise(
                                DragonRigAssets.Species.DEADLY_NADDER,
                                host.isMountedFlightActive(), scale), 0.0D));
        eye.add((float) rise.x(), (float) rise.y(), (float) rise.z());
    }

    /**
     * Null while auditing is off or before any capture for this dragon.
     */
    public static RenderedSeat renderedSeat(
            net.minecraft.class_1297 dragon
    ) {
        return AUDIT ? RENDERED.get(dragon) : null;
    }

    public record RenderedSeat(
            double renderTimeTicks,
            Frame frame
    ) {}

    /**
     * eye is a world position; gazeToWorld may be null. The two-argument constructor leaves
     * gazeToWorld null.
     */
    public record Frame(
            net.minecraft.class_243 eye,
            FlightQuaternion bodyToWorld,
            FlightQuaternion gazeToWorld
    ) {
        public Frame(
                net.minecraft.class_243 eye,
                FlightQuaternion bodyToWorld
        ) {
            this(eye, bodyToWorld, null);
        }
    }
}
