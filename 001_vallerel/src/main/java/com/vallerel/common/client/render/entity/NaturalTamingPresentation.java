/*
 * Works out, for each player on the client, which nearby taming host that player is engaged with,
 * then uses it to pose the player's offering arm in the world model and to draw that arm in first
 * person. contact() is the shared gate: poseArm and renderFirstPersonArm both call it first and do
 * nothing when it returns null. It scans for a host at most once per world tick per player and
 * caches the result in ENCOUNTERS. For ten ticks after a scan stops finding a host, it keeps
 * returning the last one found. All three maps are keyed weakly by player, and first-person
 * rendering fills PALMS only when the audit property is set.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;
import com.vallerel.common.entity.dragon.NaturalTamingContact;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

public final class NaturalTamingPresentation {
    /**
     * Last scan result per player: the tick of the scan, the tick a host was last found, and a
     * weak reference to that host.
     */
    private static final Map<net.minecraft.class_1657, Encounter> ENCOUNTERS = new WeakHashMap<>();
    private static final Map<net.minecraft.class_1657, NaturalTamingHandBlend> HAND_BLENDS = new WeakHashMap<>();
    /**
     * Read once at class load; when false, PALMS is never written and renderedPalm returns null.
     */
    private static final boolean AUDIT = Boolean.getBoolean("bda.clientAudit");
    private static final Map<net.minecraft.class_1657, RenderedPalm> PALMS = new WeakHashMap<>();

    private NaturalTamingPresentation() {}

    public static NaturalDragonTamingHost contact(net.minecraft.class_1657 player) {
        // On this early-out the player's hand blend is dropped, so the next contact starts
        // smoothing from a new NaturalTamingHandBlend instead of resuming an old value.
        if (player == null || !player.method_5805() || player.method_5765() || player.method_18276()
                || !player.method_6047().method_7960()) {
            HAND_BLENDS.remove(player);
            return null;
        }
        long tick = player.method_37908().method_8510();
        Encounter e = ENCOUNTERS.get(player);
        // Frames within the same world tick reuse the cached encounter; only a new tick triggers
        // the area scan.
        if (e == null || e.tick != tick) {
            // Scan for living entities within 8 blocks of the player's box that are hosts whose
            // encounter player id equals this player's id and whose phase is CONTACT or INVITING,
            // keeping the one with the smallest player.method_5858 value.
            net.minecraft.class_1309 candidate = player.method_37908().method_8390(net.minecraft.class_1309.class, player.method_5829()
                            .method_1014(8.0),
                    entity -> entity instanceof NaturalDragonTamingHost host
                            && host.getTamingEncounterPlayerId() == player.method_5628()
                            && (host.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT
                            || host.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING))
                    .stream().min(Comparator.comparingDouble(player::method_5858)).orElse(null);
            long activeTick = tick;
            // Grace window: when the scan finds nothing, the previous host is kept and its
            // activeTick is carried forward unchanged. Example: found at tick 100, misses at 101
            // through 109 keep it, and at tick 110 the difference is 10, so the candidate stays
            // null.
            if (candidate == null && e != null && tick - e.activeTick < 10L) {
                candidate = e.entity.get();
                activeTick = e.activeTick;
            }
            // activeTick becomes the current tick even when the scan found nothing and no earlier
            // encounter existed; in that case the reference is null and the result stays null.
            e = new Encounter(tick, activeTick, new WeakReference<>(candidate));
            ENCOUNTERS.put(player, e);
        }
        var dragon = e.entity.get();
        // Checked on every call, cached or not: the host must still be referenced, be in the
        // player's world and pass method_5805. The id and phase checks are waived while tick minus
        // activeTick is under 10, so a host that just left CONTACT or INVITING still counts
        // briefly. A host found this tick has a difference of 0, so only the first checks apply to
        // it.
        return dragon != null && dragon.method_37908() == player.method_37908() && dragon.method_5805()
                && dragon instanceof NaturalDragonTamingHost host
                && (host.getTamingEncounterPlayerId() == player.method_5628() || tick - e.activeTick < 10L)
                && (host.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT
                || host.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING
                || tick - e.activeTick < 10L)
                ? host : null;
    }

    /**
     * Poses the player's offering arm toward its facing direction while a
     * taming contact is active, weighted by the smoothed hand blend.
     */
    public static void poseArm(net.minecraft.class_572<?> model, net.minecraft.class_1309 entity, float partialTick) {
        // Non-player entities pass through with their pose untouched.
        if (!(entity instanceof net.minecraft.class_1657 player)) return;
        NaturalDragonTamingHost host = contact(player);
        if (host == null) return;
        // The host's desired blend is smoothed per player, using the player's field_6012 plus the
        // partial tick as the time.
        float blend = handBlend(player, host.getTamingHandBlend(partialTick),
                player.field_6012 + (double) partialTick);
        float bodyYaw = net.minecraft.class_3532.method_17821(partialTick,
                player.field_6220, player.field_6283);
        // Offering yaw is the gap between method_5705 and the interpolated body yaw, normalised by
        // method_15393 and then bounded to -70..70 by method_15363, so an 85 degree gap gives 70.
        float offerSide = player.method_5705(partialTick) - bodyYaw;
        float yaw = net.minecraft.class_3532.method_15363(
                net.minecraft.class_3532.method_15393(offerSide), -70.0F, 70.0F);
        poseOfferedArm(model, player.method_6068(), yaw, blend);
    }

    /**
     * Blends the offering arm forward and relaxes the other arm by the
     * given weight, then copies the arm and body poses onto the overlay parts.
     */
    static void poseOfferedArm(net.minecraft.class_572<?> model, net.minecraft.class_1306 hand, float yaw, float blend) {
        // A blend of zero or less leaves every part unchanged, including the overlay copies at the
        // end.
        if (blend <= 0.0F) return;
        // field_6183 makes field_3401 the offering arm and field_27433 the passive arm; otherwise
        // the roles swap.
        net.minecraft.class_630 arm = hand == net.minecraft.class_1306.field_6183 ? model.field_3401 : model.field_27433;
        // Each channel moves from its current value toward a fixed target by the blend weight, so
        // the pose eases in as the blend rises.
        arm.field_3654 = net.minecraft.class_3532.method_16439(blend, arm.field_3654, -1.7107964F);
        // The yaw in degrees is turned into radians with 0.017453292 (pi over 180): 70 degrees
        // targets about 1.2217.
        arm.field_3675 = net.minecraft.class_3532.method_16439(blend, arm.field_3675, yaw * 0.017453292F);
        arm.field_3674 = net.minecraft.class_3532.method_16439(blend, arm.field_3674, 0.0F);
        // The side offset is mirrored by hand, -5 for field_6183 and 5 otherwise, and the passive
        // arm uses the opposite sign.
        arm.field_3657 = net.minecraft.class_3532.method_16439(blend, arm.field_3657, hand == net.minecraft.class_1306.field_6183 ? -5.0F : 5.0F);
        arm.field_3656 = net.minecraft.class_3532.method_16439(blend, arm.field_3656, 2.0F);
        arm.field_3655 = net.minecraft.class_3532.method_16439(blend, arm.field_3655, 0.0F);
        net.minecraft.class_630 passive = hand == net.minecraft.class_1306.field_6183 ? model.field_27433 : model.field_3401;
        passive.field_3654 = net.minecraft.class_3532.method_16439(blend, passive.field_3654, 0.0F);
        passive.field_3675 = net.minecraft.class_3532.method_16439(blend, passive.field_3675, 0.0F);
        passive.field_3674 = net.minecraft.class_3532.method_16439(blend, passive.field_3674, hand == net.minecraft.class_1306.field_6183 ? -0.05F : 0.05F);
        passive.field_3657 = net.minecraft.class_3532.method_16439(blend, passive.field_3657, hand == net.minecraft.class_1306.field_6183 ? 5.0F : -5.0F);
        // This target comes from the part's method_41921() value instead of a constant.
        passive.field_3656 = net.minecraft.class_3532.method_16439(blend, passive.field_3656, passive.method_41921().field_27703);
        passive.field_3655 = net.minecraft.class_3532.method_16439(blend, passive.field_3655, 0.0F);
        model.field_3391.field_3675 = net.minecraft.class_3532.method_16439(
                blend, model.field_3391.field_3675, 0.0F);
        // Overlay parts copy the arm and body only after all blending, so they match the final
        // pose and not the pre-blend one.
        if (model instanceof net.minecraft.class_591<?> hierarchy) {
            hierarchy.field_3486.method_17138(hierarchy.field_3401);
            hierarchy.field_3484.method_17138(hierarchy.field_27433);
            hierarchy.field_3483.method_17138(hierarchy.field_3391);
        }
    }

    /**
     * Draws the player's offering arm and sleeve in first person while a
     * taming contact is active.
     */
    public static void renderFirstPersonArm(net.minecraft.class_4184 camera, float partialTick,
            org.joml.Matrix4f modelView) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_746 player = client.field_1724;
        // Runs only with a client player and world, when the method_31034 perspective check
        // passes, when the camera entity is the player itself, and when contact finds a host.
        if (player == null || client.field_1687 == null
                || !client.field_1690.method_31044().method_31034()
                || camera.method_19331() != player || contact(player) == null) return;
        // The model is reachable only through a class_1007 renderer; any other renderer skips the
        // draw.
        if (!(client.method_1561().method_3953(player)
                instanceof net.minecraft.class_1007 renderer)) return;
        var model = renderer.method_4038();
        // Sets up the model using the player's age plus the partial tick as time, with zero for
        // the other inputs.
        model.method_17087(player, 0.0F, 0.0F, player.field_6012 + partialTick, 0.0F, 0.0F);
        boolean right = player.method_6068() == net.minecraft.class_1306.field_6183;
        net.minecraft.class_630 arm = right ? model.field_3401 : model.field_27433;
        net.minecraft.class_630 sleeve = right ? model.field_3486 : model.field_3484;
        // The sleeve copies the arm so both layers draw in the same place.
        sleeve.method_17138(arm);
        net.minecraft.class_4587 stack = new net.minecraft.class_4587();
        // Starts from the caller's modelView and moves by the player's interpolated position minus
        // the camera position, giving offsets relative to the camera.
        stack.method_34425(modelView);
        net.minecraft.class_243 origin = player.method_30950(partialTick)
                .method_1020(camera.method_19326());
        stack.method_22904(origin.field_1352, origin.field_1351, origin.field_1350);
        stack.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(
                180.0F - net.minecraft.class_3532.method_17821(partialTick,
                        player.field_6220, player.field_6283)));
        float scale = NaturalTamingContact.PLAYER_RENDER_SCALE * player.method_55693();
        // The negative x and y scale flips those two axes; the size is PLAYER_RENDER_SCALE times
        // method_55693, followed by a shift of PLAYER_MODEL_BASE.
        stack.method_22905(-scale, -scale, scale);
        stack.method_46416(0.0F, -NaturalTamingContact.PLAYER_MODEL_BASE, 0.0F);
        var source = client.method_22940().method_23000();
        int light = net.minecraft.class_761.method_23794(
                client.field_1687, player.method_24515());
        // Arm and sleeve use two different render layers built from the same player value, with
        // the same light and overlay.
        arm.method_22698(stack, source.getBuffer(net.minecraft.class_1921.method_23572(
                player.method_52814().comp_1626())), light,
                net.minecraft.class_4608.field_21444);
        sleeve.method_22698(stack, source.getBuffer(net.minecraft.class_1921.method_23580(
                player.method_52814().comp_1626())), light,
                net.minecraft.class_4608.field_21444);
        // The palm is sampled at (0, 0.5625, 0) in arm space and the shoulder at the arm origin.
        // Both go through the arm transform, then back through the inverse modelView, and adding
        // the camera position gives world coordinates.
        if (AUDIT) {
            stack.method_22903();
            arm.method_22703(stack);
            org.joml.Vector3f palm = stack.method_23760().method_23761()
                    .transformPosition(new org.joml.Vector3f(0.0F, 0.5625F, 0.0F));
            org.joml.Vector3f shoulder = stack.method_23760().method_23761()
                    .transformPosition(new org.joml.Vector3f());
            org.joml.Matrix4f inverse = new org.joml.Matrix4f(modelView).invert();
            inverse.transformPosition(palm); inverse.transformPosition(shoulder);
            // shoulder minus palm, normalised, is the unit vector from palm toward shoulder stored
            // as approachNormal.
            org.joml.Vector3f normal = shoulder.sub(palm).normalize();
            // Same tick as the call above, so this reads the cached encounter instead of scanning
            // again.
            var dragon = contact(player);
            net.minecraft.class_1309 protocol = dragon instanceof net.minecraft.class_1309 living
                    ? living : null;
            PALMS.put(player, new RenderedPalm(
                    player.method_37908().method_8510() + partialTick,
                    camera.method_19326().method_1031(palm.x, palm.y, palm.z),
                    new net.minecraft.class_243(normal.x, normal.y, normal.z),
                    protocol == null ? null
                            : DragonBreathClientState.renderedMouthTime(
                            protocol),
                    protocol == null ? null
                            : DragonBreathClientState.renderedMouth(
                            protocol, partialTick)));
            // Pops the entry pushed for the arm transform so the stack is balanced.
            stack.method_22909();
        }
        source.method_22993();
    }

    /** Current-frame rendered palm retained only for explicit clientAudit runs. */
    public static RenderedPalm renderedPalm(net.minecraft.class_1657 player) {
        return AUDIT ? PALMS.get(player) : null;
    }

    /**
     * @param timeTicks client-world tick of the renderer sample
     * @param position world position of the palm
     * @param approachNormal unit vector from the palm toward the shoulder
     * @param mouthTimeTicks render time of the dragon's mouth sample, or null
     * @param mouthPosition rendered mouth position of the dragon, or null
     */
    public record RenderedPalm(double timeTicks, net.minecraft.class_243 position,
                               net.minecraft.class_243 approachNormal, Double mouthTimeTicks,
                               net.minecraft.class_243 mouthPosition) {}

    /**
     * One smoother per player, created on first use and discarded by contact's early-out.
     */
    private static float handBlend(net.minecraft.class_1657 player, float desired, double time) {
        return HAND_BLENDS.computeIfAbsent(player, p -> new NaturalTamingHandBlend())
                .sample(desired, time);
    }

    private record Encounter(long tick, long activeTick, WeakReference<net.minecraft.class_1309> entity) {}
}
