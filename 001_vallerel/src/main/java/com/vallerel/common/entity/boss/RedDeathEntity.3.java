package com.vallerel.common.entity.boss;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.network.boss.RedDeathFlapPayload;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class RedDeathEntity extends class_1588 implements BlueEntity, class_1432,
        DragonAnimationDiagnosticSource, DragonNavigationAccess, DragonAwarenessAccess {
    private static final class_3230<UUID> RENDER_TICK_TICKET = class_3230.method_20628(
            "bda_red_death_render", UUID::compareTo, 40);
    private static final class_3230<UUID> LINE_OF_SIGHT_TICKET = class_3230.method_20628(
            "bda_red_death_line_of_sight", UUID::compareTo, 40);

    private static final class_2940<String> HITBOX_BASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_BASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_BASE_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_BASE_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<String> HITBOX_ACTION =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_ACTION =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_ACTION_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_ACTION_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);

    private RedDeathModelPose.Snapshot cachedHitboxPose;
    private RedDeathModelPose.State cachedHitboxState;
    private double cachedHitboxTime = Double.NaN;
    private class_243 cachedHitboxAim;
    private boolean cachedHitboxReleasing;

    private static final class_2940<Boolean> CLIMBING_POSE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);

    private static final Animation ROAR = Animation.begin().thenPlay("animation.bda.red_death.roar");
    private static final Animation BITE = Animation.begin().thenPlay("animation.bda.red_death.bite");

    private final class_3213 bossEvent;
    private final Set<UUID> participants = new HashSet<>();
    private final Set<class_1923> lineOfSightTicketChunks = new HashSet<>();
    private final Set<class_1923> requestedLineOfSightTicketChunks = new HashSet<>();
    private final RedDeathHitboxEntity[] hitboxParts = new RedDeathHitboxEntity[RedDeathHitboxLayout.size()];
    private class_2338 arenaCenter;
    private int fireBreathCooldown;
    private int biteCooldown;
    private final RedDeathFlapClock serverFlapClock = new RedDeathFlapClock();
    private BaseAnimationRoute serverFlapRoute;
    private final RedDeathFlightPose flightPose = new RedDeathFlightPose();
    @Nullable
    private class_243 lastFlightPosePosition;
    @Nullable
    private RedDeathModelPose.WorldFrame previousCombatFrame;
    @Nullable
    private RedDeathModelPose.WorldFrame capturedCombatFrame;
    private int roarCooldown;
    private long lastEligibleCombatantGameTime = -1L;
    private final Set<class_1923> renderTickTicketChunks = new HashSet<>();
    @Nullable
    private class_1923 pendingFlightTickChunk;
    private long lineOfSightTicketRequestGameTime = Long.MIN_VALUE;
    private boolean islandReadinessQuarantined;

    enum BaseAnimationRoute {
        SLEEP(false),
        IDLE(false),
        FLY_UP(true),
        FLY(true);

        private final boolean flight;

        BaseAnimationRoute(boolean pFlight) {
            flight = pFlight;
        }

        boolean isFlight() {
            return flight;
        }
    }

    enum CombatPhase {
        DORMANT,
        WAKE,
        TAKEOFF,
        CHASE,
        ORBIT,
        FIRE_WINDUP,
        FIRE_BREATH,
        ROAR,
        SWOOP,
        BITE,
        RECOVER,
        RETURN,
        HOME_RETURN,
        HOME_DESCENT;

        private static CombatPhase fromNetwork(byte pValue) {
            // Out-of-range network bytes are clamped to the first or last phase instead of
            // throwing; negative bytes become DORMANT.
            return values()[class_3532.method_15340(pValue, 0, values().length - 1)];
        }
    }

    private class_243 committedHorizontalFacingPoint(class_243 pDirection, double pTargetY) {
        class_243 horizontal = new class_243(pDirection.field_1352, 0.0D, pDirection.field_1350);
        // A nearly vertical direction has no usable heading, so the facing point is directly above
        // or below the entity.
        if (horizontal.method_1027() < 1.0E-7D) {
            return new class_243(method_23317(), pTargetY, method_23321());
        }
        // The facing point is placed 128 blocks out along the horizontal heading at the given
        // height.
        horizontal = horizontal.method_1029().method_1021(128.0D);
        return new class_243(method_23317() + horizontal.field_1352, pTargetY,
                method_23321() + horizontal.field_1350);
    }

    public class_2338 arenaCenter() {
        // Falls back to the current block when no arena center was recorded.
        return arenaCenter == null ? method_24515() : arenaCenter;
    }

    public static boolean isEligibleEncounterPlayer(class_3222 pPlayer) {
        return pPlayer != null && RedDeathBehaviorRules.isEligiblePlayer(
                pPlayer.method_5805(), pPlayer.method_7337(), pPlayer.method_7325());
    }

    /** Horizontal cylinder of radius 400 around the block center. */
    public static boolean isInsideActivationArea(class_2338 pCenter, class_3222 pPlayer) {
        return pCenter != null && pPlayer != null
                && RedDeathBehaviorRules.isInsideHorizontalRadius(
                pPlayer.method_23317(), pPlayer.method_23321(),
                pCenter.method_10263() + 0.5D, pCenter.method_10260() + 0.5D, 400.0D);
    }

    public boolean usesSleepingCombatPose() {
        CombatPhase phase = combatPhase();
        // While airborne under power, DORMANT and WAKE use flight poses instead of the sleeping
        // pose.
        if ((phase == CombatPhase.DORMANT || phase == CombatPhase.WAKE)
                && hasPoweredAirborneState()) {
            return false;
        }
        // Since && binds tighter than ||, the height limit applies only to TAKEOFF: the boss keeps
        // the sleeping pose until 12 blocks above rest.
        return (!isEngaged() && phase == CombatPhase.DORMANT)
                || phase == CombatPhase.WAKE
                || phase == CombatPhase.TAKEOFF
                && method_23318() < restPosition().field_1351 + 12.0D;
    }

    /**
     * Every yaw field, current and previous for body and head, is set, so interpolation does not
     * swing from an old angle.
     */
    public void setEncounterYaw(float pYaw) {
        method_36456(pYaw);
        field_5982 = pYaw;
        field_6283 = pYaw;
        field_6220 = pYaw;
        field_6241 = pYaw;
        field_6259 = pYaw;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (!(method_37908() instanceof class_3218 level)) {
            return;
        }
        tickDistantFlapAudio(level);
        updateHitboxPoseState();
        // The previous frame only moves forward when a new tick begins. If this runs twice in one
        // game tick, the second capture overwrites the current frame but keeps the true previous
        // tick's frame.
        if (capturedCombatFrame == null
                || capturedCombatFrame.tick() != method_37908().method_8510()) {
            previousCombatFrame = capturedCombatFrame;
        }
        capturedCombatFrame = new RedDeathModelPose.WorldFrame(method_37908().method_8510(),
                method_19538(), field_6283, hitboxPose(1.0F));
        // Quarantine clears the target, stops navigation and motion, and drops parts and all chunk
        // tickets every tick. This runs after the frame capture, so melee frames keep advancing.
        if (islandReadinessQuarantined) {
            method_5980(null);
            field_6189.method_6340();
            method_18799(class_243.field_1353);
            discardHitboxParts();
            releaseLineOfSightTickets();
            releaseRenderTickTicket();
            return;
        }
        refreshRenderTickTicket();
        if (method_5805() && !method_31481()) {
            ensureHitboxParts(level);
        } else {
            discardHitboxParts();
        }
    }

    private void updateHitboxPoseState() {
        String base = currentBaseAnimationRoute().name().toLowerCase(Locale.ROOT);
        long now = method_37908().method_8510();
        // The previous base and its start time are copied before overwriting, so the pose can
        // blend from the old base to the new one.
        if (!base.equals(field_6011.method_12789(HITBOX_BASE))) {
            field_6011.method_12778(HITBOX_PREVIOUS_BASE,
                    field_6011.method_12789(HITBOX_BASE));
            field_6011.method_12778(HITBOX_PREVIOUS_BASE_STARTED,
                    field_6011.method_12789(HITBOX_BASE_STARTED));
            field_6011.method_12778(HITBOX_BASE, base);
            field_6011.method_12778(HITBOX_BASE_STARTED, now);
        }

        // An empty action means no overlay; changing to it still records the previous action for
        // blending out.
        String action = switch (combatPhase()) {
            case WAKE, ROAR -> "roar";
            case FIRE_WINDUP, FIRE_BREATH -> "breath";
            case BITE -> "bite";
            default -> "";
        };
        if (!action.equals(field_6011.method_12789(HITBOX_ACTION))) {
            field_6011.method_12778(HITBOX_PREVIOUS_ACTION,
                    field_6011.method_12789(HITBOX_ACTION));
            field_6011.method_12778(HITBOX_PREVIOUS_ACTION_STARTED,
                    field_6011.method_12789(HITBOX_ACTION_STARTED));
            field_6011.method_12778(HITBOX_ACTION, action);
            field_6011.method_12778(HITBOX_ACTION_STARTED, now);
        }
    }

    public RedDeathModelPose.Snapshot hitboxPose(float partialTick) {
        // On the client the pose is sampled one tick behind, blending toward the current tick by
        // partialTick: at game time 100 with partialTick 0.25 the time is 99.25. On the server the
        // time is always a whole tick.
        double time = method_37908().method_8510()
                + (method_37908().field_9236 ? partialTick - 1.0D : 0.0D);
        RedDeathModelPose.State state = new RedDeathModelPose.State(
                field_6011.method_12789(HITBOX_BASE),
                field_6011.method_12789(HITBOX_PREVIOUS_BASE),
                field_6011.method_12789(HITBOX_BASE_STARTED),
                field_6011.method_12789(HITBOX_ACTION),
                field_6011.method_12789(HITBOX_PREVIOUS_ACTION),
                field_6011.method_12789(HITBOX_ACTION_STARTED),
                field_6011.method_12789(HITBOX_PREVIOUS_ACTION_STARTED),
                field_6011.method_12789(HITBOX_PREVIOUS_BASE_STARTED));
        class_243 worldAim = activeFireAimDirection();
        float yaw = method_37908().field_9236
                ? class_3532.method_17821(partialTick, field_6220, field_6283) : field_6283;
        class_243 localAim =
                worldAim == null ? null : RedDeathModelPose.unrotateBody(worldAim, yaw);
        boolean releasing = isReleasingFire();
        // The sampled pose is reused while time, synced animation state, local aim and release
        // flag are all unchanged, so repeated hitbox queries in one tick or frame sample the model
        // only once.
        if (cachedHitboxPose == null || cachedHitboxTime != time
                || !state.equals(cachedHitboxState)
                || !Objects.equals(localAim, cachedHitboxAim)
                || releasing != cachedHitboxReleasing) {
            cachedHitboxPose = RedDeathModelPose.sample(state, time, localAim, releasing);
            cachedHitboxState = state;
            cachedHitboxTime = time;
            cachedHitboxAim = localAim;
            cachedHitboxReleasing = releasing;
        }
        return cachedHitboxPose;
    }

    @Nullable public RedDeathModelPose.WorldFrame previousMeleeFrame() {
        // Prefers the current capture when it is already one tick old, which happens when this is
        // asked before this tick's capture; otherwise falls back to the saved previous frame.
        // Returns null when neither matches, so a melee sweep never spans a gap of several ticks.
        long previousTick = method_37908().method_8510() - 1L;
        if (capturedCombatFrame != null && capturedCombatFrame.tick() == previousTick) {
            return capturedCombatFrame;
        }
        return previousCombatFrame != null && previousCombatFrame.tick() == previousTick
                ? previousCombatFrame : null;
    }

    void trackHitboxPart(int id, RedDeathHitboxEntity part) {
        if (id >= 0 && id < hitboxParts.length) hitboxParts[id] = part;
    }

    @Nullable
    public RedDeathHitboxEntity hitboxPart(int id) {
        return id >= 0 && id < hitboxParts.length ? hitboxParts[id] : null;
    }

    /** Updates the climbing pose and sends flap start/stop events to players within 576 blocks. */
    private void tickDistantFlapAudio(class_3218 pLevel) {
        class_243 point = method_19538();
        // The first tick has no earlier position, so motion is zero.
        class_243 motion = lastFlightPosePosition == null ? class_243.field_1353
                : point.method_1020(lastFlightPosePosition);
        lastFlightPosePosition = point;
        boolean allowClimb = hasPoweredAirborneState()
                && combatPhase() != CombatPhase.BITE
                && combatPhase() != CombatPhase.SWOOP;
        field_6011.method_12778(CLIMBING_POSE,
                flightPose.tick(allowClimb, motion.field_1351, motion.method_37267()));
        serverFlapRoute = currentBaseAnimationRoute();
        // The clock gets false when grounded, dead or quarantined, so a stop event can still be
        // sent.
        boolean flapping = !islandReadinessQuarantined && method_5805() && !method_31481()
                && !method_24828()
                && (serverFlapRoute == BaseAnimationRoute.FLY
                || serverFlapRoute == BaseAnimationRoute.FLY_UP);
        RedDeathFlapClock.Event event = serverFlapClock.tick(flapping,
                serverFlapRoute == BaseAnimationRoute.FLY_UP);
        if (event == RedDeathFlapClock.Event.NONE) return;
        RedDeathFlapPayload payload = new RedDeathFlapPayload(method_5667(), method_5628(),
                pLevel.method_27983().method_29177(), method_23317(),
                method_23318() + 40.0D,
                method_23321(), event == RedDeathFlapClock.Event.START);
        class_243 source = new class_243(payload.x(), payload.y(), payload.z());
        for (class_3222 player : pLevel.method_18456()) {
            // 331776 is 576 squared, so this compares squared distances and avoids a square root
            // per player. The source point sits 40 blocks above the entity's feet.
            if (player.method_19538().method_1025(source) <= 331776.0D) {
                BDANetwork.sendPacketToPlayer(player, payload);
            }
        }
    }

    private void ensureHitboxParts(class_3218 pLevel) {
        for (int nodeId = 0; nodeId < hitboxParts.length; nodeId++) {
            RedDeathHitboxEntity existing = hitboxParts[nodeId];
            RedDeathHitboxLayout.Node node = RedDeathHitboxLayout.node(nodeId);
            if (node == null) continue;
            if (existing != null && !existing.method_31481()) {
                existing.syncToParent(this, node);
                continue;
            }
            RedDeathHitboxEntity replacement = BDAEntities.RED_DEATH_HITBOX.get().method_5883(pLevel);
            if (replacement == null) continue;
            // Binding before the spawn attempt lets the part know its parent and node id as soon
            // as it enters the level; a refused spawn discards the part at once, so the slot stays
            // empty and another part is attempted next tick.
            replacement.bind(this, nodeId);
            if (pLevel.method_8649(replacement)) {
                hitboxParts[nodeId] = replacement;
            } else {
                replacement.method_31472();
            }
        }
    }

    private void discardHitboxParts() {
        for (int nodeId = 0; nodeId < hitboxParts.length; nodeId++) {
            RedDeathHitboxEntity part = hitboxParts[nodeId];
            if (part != null && !part.method_31481()) part.method_31472();
            hitboxParts[nodeId] = null;
        }
    }

    public void refreshRenderTickTicket() {
        if (!(method_37908() instanceof class_3218 level)) return;
        if (!method_5805() || method_31481()) {
            releaseRenderTickTicket();
            return;
        }
        if (islandReadinessQuarantined) {
            releaseRenderTickTicket();
            return;
        }
        // With no boss-bar viewers left, an unobserved engagement heads home.
        if (bossEvent.method_14092().isEmpty() && shouldReturnAfterUnobservedCombat(level)
                && !isReturningHome()) beginHomeReturn();
        // The alive and removed checks repeat the guard above; only an engaged boss keeps its
        // chunks ticketed.
        class_1923 desiredChunk = method_5805() && !method_31481() && isEngaged()
                ? method_31476() : null;
        if (desiredChunk == null) {
            releaseRenderTickTicket();
            return;
        }
        refreshFlightTickWindow(level, desiredChunk);
    }

    private void refreshFlightTickWindow(class_3218 level, class_1923 current) {
        // The window is built from the current chunk plus any pending destination chunk, so the
        // destination gets a ticket before the entity moves into it.
        Set<class_1923> desired = RedDeathFlightChunkTickets.around(current, pendingFlightTickChunk);
        for (class_1923 chunk : desired) {
            level.method_14178().method_17297(RENDER_TICK_TICKET, chunk, 2, method_5667());
        }
        // Only chunks that left the window are released; the level and owner UUID must match the
        // ones used when the ticket was added.
        for (class_1923 previous : renderTickTicketChunks) {
            if (desired.contains(previous)) continue;
            level.method_14178().method_17300(RENDER_TICK_TICKET, previous, 2, method_5667());
        }
        renderTickTicketChunks.clear();
        renderTickTicketChunks.addAll(desired);
    }

    private boolean prepareFlightChunkCrossing(class_3218 level, class_243 motion) {
        class_243 end = method_19538().method_1019(motion);
        class_2338 destination = class_2338.method_49638(end);
        // The destination stays pending while its chunks are not yet ticking, so later refreshes
        // keep that window ticketed. It is cleared only once the whole crossing is ticking, and
        // false tells the caller to hold the move.
        pendingFlightTickChunk = new class_1923(destination);
        refreshFlightTickWindow(level, method_31476());
        if (!RedDeathFlightChunkTickets.crossingIsTicking(method_19538(), end,
                (x, z) -> level.method_37118(
                        new class_2338(x << 4, destination.method_10264(), z << 4)))) {
            return false;
        }
        pendingFlightTickChunk = null;
        return true;
    }

    private void releaseRenderTickTicket() {
        if (method_37908() instanceof class_3218 level) {
            for (class_1923 chunk : renderTickTicketChunks) {
                level.method_14178().method_17300(RENDER_TICK_TICKET, chunk, 2, method_5667());
            }
        }
        renderTickTicketChunks.clear();
        // Any pending crossing is dropped with the tickets, because its window no longer exists.
        pendingFlightTickChunk = null;
    }

    private void beginLineOfSightTicketFrame(class_3218 pLevel) {
        requestedLineOfSightTicketChunks.clear();
        lineOfSightTicketRequestGameTime = pLevel.method_8510();
    }

    /** Adds to this tick's requested chunks; refused if the total would exceed 64. */
    private boolean requestLineOfSightTickets(class_3218 pLevel, Set<class_1923> pRequestedChunks) {
        // Requests are grouped per game tick. The first request in a new tick clears the last
        // tick's set, even when the frame was not opened by the AI tick.
        if (lineOfSightTicketRequestGameTime != pLevel.method_8510()) {
            beginLineOfSightTicketFrame(pLevel);
        }
        // The union is built on a copy so a refused request leaves this tick's set untouched.
        // Chunks already requested do not count twice toward the 64 limit.
        Set<class_1923> combined = new HashSet<>(requestedLineOfSightTicketChunks);
        combined.addAll(pRequestedChunks);
        if (combined.size() > 64) {
            return false;
        }
        requestedLineOfSightTicketChunks.clear();
        requestedLineOfSightTicketChunks.addAll(combined);
        return true;
    }

    private void finishLineOfSightTicketFrame(class_3218 pLevel) {
        // Only applies a frame opened in this game tick. A stale frame must not release every held
        // ticket.
        if (lineOfSightTicketRequestGameTime != pLevel.method_8510()) return;
        // Tickets are added and removed by diff, so a chunk that stays in range keeps its ticket
        // and is never briefly unticketed.
        for (class_1923 previousChunk : lineOfSightTicketChunks) {
            if (requestedLineOfSightTicketChunks.contains(previousChunk)) continue;
            pLevel.method_14178().method_17300(LINE_OF_SIGHT_TICKET, previousChunk, 0, method_5667());
        }
        for (class_1923 desiredChunk : requestedLineOfSightTicketChunks) {
            pLevel.method_14178().method_17297(LINE_OF_SIGHT_TICKET, desiredChunk, 0, method_5667());
        }
        lineOfSightTicketChunks.clear();
        lineOfSightTicketChunks.addAll(requestedLineOfSightTicketChunks);
    }

    private void releaseLineOfSightTickets() {
        if (!lineOfSightTicketChunks.isEmpty() && method_37908() instanceof class_3218 level) {
            for (class_1923 chunk : lineOfSightTicketChunks) {
                level.method_14178().method_17300(LINE_OF_SIGHT_TICKET, chunk, 0, method_5667());
            }
        }
        lineOfSightTicketChunks.clear();
        requestedLineOfSightTicketChunks.clear();
        lineOfSightTicketRequestGameTime = Long.MIN_VALUE;
    }

    @Override
    protected void method_5958() {
        // A staff-tamed boss skips all encounter logic, boss bar and line-of-sight frames, unless
        // it is quarantined.
        if (isStaffTamed() && !islandReadinessQuarantined
                && method_37908() instanceof class_3218 staffLevel) {
            tickStaffCompanion(staffLevel);
            return;
        }
        if (islandReadinessQuarantined) {
            method_5980(null);
            field_6189.method_6340();
            method_18799(class_243.field_1353);
            releaseLineOfSightTickets();
            return;
        }
        super.method_5958();
        if (!(method_37908() instanceof class_3218 level)) return;
        // Opens the line-of-sight frame before any combat logic requests chunks. Each exit path
        // below closes it, so tickets requested this tick replace last tick's.
        beginLineOfSightTicketFrame(level);
        // The health fraction is clamped to 0..1 for the boss bar, so health above max or below
        // zero cannot overflow the bar.
        bossEvent.method_5408(class_3532.method_15363(method_6032() / method_6063(), 0.0F, 1.0F));

        if (!isEngaged()) {
            tickDormant();
            finishLineOfSightTicketFrame(level);
            return;
        }

        if (fireBreathCooldown > 0) fireBreathCooldown--;
        if (biteCooldown > 0) biteCooldown--;
        if (roarCooldown > 0) roarCooldown--;
        collectParticipants(level);
        if (isReturningHome()) {
            // While flying home, any eligible player within 400 blocks becomes a participant and
            // target and restarts the chase.
            class_3222 returningPlayer = nearestEligiblePlayer(level, 400.0D);
            if (returningPlayer == null) {
                method_5980(null);
            } else {
                participants.add(returningPlayer.method_5667());
                method_5980(returningPlayer);
                lastEligibleCombatantGameTime = level.method_8510();
                beginChase();
            }
        } else {
            refreshTarget(level);
            if (method_5968() != null) {
                lastEligibleCombatantGameTime = level.method_8510();
            } else if (RedDeathBehaviorRules.inactivityElapsed(
                    lastEligibleCombatantGameTime, level.method_8510(), 6000)) {
                beginHomeReturn();
            }
        }
        tickArenaLeash(level);
        tickCombat(level);
        finishLineOfSightTicketFrame(level);
    }
}
