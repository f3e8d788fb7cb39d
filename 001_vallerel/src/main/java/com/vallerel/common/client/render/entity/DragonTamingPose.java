/*
 * Poses a dragon's neck and head bones during natural taming. It bends them toward a food anchor
 * while inspecting or eating, toward the encounter player's hand or contact anchor while ready,
 * inviting or in contact, and adds a small sideways glance while wary. apply is the per-frame
 * entry point: it runs forward-kinematic solves over the locator bone chain and keeps per-dragon
 * results in two weak maps, FOOD and OFFERS. reapplyFood writes those stored angles back when the
 * same render time is drawn again. Stored state is dropped whenever a phase, bone identity or
 * time-continuity check fails, so the next call starts again from the animated baseline pose.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonSnoutLocator;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;
import com.vallerel.common.entity.dragon.NaturalTamingContact;
import com.vallerel.common.entity.dragon.NaturalTamingContactPose;
import com.vallerel.common.entity.dragon.NaturalTamingFoodPose;
import com.vallerel.common.entity.dragon.NaturalTamingOfferPose;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bluelib.client.utils.RenderUtils;
import software.bluelib.loader.cache.model.BoneCache;

/**
 * Holds only static members and cannot be instantiated; every piece of per-dragon state lives in
 * the static maps.
 */
final class DragonTamingPose {

    /**
     * Food pose memory per dragon. Weak keys let an entry go once the entity object is unreachable
     * elsewhere, and apply also removes entries explicitly when the phase leaves INSPECTING or
     * EATING.
     */
    private static final Map<class_1309, FoodState> FOOD = new WeakHashMap<>();
    /**
     * Offer and contact pose memory per dragon, created and removed by applyOffering and cleared
     * by apply and reapplyFood in food or authored-meal phases.
     */
    private static final Map<class_1309, OfferState> OFFERS = new WeakHashMap<>();

    private DragonTamingPose() {}

    /**
     * Read once when the class loads. When it is false, READY_TRACES stays null, so every path
     * that touches that map checks this flag first.
     */
    private static final boolean READY_TRACE = Boolean.getBoolean("bda.naturalTamingReadyTrace");
    private static final Map<class_1309, ReadyTrace> READY_TRACES =
        READY_TRACE ? new WeakHashMap<>() : null;
    /**
     * Counts trace rows opened across all dragons. It is never reset, so once it reaches the cap
     * of 128 in trace, no further rows are opened.
     */
    private static int readyTraceReceipts;

    /**
     * Returns a shallow copy of the row only if it was written during the dragon's current tick
     * (field_6012). Otherwise, or when tracing is off, it returns null, so callers must handle
     * null. Arrays inside the row are shared with the live row.
     */
    public static Map<String, Object> readyDiagnosticSnapshot(class_1309 pDragon) {
        if (!READY_TRACE) {
            return null;
        }
        ReadyTrace trace = READY_TRACES.get(pDragon);
        return trace == null || trace.row == null || trace.tick != pDragon.field_6012
            ? null
            : new LinkedHashMap<>(trace.row);
    }

    /**
     * seenTick and readyTicks count distinct ticks with any trace call. tick is the tick the
     * current row belongs to, row collects its keys, boundaries counts rows opened on a change of
     * reason, and previousReason is the reason of the latest call.
     */
    private static final class ReadyTrace {
        private int seenTick = Integer.MIN_VALUE;
        private int readyTicks;
        private int boundaries;
        private int tick = Integer.MIN_VALUE;
        private String previousReason;
        private Map<String, Object> row;
    }

    /**
     * Returns the row to fill for this tick, or null when no row should be kept. Several calls
     * within one tick share a single row.
     */
    private static Map<String, Object> trace(class_1309 pDragon, double pTime, String pReason) {
        if (!READY_TRACE) {
            return null;
        }
        final ReadyTrace state = READY_TRACES.computeIfAbsent(pDragon, ignored -> new ReadyTrace());
        // newTick is true only for the first trace call in a tick. boundary is true when the
        // reason differs from the previous call, including the very first call, where
        // previousReason is null.
        final boolean newTick = state.seenTick != pDragon.field_6012;
        final boolean boundary = !pReason.equals(state.previousReason);
        if (newTick) {
            state.seenTick = pDragon.field_6012;
            state.readyTicks++;
        }
        state.previousReason = pReason;
        if (state.tick != pDragon.field_6012) {
            // With && binding tighter than ||, a row is opened under the 128 cap when either a new
            // tick counts as sampled or a reason change is still under 24 rows. A tick is sampled
            // if it is among the first 8 traced ticks or a multiple of 16. Example: traced from
            // tick 100, ticks 100 to 107 each open a row, 108 to 111 open none unless the reason
            // changes, and 112 opens one because 112 mod 16 is 0.
            if (readyTraceReceipts >= 128
                || (!newTick || state.readyTicks > 8 && Math.floorMod(pDragon.field_6012, 16) != 0)
                    && (!boundary || state.boundaries >= 24)) {
                return null;
            }
            // Counted only when a row is actually opened, so reason changes in suppressed ticks do
            // not use up the 24.
            if (boundary) {
                state.boundaries++;
            }
            state.tick = pDragon.field_6012;
            state.row = new LinkedHashMap<>();
            state.row.put("receipt", ++readyTraceReceipts);
            state.row.put("subject", pDragon.method_5667().toString());
            state.row.put("entityTick", pDragon.field_6012);
            state.row.put("firstTime", pTime);
        }
        // Later calls in the same tick overwrite time and reason but leave firstTime at the first
        // call's time.
        state.row.put("time", pTime);
        state.row.put("reason", pReason);
        state.row.put("globalCap", 128);
        state.row.put("globalEnrolled", readyTraceReceipts);
        return state.row;
    }

    /**
     * Flattens a frame into two rows, the point followed by the outward vector, for storage in a
     * trace row. A null frame stays null.
     */
    private static Object traceFrame(NaturalTamingContactPose.Frame pFrame) {
        return pFrame == null
            ? null
            : new double[][] {
                {pFrame.point().x(), pFrame.point().y(), pFrame.point().z()},
                {pFrame.outward().x(), pFrame.outward().y(), pFrame.outward().z()}
            };
    }

    /**
     * time is the render time (tick plus partial) of the last solve. solution seeds the next
     * solve. drawn holds the final blended neck X/Y and head X/Y rotations that reapplyFood writes
     * back. neck and head record which bone objects the state was built for.
     */
    private static final class FoodState {
        private double time;
        private double[] solution;
        private float[] drawn;
        private BoneCache neck;
        private BoneCache head;
    }

    /**
     * angles is the last written array in the order neck X, neck Y, head X, head Y. time and phase
     * stamp that write. ready, readySource and readyUpdated describe a hand-relative target
     * blended over 4 ticks. unsafeSince and unsafeAngles drive the release fade. readyEntryAngles
     * and readyAimAngles are the start and end of a ready approach, participant locks the first
     * player, and the trace fields are filled only while tracing.
     */
    private static final class OfferState {
        private final NaturalTamingOfferPose.Window window = new NaturalTamingOfferPose.Window();
        private UUID participant;
        private BoneCache neck;
        private BoneCache head;
        /**
         * NaN makes every time comparison false until the first pose is stamped, so no replay
         * check can match a fresh state.
         */
        private double time = Double.NaN;
        private double nextReadySolve;
        private double readyUpdated;
        /**
         * NaN means no release is running; Double.isFinite is the test used for that.
         */
        private double unsafeSince = Double.NaN;
        private double[] angles;
        private double[] unsafeAngles;
        private double[] readyEntryAngles;
        private double[] readyAimAngles;
        private NaturalTamingOfferPose.Mode offerMode;
        private NaturalTamingContactPose.Frame ready;
        private NaturalTamingContactPose.Frame readySource;
        private NaturalDragonTamingHost.Phase phase;
        /**
         * Integer.MIN_VALUE never equals a real tick, so support is evaluated on the first call.
         */
        private int supportTick = Integer.MIN_VALUE;
        private boolean supported;
        private NaturalTamingContactPose.Result traceContact;
        private NaturalTamingOfferPose.Offer traceOffer;
        private double traceSolveTime;
        private String traceSolveReason;
        private class_243 traceHand;
        private class_243 traceOutward;
    }

    /**
     * Rewrites angles that apply already computed for exactly this render time, without solving
     * again. Offer angles take priority over food angles. If neither stored state matches, the
     * bones are left as they are.
     */
    static void reapplyFood(class_1309 pDragon, float pPartial, Function<String, BoneCache> pBones) {
        if (authoredStrikeMeal(pDragon)) {
            FOOD.remove(pDragon);
            OFFERS.remove(pDragon);
            return;
        }
        OfferState offer = OFFERS.get(pDragon);
        // Replays offer angles only if the phase matches the stored phase, the render time is
        // within 1e-5 of the stored time, and the lookups return the same bone objects as before.
        // A rebuilt bone therefore never receives stale angles.
        if (pDragon.method_5805() && offer != null && offer.angles != null
            && pDragon instanceof NaturalDragonTamingHost owner
            && owner.getNaturalTamingPhase() == offer.phase
            && Math.abs(offer.time - ((double) pDragon.field_6012 + pPartial)) < 1.0e-5
            && offer.neck == pBones.apply("neck_ai")
            && offer.head == pBones.apply("head_ai")) {
            write(offer.neck, offer.head, offer.angles);
            if (READY_TRACE) {
                ReadyTrace trace = READY_TRACES.get(pDragon);
                // Annotates only a row that already exists for this tick; reapplyFood never opens
                // a row itself.
                if (trace != null && trace.row != null && trace.tick == pDragon.field_6012) {
                    trace.row.put("reapplyTime", offer.time);
                    trace.row.put(
                        "reappliedAngles",
                        new double[] {
                            offer.neck.getRotX(),
                            offer.neck.getRotY(),
                            offer.head.getRotX(),
                            offer.head.getRotY()
                        }
                    );
                }
            }
            return;
        }
        if (!pDragon.method_5805() || !(pDragon instanceof NaturalDragonTamingHost host)
            || (host.getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.INSPECTING
                && host.getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.EATING)) {
            return;
        }
        FoodState state = FOOD.get(pDragon);
        // The 1e-5 tolerance means only a redraw of the same frame is replayed. For example,
        // stored time 100.25 matches 100.25 but not 100.5.
        if (state == null || state.drawn == null
            || Math.abs(state.time - ((double) pDragon.field_6012 + pPartial)) > 1.0e-5) {
            return;
        }
        BoneCache neck = pBones.apply("neck_ai");
        BoneCache head = pBones.apply("head_ai");
        if (neck == null || head == null) {
            return;
        }
        // Only X and Y are stored, so Z keeps whatever rotation the bone already has.
        neck.updateRotation(state.drawn[0], state.drawn[1], neck.getRotZ());
        head.updateRotation(state.drawn[2], state.drawn[3], head.getRotZ());
        neck.resetStateChanges();
        head.resetStateChanges();
    }

    /**
     * True for a DragonEntity while its eating presentation is active or while inspecting, and for
     * a GronckleEntity while inspecting or eating. Both callers drop FOOD and OFFERS in these
     * cases so that nothing stale is replayed afterwards. A DragonEntity that is eating without
     * the presentation flag still goes through the code here.
     */
    private static boolean authoredStrikeMeal(class_1309 dragon) {
        return dragon instanceof DragonEntity strike
                && (strike.isEatingPresentationActive()
                || strike.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING)
            || dragon instanceof GronckleEntity gronckle
                && (gronckle.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING
                || gronckle.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.EATING);
    }

    /**
     * Branch order: authored meals and non-hosts clear state first. Non-food phases then try
     * applyOffering, which returns true once it has written the pose. After that come the WARY
     * glance, and finally the contact or food solve, blended toward the animated baseline. CONTACT
     * reaches the solve further down only when applyOffering declines.
     */
    static void apply(class_1309 pDragon, float pPartial, Function<String, BoneCache> pBones) {
        // Meals with their own authored presentation are not driven here.
        if (authoredStrikeMeal(pDragon)) {
            FOOD.remove(pDragon);
            OFFERS.remove(pDragon);
            return;
        }
        if (!(pDragon instanceof NaturalDragonTamingHost host) || !pDragon.method_5805()) {
            OFFERS.remove(pDragon);
            return;
        }
        final NaturalDragonTamingHost.Phase phase = host.getNaturalTamingPhase();
        // Food memory is kept only across INSPECTING and EATING, so a later meal cannot seed its
        // solve from an old one.
        if (phase != NaturalDragonTamingHost.Phase.INSPECTING
            && phase != NaturalDragonTamingHost.Phase.EATING) {
            FOOD.remove(pDragon);
        }

        if (phase != NaturalDragonTamingHost.Phase.INSPECTING
            && phase != NaturalDragonTamingHost.Phase.EATING) {
            if (applyOffering(pDragon, pPartial, pBones, host)) {
                return;
            }
        } else {
            // Food phases never use offer state, so it is dropped to stop a later offer from
            // replaying it.
            OFFERS.remove(pDragon);
        }

        if (phase == NaturalDragonTamingHost.Phase.WARY
            && host.getTamingEncounterPlayerId() >= 0) {
            final float time = host.getTamingPhaseElapsedTicks() + pPartial;
            // Ramps up over the first 8 ticks and down over the 12 ticks before tick 40. The clamp
            // keeps it at 1 in between and at 0 outside 0 to 40.
            float blend = Math.min(time / 8f, (40f - time) / 12f);
            blend = Math.clamp(blend, 0f, 1f);
            // Smoothstep, equal to 3b²−2b³. Example: at time 4, min(0.5, 3) gives 0.5, and 0.25 ×
            // 2 = 0.5. At time 20, min(2.5, 1.67) clamps to 1, the full offset.
            blend *= blend * (3f - 2f * blend);
            final BoneCache head = pBones.apply("head_ai");
            final BoneCache neck = pBones.apply("neck_ai");
            // About 12 degrees for the head and 8 degrees for the neck.
            if (head != null) {
                // Added on top of the animated rotation rather than replacing it, so the glance
                // rides on whatever the animation does.
                head.setRotY(head.getRotY() + 0.20943952F * blend);
            }
            if (neck != null) {
                neck.setRotY(neck.getRotY() + 0.13962634F * blend);
            }
            return;
        }

        final boolean contact = phase == NaturalDragonTamingHost.Phase.CONTACT;
        final boolean food = phase == NaturalDragonTamingHost.Phase.INSPECTING
            || phase == NaturalDragonTamingHost.Phase.EATING;
        if (!contact && !food) {
            return;
        }

        final class_243 target = contact
            ? host.getTamingContactAnchor(pPartial)
            : host.getTamingOfferingAnchor(pPartial);
        // A target whose method_1027 value is not finite, or whose squared distance from the
        // dragon exceeds 144 (12 units), is ignored, and food memory is cleared so the next solve
        // starts unseeded.
        if (target == null || !Double.isFinite(target.method_1027())
            || target.method_1025(pDragon.method_19538()) > 144.0D) {
            if (food) {
                FOOD.remove(pDragon);
            }
            return;
        }

        // Contact aims the snout locator and also needs its normal locator. Food aims the mouth
        // locator and needs no normal.
        final BoneCache mouth = pBones.apply(contact ? "locator_contact_snout" : "locator_mouth");
        final BoneCache normal = contact ? pBones.apply("locator_contact_snout_normal") : null;
        final BoneCache neck = pBones.apply("neck_ai");
        final BoneCache head = pBones.apply("head_ai");
        if (mouth == null || neck == null || head == null) {
            return;
        }
        // push puts each parent in front, so after List.copyOf the chain runs root first, in the
        // order mouth() replays the transforms. A hierarchy of more than 32 bones abandons the
        // pose.
        final ArrayDeque<BoneCache> ancestors = new ArrayDeque<>();
        for (BoneCache bone = mouth; bone != null; bone = bone.getParent()) {
            if (ancestors.size() >= 32) {
                return;
            }
            ancestors.push(bone);
        }
        final List<BoneCache> chain = List.copyOf(ancestors);

        // method_55693 is multiplied by the life stage's render width scale for the two dragon
        // types, and by 1 for any other host.
        final float baseScale = pDragon.method_55693() * (pDragon instanceof DragonEntity dragon
            ? dragon.getDragonLifeStage().renderWidthScale()
            : pDragon instanceof GronckleEntity gronckle
            ? gronckle.getDragonLifeStage().renderWidthScale()
            : 1.0F);
        // Body yaw is interpolated by the partial tick, and the model is turned by 180 minus that
        // yaw about field_40716, so this stack maps model space to world-aligned offsets.
        final float yaw = class_3532.method_17821(pPartial, pDragon.field_6220, pDragon.field_6283);
        final class_4587 body = new class_4587();
        body.method_22905(baseScale, baseScale, baseScale);
        body.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
        // Offset from the partial-tick-interpolated entity position to the target.
        final class_243 delta = target.method_1020(new class_243(
            class_3532.method_16436(pPartial, pDragon.field_6014, pDragon.method_23317()),
            class_3532.method_16436(pPartial, pDragon.field_6036, pDragon.method_23318()),
            class_3532.method_16436(pPartial, pDragon.field_5969, pDragon.method_23321())
        ));
        // The inverse of the body transform brings that offset into model space, the same space
        // mouth() returns, so the food solver compares like with like.
        final Vector3f goal = new Matrix4f(body.method_23760().method_23761()).invert()
            .transformPosition(new Vector3f((float) delta.field_1352, (float) delta.field_1351, (float) delta.field_1350));

        // Must be read before any solve, because every forward evaluation overwrites the bone
        // rotations. These are the animated rotations that the final blend falls back to.
        final float[] baseline = {neck.getRotX(), neck.getRotY(), head.getRotX(), head.getRotY()};
        if (contact) {
            if (normal == null || !(pDragon.method_37908().method_8469(host.getTamingEncounterPlayerId())
                instanceof class_1657 player)) {
                return;
            }
            final List<BoneCache> normalChain = chain(normal);
            final class_243 origin = pDragon.method_30950(pPartial);
            final class_243 outward = NaturalTamingContact.outwardTowardPlayer(player, pPartial);
            // Works in world space: the lambda poses the bones, takes the snout and normal
            // locators through the body transform, and adds the interpolated origin from
            // method_30950. The returned result is not kept, so the blend below reads whatever
            // rotations the lambda's last call wrote onto the bones.
            NaturalTamingContactPose.solve(
                new FlightVector(target.field_1352, target.field_1351, target.field_1350),
                new FlightVector(outward.field_1352, outward.field_1351, outward.field_1350),
                angles -> {
                    neck.updateRotation((float) angles[0], (float) angles[1], neck.getRotZ());
                    head.updateRotation((float) angles[2], (float) angles[3], head.getRotZ());
                    final Vector3f point = body.method_23760().method_23761().transformPosition(mouth(chain, mouth));
                    final Vector3f direction = body.method_23760().method_23761()
                        .transformPosition(mouth(normalChain, normal))
                        .sub(point);
                    return new NaturalTamingContactPose.Frame(
                        new FlightVector(point.x + origin.field_1352, point.y + origin.field_1351,
                            point.z + origin.field_1350),
                        new FlightVector(direction.x, direction.y, direction.z)
                    );
                }
            );
        } else {
            final FoodState previous = FOOD.get(pDragon);
            final double time = (double) pDragon.field_6012 + pPartial;
            // The previous solution is reused as a seed only for the same bone objects and a
            // forward gap of at most 2 ticks. Example: stored 100.5 and now 101.3 reuse it, while
            // now 103.0 (gap 2.5) starts fresh.
            final boolean continuous = previous != null
                && previous.neck == neck
                && previous.head == head
                && time >= previous.time
                && time - previous.time <= 2.0D;
            final DragonLimbIk.Result solved = DragonLimbIk.solveFood(
                continuous ? previous.solution : null,
                new double[] {
                    Math.toRadians(55.0D), Math.toRadians(38.0D),
                    Math.toRadians(40.0D), Math.toRadians(45.0D)
                },
                new FlightVector(goal.x, goal.y, goal.z),
                angles -> {
                    // No body transform or origin is added here, because the goal was already
                    // moved into model space.
                    neck.updateRotation((float) angles[0], (float) angles[1], neck.getRotZ());
                    head.updateRotation((float) angles[2], (float) angles[3], head.getRotZ());
                    final Vector3f position = mouth(chain, mouth);
                    return new FlightVector(position.x, position.y, position.z);
                }
            );
            // The existing object is reused so that drawn survives between frames. Solution, time
            // and bones are refreshed each call.
            final FoodState state = previous == null ? new FoodState() : previous;
            state.solution = solved.angles();
            state.time = time;
            state.neck = neck;
            state.head = head;
            FOOD.put(pDragon, state);
        }
        // Contact takes the host's contact blend. Food takes NaturalTamingFoodPose.blend from the
        // EATING flag, the elapsed phase ticks, and 48 for a GronckleEntity or 88 otherwise.
        final float blend = contact
            ? host.getTamingContactBlend(pPartial)
            : NaturalTamingFoodPose.blend(
                phase == NaturalDragonTamingHost.Phase.EATING,
                host.getTamingPhaseElapsedTicks() + pPartial,
                pDragon instanceof GronckleEntity ? 48 : 88
            );
        // Mixes each solved rotation with its baseline by blend, so a blend of 0 leaves the
        // animation untouched.
        neck.updateRotation(
            class_3532.method_16439(blend, baseline[0], neck.getRotX()),
            class_3532.method_16439(blend, baseline[1], neck.getRotY()),
            neck.getRotZ()
        );
        head.updateRotation(
            class_3532.method_16439(blend, baseline[2], head.getRotX()),
            class_3532.method_16439(blend, baseline[3], head.getRotY()),
            head.getRotZ()
        );
        neck.resetStateChanges();
        head.resetStateChanges();
        // The food branch above always stored a FoodState for this dragon, so this lookup is
        // non-null. Recording the final drawn rotations lets reapplyFood replay the exact result.
        if (food) {
            final FoodState state = FOOD.get(pDragon);
            if (state.drawn == null) {
                state.drawn = new float[4];
            }
            state.drawn[0] = neck.getRotX();
            state.drawn[1] = neck.getRotY();
            state.drawn[2] = head.getRotX();
            state.drawn[3] = head.getRotY();
        }
    }

    /**
     * During READY, INVITING and CONTACT, poses the neck and head so the snout
     * offers itself to the encounter player's hand, releasing smoothly when the
     * dragon loses support or gains a target.
     */
    private static boolean applyOffering(
        class_1309 pDragon,
        float pPartial,
        Function<String, BoneCache> pBones,
        NaturalDragonTamingHost pHost
    ) {
        // Returns true only when it has written the neck and head itself. On false, apply falls
        // through to its other branches.
        final NaturalDragonTamingHost.Phase phase = pHost.getNaturalTamingPhase();
        OfferState state = OFFERS.get(pDragon);
        final boolean activeHand = phase == NaturalDragonTamingHost.Phase.READY
            || phase == NaturalDragonTamingHost.Phase.INVITING
            || phase == NaturalDragonTamingHost.Phase.CONTACT;
        // An existing state is still handled in other phases so that a running pose can fade out
        // instead of snapping.
        if (state == null && !activeHand) {
            return false;
        }
        final BoneCache neck = pBones.apply("neck_ai");
        final BoneCache head = pBones.apply("head_ai");
        final BoneCache skin = pBones.apply("locator_contact_snout");
        final BoneCache normal = pBones.apply("locator_contact_snout_normal");
        // All four bones are needed; missing any one drops the state and hands control back to
        // apply.
        if (neck == null || head == null || skin == null || normal == null) {
            OFFERS.remove(pDragon);
            return false;
        }
        final double time = (double) pDragon.field_6012 + pPartial;
        String resetReason = null;
        // A render time up to 1 tick before the stored time, in the same phase and with the same
        // bones, replays the stored angles. Example: stored 100.8 and now 100.3 replays. An equal
        // time is handled by the later same-time check.
        if (state != null && state.neck == neck && state.head == head && state.phase == phase
            && state.angles != null && time < state.time && time >= state.time - 1.0D) {
            write(neck, head, state.angles);
            return true;
        }
        // Resets on rebuilt bones, on time moving backwards (beyond the replay window above or in
        // another phase), or on a gap over 20 ticks. The reason string is used only in the trace
        // row.
        if (state != null
            && (state.neck != neck || state.head != head || time < state.time || time - state.time > 20.0D)) {
            resetReason = state.neck != neck || state.head != head
                ? "BONE_GENERATION"
                : time < state.time ? "BACKWARD_TIME" : "RENDER_GAP";
            OFFERS.remove(pDragon);
            state = null;
            if (!activeHand) {
                return false;
            }
        }
        if (state == null) {
            state = new OfferState();
            state.neck = neck;
            state.head = head;
            OFFERS.put(pDragon, state);
        }
        // Support is evaluated at most once per entity tick and cached in supported for the other
        // frames of that tick.
        if (state.supportTick != pDragon.field_6012) {
            state.supportTick = pDragon.field_6012;
            final boolean flying = pDragon instanceof DragonEntity dragon
                    ? dragon.method_6581()
                    : pDragon instanceof GronckleEntity gronckle && gronckle.method_6581();
            // Requires not flying for either dragon type, the four method checks to be false,
            // vertical speed under 0.08, method_22340 to hold at the block position, and
            // offeringSupport to pass.
            state.supported = !flying
                && !pDragon.method_5816()
                && !pDragon.method_5771()
                && !pDragon.method_5782()
                && Math.abs(pDragon.method_18798().field_1351) < 0.08D
                && pDragon.method_37908().method_22340(pDragon.method_24515())
                && offeringSupport(pDragon);
        }
        // Support loss or a current target starts a release. unsafeSince is never cleared on this
        // state, so once a release starts it runs to completion or until the state is dropped.
        if (!state.supported
            || (pDragon instanceof class_1308 mob && mob.method_5968() != null)
            || Double.isFinite(state.unsafeSince)) {
            // With no pose ever written there is nothing to fade, so the state is dropped at once.
            if (state.angles == null) {
                final Map<String, Object> receipt = trace(pDragon, time, "UNSUPPORTED_OR_COMBAT_NO_POSE");
                if (receipt != null) {
                    receipt.put("supported", state.supported);
                    receipt.put("phase", phase.name());
                }
                OFFERS.remove(pDragon);
                return false;
            }
            // Capture the currently applied IK frame and release smoothly.
            if (!Double.isFinite(state.unsafeSince)) {
                state.unsafeSince = time;
                state.unsafeAngles = state.angles.clone();
            }
            // The input reaches 1 eight ticks after the release began. The state is removed when
            // smooth reports 1 or more.
            final double fade = NaturalTamingOfferPose.smooth((time - state.unsafeSince) / 8.0D);
            final Map<String, Object> unsafeReceipt = trace(pDragon, time, "UNSAFE_RELEASE");
            if (unsafeReceipt != null) {
                unsafeReceipt.put("supported", state.supported);
                unsafeReceipt.put("unsafeAge", time - state.unsafeSince);
            }
            if (fade >= 1.0D) {
                OFFERS.remove(pDragon);
                return false;
            }
            // Neutral is the animated pose of this frame, so the fade ends exactly on the
            // animation.
            final double[] neutral = {neck.getRotX(), neck.getRotY(), head.getRotX(), head.getRotY()};
            for (int index = 0; index < 4; index++) {
                state.angles[index] = state.unsafeAngles[index]
                    + (neutral[index] - state.unsafeAngles[index]) * fade;
            }
            state.time = time;
            state.phase = phase;
            write(neck, head, state.angles);
            return true;
        }

        class_1657 player = pDragon.method_37908().method_8469(pHost.getTamingEncounterPlayerId()) instanceof class_1657 candidate
                && candidate.method_5805() ? candidate : null;
        // The first admitted player is stored in participant further down. A different player
        // afterwards leaves this false, which blocks ready and contact and leaves hand and outward
        // null.
        final boolean sameParticipant = player != null
            && (state.participant == null || state.participant.equals(player.method_5667()));
        boolean contact = phase == NaturalDragonTamingHost.Phase.CONTACT && sameParticipant;
        // Because && binds tighter than ||, INVITING qualifies for any host, while READY qualifies
        // only for hosts that are neither a GronckleEntity nor a DragonEntity. The player must
        // also be within 8 units (64 squared) and in front: the dot of the body-yaw facing with
        // the unit direction to the player must exceed 0.15, that is, within about 81 degrees.
        boolean ready =
            (phase == NaturalDragonTamingHost.Phase.INVITING
                || phase == NaturalDragonTamingHost.Phase.READY
                && !(pDragon instanceof GronckleEntity)
                && !(pDragon instanceof DragonEntity))
            && sameParticipant
            && !player.method_7325()
            && !player.method_5624()
            && player.method_6047().method_7960()
            && player.method_5858(pDragon) <= 64.0D
            && class_243.method_1030(0.0F, pDragon.field_6283)
                .method_1026(player.method_19538().method_1020(pDragon.method_19538()).method_1029()) > 0.15D;
        final class_243 hand = sameParticipant ? NaturalTamingContact.handAnchor(player, pPartial) : null;
        final class_243 outward = sameParticipant ? NaturalTamingContact.outwardTowardPlayer(player, pPartial) : null;
        // INVITING additionally needs NaturalTamingContact.canBeginContact to agree.
        if (ready && phase == NaturalDragonTamingHost.Phase.INVITING && pDragon instanceof class_1308 mob) {
            ready = NaturalTamingContact.canBeginContact(mob, player);
        }
        // The neutral snout must be within 0.85 of the hand (0.7225 squared), and squared velocity
        // must be under 1e-4, below 0.01 per tick.
        if (ready && pDragon instanceof class_1308 mob) {
            ready = DragonSnoutLocator.neutralPosition(mob).method_1025(hand) <= 0.85D * 0.85D
                && pDragon.method_18798().method_37268() < 1.0e-4D;
        }
        final class_243 contactTarget = contact ? pHost.getTamingContactAnchor(pPartial) : null;
        // A contact anchor more than 12 units away cancels contact just as a missing one does.
        contact &= contactTarget != null
            && contactTarget.method_1025(pDragon.method_19538()) <= 12.0D * 12.0D;
        // With no admitted input and no pose to release from, the state is dropped and apply takes
        // over.
        if (!ready && !contact && state.angles == null) {
            final Map<String, Object> receipt = trace(pDragon, time, "INPUT_ADMISSION_NO_POSE");
            if (receipt != null) {
                receipt.put("phase", phase.name());
                receipt.put("sameParticipant", sameParticipant);
                receipt.put("supported", state.supported);
            }
            OFFERS.remove(pDragon);
            return false;
        }

        // A redraw at the same time reuses the stored angles. This also stops the trace and the
        // solve throttle from running twice in one frame.
        if (state.angles != null && state.phase == phase
            && Math.abs(state.time - time) < 1.0e-5 && sameParticipant) {
            write(neck, head, state.angles);
            return true;
        }
        if (state.participant == null && sameParticipant) {
            state.participant = player.method_5667();
        }

        final List<BoneCache> skinChain = chain(skin);
        final List<BoneCache> normalChain = chain(normal);
        final float scale = pDragon.method_55693() * (pDragon instanceof DragonEntity dragon
            ? dragon.getDragonLifeStage().renderWidthScale()
            : pDragon instanceof GronckleEntity gronckle ? gronckle.getDragonLifeStage().renderWidthScale() : 1.0F);
        final class_4587 body = new class_4587();
        body.method_22905(scale, scale, scale);
        body.method_22907(class_7833.field_40716.rotationDegrees(
            180.0F - class_3532.method_17821(pPartial, pDragon.field_6220, pDragon.field_6283)
        ));
        final class_243 origin = pDragon.method_30950(pPartial);
        // Poses the bones with a candidate angle array and returns the snout point in world space
        // together with its normalised normal. Each call leaves the bones in that candidate pose,
        // which is why the pose is always settled by write at the end or by restoring the
        // baseline.
        final Function<double[], NaturalTamingContactPose.Frame> forward =
            angles -> {
                neck.updateRotation((float) angles[0], (float) angles[1], neck.getRotZ());
                head.updateRotation((float) angles[2], (float) angles[3], head.getRotZ());
                final Vector3f point = body.method_23760().method_23761().transformPosition(mouth(skinChain, skin));
                final Vector3f direction = body.method_23760().method_23761()
                    .transformPosition(mouth(normalChain, normal))
                    .sub(point);
                return new NaturalTamingContactPose.Frame(
                    new FlightVector(point.x + origin.field_1352, point.y + origin.field_1351,
                        point.z + origin.field_1350),
                    new FlightVector(direction.x, direction.y, direction.z).normalizedOrZero()
                );
            };
        // Read before the first call to forward, which overwrites the bones. baseFrame is where
        // the animation alone would put the snout.
        final double[] baseline = {neck.getRotX(), neck.getRotY(), head.getRotX(), head.getRotY()};
        final NaturalTamingContactPose.Frame baseFrame = forward.apply(baseline);

        final boolean inputReady = ready;
        NaturalTamingContactPose.Result attemptedContact = null;
        NaturalTamingOfferPose.Offer attemptedOffer = null;
        String solveReason = time < state.nextReadySolve ? "CACHED" : "NOT_READY";
        // Solves at most once every 4 ticks. Example: a solve at 100.2 blocks the next until
        // 104.2, and in between the cached target is blended and re-placed at the current hand.
        if (ready && time >= state.nextReadySolve) {
            state.nextReadySolve = time + 4.0D;
            // The frame currently shown partway through the previous blend, used as the source of
            // the next blend.
            final NaturalTamingContactPose.Frame previousReady = state.ready == null
                ? null
                : NaturalTamingOfferPose.blend(
                    state.readySource,
                    state.ready,
                    NaturalTamingOfferPose.smooth((time - state.readyUpdated) / 4.0D)
                );
            // When method_6057 fails for the player, no offer is attempted and the reason
            // EXISTING_LOS_REJECTED is recorded.
            if (pDragon.method_6057(player)) {
                final NaturalTamingOfferPose.Offer offered =
                    NaturalTamingOfferPose.directOffering(baseline, vector(hand), vector(outward), forward);
                attemptedOffer = offered;
                // The aim angles are seeded only once per approach; after that, trackOffering
                // updates them each frame.
                if (offered != null && state.readyAimAngles == null) {
                    state.readyAimAngles = offered.angles().clone();
                }
                solveReason = offered == null ? "OFFER_SURFACE_REJECTED" : "OFFER_ACCEPTED";
                // Stored relative to the hand, so the target follows the hand between solves;
                // atHand turns it back into world space.
                state.ready = offered == null
                    ? null
                    : NaturalTamingOfferPose.relativeToHand(offered.frame(), vector(hand), vector(outward));
            } else {
                state.ready = null;
                solveReason = "EXISTING_LOS_REJECTED";
            }
            // Blend from the pose shown so far so a new solve does not jump.
            state.readySource = previousReady == null ? state.ready : previousReady;
            state.readyUpdated = time;
            if (READY_TRACE) {
                state.traceContact = attemptedContact;
                state.traceOffer = attemptedOffer;
                state.traceSolveTime = time;
                state.traceSolveReason = solveReason;
                state.traceHand = hand;
                state.traceOutward = outward;
            }
        }
        // Computed only for the trace row; none of this affects the pose.
        final NaturalTamingContactPose.Frame readyWorld = READY_TRACE && hand != null
            ? NaturalTamingOfferPose.atHand(state.ready, vector(hand), vector(outward))
            : null;
        final NaturalTamingContactPose.Frame readySourceWorld = READY_TRACE && hand != null
            ? NaturalTamingOfferPose.atHand(state.readySource, vector(hand), vector(outward))
            : null;
        // Blends from readySource to ready over 4 ticks since the last solve and places the result
        // at the current hand. It is null when there is no offer, which turns ready off on the
        // next line.
        final NaturalTamingContactPose.Frame readyDesired = ready && state.ready != null
            ? NaturalTamingOfferPose.atHand(
                NaturalTamingOfferPose.blend(
                    state.readySource, state.ready,
                    NaturalTamingOfferPose.smooth((time - state.readyUpdated) / 4.0D)
                ),
                vector(hand),
                vector(outward)
            )
            : null;
        ready = ready && readyDesired != null;
        // Contact takes priority over ready, and anything else is a release.
        final NaturalTamingOfferPose.Mode mode = contact
            ? NaturalTamingOfferPose.Mode.CONTACT
            : ready ? NaturalTamingOfferPose.Mode.READY : NaturalTamingOfferPose.Mode.RELEASE;
        // A new approach begins when the mode switches to READY or the window has lost continuity
        // at this time.
        final boolean enteringReady = mode == NaturalTamingOfferPose.Mode.READY
            && (state.offerMode != mode || !state.window.continuous(time));
        // Read before window.advance below, so it is the frame drawn on the previous call; without
        // a continuous window it falls back to the animated frame.
        final NaturalTamingContactPose.Frame previousDrawn = state.window.continuous(time)
                && state.window.drawnFrame() != null
            ? state.window.drawnFrame()
            : baseFrame;
        state.offerMode = mode;
        state.window.advance(time, mode, baseFrame);
        // The reason looks like READY/OFFER, READY/NO_OFFER or RELEASE/INPUT_ADMISSION, so changes
        // between these open trace rows.
        final Map<String, Object> receipt = READY_TRACE
            ? trace(pDragon, time, mode.name() + "/" + (inputReady ? state.ready == null ? "NO_OFFER" : "OFFER" : "INPUT_ADMISSION"))
            : null;
        if (receipt != null) {
            receipt.put("phase", phase.name());
            receipt.put("reset", resetReason);
            receipt.put("supported", state.supported);
            receipt.put("sameParticipant", sameParticipant);
            receipt.put("inputReady", inputReady);
            receipt.put("mode", mode.name());
            receipt.put("modeAge", state.window.elapsed());
            receipt.put("solveReason", solveReason);
            receipt.put("baselineAngles", baseline.clone());
            receipt.put("baselineFrame", traceFrame(baseFrame));
            receipt.put("readyFrame", traceFrame(readyWorld));
            receipt.put("readySource", traceFrame(readySourceWorld));
            receipt.put("readyFrameBasis", "CURRENT_HAND");
            receipt.put("readyAge", time - state.readyUpdated);
            receipt.put("nextSolveTime", state.nextReadySolve);
            receipt.put("hand", hand == null ? null : new double[] {hand.field_1352, hand.field_1351, hand.field_1350});
            receipt.put("outward", outward == null ? null
                : new double[] {outward.field_1352, outward.field_1351, outward.field_1350});
            receipt.put("lastReadySolveReason", state.traceSolveReason);
            receipt.put("solveTime", state.traceSolveTime);
            if (state.traceHand != null) {
                receipt.put("solveHand", new double[] {state.traceHand.field_1352, state.traceHand.field_1351,
                    state.traceHand.field_1350});
                receipt.put("solveOutward", new double[] {state.traceOutward.field_1352,
                    state.traceOutward.field_1351, state.traceOutward.field_1350});
            }
            if (state.traceContact != null) {
                receipt.put("contactAngles", state.traceContact.angles().clone());
                receipt.put("contactError", state.traceContact.error());
                receipt.put("contactDot", state.traceContact.outwardDot());
                receipt.put("offerAngles", state.traceOffer == null ? null : state.traceOffer.angles().clone());
                receipt.put("offerGapError", state.traceOffer == null ? null : state.traceOffer.gapError());
            }
        }
        NaturalTamingContactPose.Frame desired = ready ? readyDesired : baseFrame;
        double[] contactAngles = null;
        // The contact solve is seeded from the last written angles. After 48 phase ticks, the
        // target is mixed between an offering gap frame and the solved frame by the host's contact
        // blend.
        if (contact) {
            final NaturalTamingContactPose.Result solved =
                NaturalTamingContactPose.solveContinuous(vector(contactTarget), vector(outward), forward, state.angles);
            contactAngles = solved.angles();
            desired = forward.apply(contactAngles);
            if (pHost.getTamingPhaseElapsedTicks() + pPartial > 48.0F) {
                final NaturalTamingContactPose.Frame gap =
                    NaturalTamingOfferPose.offering(vector(contactTarget), vector(outward));
                desired = NaturalTamingOfferPose.blend(gap, desired, pHost.getTamingContactBlend(pPartial));
            }
        }

        // A finished release restores the baseline rotations, because forward calls have already
        // moved the bones, and then drops the state.
        if (state.window.released()) {
            if (receipt != null) {
                receipt.put("windowReleased", true);
            }
            forward.apply(baseline);
            OFFERS.remove(pDragon);
            return false;
        }
        final NaturalTamingContactPose.Frame appliedFrame;
        if (ready) {
            boolean legal;
            // Entry is legal only if the fitted pose lands within 0.06 of the previously drawn
            // snout point.
            if (enteringReady) {
                // Entry starts from the previously drawn frame so the pose stays continuous.
                state.readyEntryAngles = NaturalTamingOfferPose.fit(
                    previousDrawn,
                    state.angles == null ? baseline : state.angles,
                    forward
                );
                state.angles = state.readyEntryAngles.clone();
                appliedFrame = forward.apply(state.angles);
                legal = appliedFrame.point().subtract(previousDrawn.point()).length() <= 0.06D;
            } else {
                // Updates the aim from the current hand. validOfferEnd judges the end pose, and
                // only a legal end advances the joint interpolation from entry to aim by the
                // window's elapsed ticks.
                state.readyAimAngles = NaturalTamingOfferPose.trackOffering(
                    vector(hand),
                    vector(outward),
                    state.readyAimAngles,
                    forward
                );
                final NaturalTamingContactPose.Frame endFrame = forward.apply(state.readyAimAngles);
                legal = NaturalTamingOfferPose.validOfferEnd(
                    endFrame,
                    baseFrame,
                    vector(hand),
                    vector(outward)
                );
                if (legal) {
                    state.angles = NaturalTamingOfferPose.jointEntry(
                        state.readyEntryAngles,
                        state.readyAimAngles,
                        state.window.elapsed()
                    );
                }
                appliedFrame = forward.apply(state.angles);
                final FlightVector offset = appliedFrame.point().subtract(vector(hand));
                // The applied snout must also stay at least 0.28 from the hand, on the same side
                // of it as the animated snout (positive dot product), and after 12 window ticks
                // must itself be a valid offer end.
                legal &= offset.length() >= 0.28D
                    && offset.dot(baseFrame.point().subtract(vector(hand))) > 0.0D
                    && (state.window.elapsed() < 12.0D
                        || NaturalTamingOfferPose.validOfferEnd(appliedFrame, baseFrame, vector(hand), vector(outward)));
                if (receipt != null) {
                    receipt.put("readyEndFrame", traceFrame(endFrame));
                    receipt.put("readyEndAngles", state.readyAimAngles.clone());
                }
            }
            // A rejected approach switches to RELEASE from the frame actually applied.
            // state.angles keeps that pose, so the following frames fade from it rather than
            // jumping.
            if (!legal) {
                state.ready = null;
                state.readyAimAngles = null;
                state.offerMode = NaturalTamingOfferPose.Mode.RELEASE;
                state.window.record(appliedFrame);
                state.window.advance(time, NaturalTamingOfferPose.Mode.RELEASE, appliedFrame);
                if (receipt != null) {
                    receipt.put("transportFitRejected", true);
                    receipt.put("modeAfterFit", "RELEASE");
                }
            }
            if (receipt != null) {
                receipt.put("transitionFrame", traceFrame(appliedFrame));
            }
        } else {
            if (contact && pHost.getTamingPhaseElapsedTicks() + pPartial >= 12.0F
                && pHost.getTamingContactBlend(pPartial) == 1.0F) {
                // Fully blended contact uses the current anchor solution directly.
                state.angles = contactAngles;
            } else {
                // During the first 12 contact ticks, contactEntry eases in by the contact blend;
                // otherwise the window's target drives the transition.
                final NaturalTamingContactPose.Frame transition = contact
                    && pHost.getTamingPhaseElapsedTicks() + pPartial < 12.0F
                        ? state.window.contactEntry(desired, pHost.getTamingContactBlend(pPartial))
                        : state.window.target(desired);
                if (receipt != null) {
                    receipt.put("transitionFrame", traceFrame(transition));
                }
                state.angles = NaturalTamingOfferPose.fit(
                    transition,
                    state.angles == null ? baseline : state.angles,
                    forward
                );
            }
            appliedFrame = forward.apply(state.angles);
        }
        // Recording the applied frame gives the next call its continuity point.
        state.window.record(appliedFrame);
        if (receipt != null) {
            receipt.put("desiredFrame", traceFrame(desired));
            receipt.put("appliedFrame", traceFrame(appliedFrame));
            receipt.put("appliedAngles", state.angles.clone());
        }
        // These stamps are what the replay checks in this method and in reapplyFood compare
        // against.
        state.time = time;
        state.phase = phase;
        write(neck, head, state.angles);
        return true;
    }

    /**
     * Copies the three components into a FlightVector. A null argument is not handled, so callers
     * pass hand and outward only when a participant is present.
     */
    private static FlightVector vector(class_243 pVector) {
        return new FlightVector(pVector.field_1352, pVector.field_1351, pVector.field_1350);
    }

    /** A usable standing surface must support the body, not merely exist under the head. */
    private static boolean offeringSupport(class_1309 pDragon) {
        // The block region from 1.1 below the box bottom to its top must pass method_22343, and
        // method_52569 must hold for the box; otherwise there is no support.
        final class_238 box = pDragon.method_5829();
        if (!pDragon.method_37908().method_22343(
                class_2338.method_49637(box.field_1323, box.field_1322 - 1.1D, box.field_1321),
                class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324))
            || !pDragon.method_37908().method_52569(pDragon, box)) {
            return false;
        }
        // DragonEntity uses its own ground-support result instead of the probes below.
        if (pDragon instanceof DragonEntity dragon) {
            return dragon.physicalGroundSupport().stable();
        }
        final class_3726 context = class_3726.method_16195(pDragon);
        int count = 0;
        // Probe the centre and four offset points; the centre must be supported and at least three in total.
        for (int i = 0; i < 5; i++) {
            final double x = pDragon.method_23317() + (i == 0 ? 0.0D
                : (i <= 2 ? -1 : 1) * box.method_17939() * 0.35D);
            final double z = pDragon.method_23321() + (i == 0 ? 0.0D
                : (i % 2 == 0 ? -1 : 1) * box.method_17941() * 0.35D);
            final class_2338 column = class_2338.method_49637(x, box.field_1322 - 0.01D, z);
            boolean supported = false;
            // Checks the block containing the point just under the feet and the one below it.
            // Blocks in field_15503, or whose fluid state fails method_15769, are skipped.
            search: for (int below = 0; below <= 1 && !supported; below++) {
                final class_2338 pos = column.method_10087(below);
                final class_2680 state = pDragon.method_37908().method_8320(pos);
                if (state.method_26164(class_3481.field_15503)
                    || !state.method_26227().method_15769()) continue;
                for (final class_238 local : state.method_26194(pDragon.method_37908(), pos, context).method_1090()) {
                    final double top = pos.method_10264() + local.field_1325;
                    // A collision box supports the probe when it covers the probe horizontally and
                    // its top lies between 0.05 below and 0.005 above the body's bottom. Example:
                    // bottom 64.0 accepts tops from 63.95 to 64.005, so a half-height top at 63.5
                    // does not count.
                    if (x >= pos.method_10263() + local.field_1323 && x <= pos.method_10263() + local.field_1320
                        && z >= pos.method_10260() + local.field_1321 && z <= pos.method_10260() + local.field_1324
                        && top <= box.field_1322 + 0.005D && top >= box.field_1322 - 0.05D) {
                        supported = true;
                        break search;
                    }
                }
            }
            if (i == 0 && !supported) {
                return false;
            }
            if (supported) {
                count++;
            }
        }
        return count >= 3;
    }

    /**
     * Writes neck X/Y and head X/Y from the array and keeps each bone's current Z, then calls
     * resetStateChanges on both bones, as the food paths do after their own updates.
     */
    private static void write(BoneCache pNeck, BoneCache pHead, double[] pAngles) {
        pNeck.updateRotation((float) pAngles[0], (float) pAngles[1], pNeck.getRotZ());
        pHead.updateRotation((float) pAngles[2], (float) pAngles[3], pHead.getRotZ());
        pNeck.resetStateChanges();
        pHead.resetStateChanges();
    }

    /**
     * Root-first list of the bone and its parents. Unlike the walk in apply, a hierarchy deeper
     * than 32 bones is silently truncated here rather than aborted.
     */
    private static List<BoneCache> chain(BoneCache pBone) {
        final ArrayDeque<BoneCache> chain = new ArrayDeque<>();
        for (BoneCache bone = pBone; bone != null && chain.size() < 32; bone = bone.getParent()) {
            chain.push(bone);
        }
        return List.copyOf(chain);
    }

    /**
     * Replays each bone's transform from the root, then moves to the locator's pivot. The origin
     * transformed by that stack is the locator's position in model space, offset by the 0.01 y
     * translation applied first.
     */
    private static Vector3f mouth(List<BoneCache> pChain, BoneCache pMouth) {
        final class_4587 stack = new class_4587();
        stack.method_22904(0.0D, 0.01D, 0.0D);
        for (BoneCache bone : pChain) {
            RenderUtils.prepMatrixForBone(stack, bone);
        }
        RenderUtils.translateToPivotPoint(stack, pMouth);
        return stack.method_23760().method_23761().transformPosition(new Vector3f());
    }
}
