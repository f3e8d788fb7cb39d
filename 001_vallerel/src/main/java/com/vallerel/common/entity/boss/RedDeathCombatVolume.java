/*
 * Finds where segments and blast spheres meet the Red Death's posed collision mesh, and turns that
 * into hits, entity picks and damage admission. Bosses are tracked per level through weak
 * references: register adds them, and loaded prunes them and filters them. Each query moves world
 * points into model space by subtracting the lifted root, undoing body yaw and dividing by SCALE.
 * It then asks RedDeathCombatMesh for a hit and maps the point back in reverse order. admitsDamage
 * chooses the segment or radius from the damage source, and player melee is also tested against
 * poses between two ticks.
 */
package com.vallerel.common.entity.boss;

import com.vallerel.common.entity.projectile.GronckleLavaProjectile;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;
import com.vallerel.common.server.boss.RedDeathEncounterSavedData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

public final class RedDeathCombatVolume {
    /**
     * Keyed weakly by level, and each list holds weak references, so the registry itself keeps
     * neither a level nor a boss reachable. register and loaded synchronize on the class because
     * neither WeakHashMap nor ArrayList is thread-safe.
     */
    private static final Map<class_1937, List<WeakReference<RedDeathEntity>>> LOADED = new WeakHashMap<>();

    static synchronized void register(RedDeathEntity boss) {
        LOADED.computeIfAbsent(boss.method_37908(), ignored -> new ArrayList<>()).add(new WeakReference<>(boss));
    }

    /**
     * First prunes cleared or removed entries from the shared list. It then returns a new list of
     * bosses that are alive and whose id the level still resolves to this same instance. A level
     * never registered yields an empty immutable list.
     */
    private static synchronized List<RedDeathEntity> loaded(class_1937 level) {
        var entries = LOADED.get(level);
        if (entries == null) return List.of();
        var result = new ArrayList<RedDeathEntity>();
        entries.removeIf(entry -> {
            var candidate = entry.get();
            return candidate == null || candidate.method_31481();
        });
        for (var ref : entries) {
            var boss = ref.get();
            if (boss != null && boss.method_5805() && level.method_8469(boss.method_5628()) == boss) result.add(boss);
        }
        return result;
    }

    /**
     * Partial tick for picks on the current thread; it is 1.0 (the whole tick) unless
     * withPickPartialTick has set it.
     */
    private static final ThreadLocal<Float> PICK_PARTIAL_TICK = ThreadLocal.withInitial(() -> 1.0F);
    public static float pickPartialTick() { return PICK_PARTIAL_TICK.get(); }
    public static <T> T withPickPartialTick(float value, Supplier<T> action) {
        var previous = PICK_PARTIAL_TICK.get();
        PICK_PARTIAL_TICK.set(value);
        // The finally restores the earlier value even if action throws, so nested calls unwind
        // correctly.
        try { return action.get(); }
        finally { PICK_PARTIAL_TICK.set(previous); }
    }

    private RedDeathCombatVolume() {
    }

    public record Hit(RedDeathEntity boss, class_243 location, double distanceSquared) {
    }

    /// Returns the nearest hit on the encounter's boss, or on every loaded boss when that one is not
    /// present in the level.
    @Nullable
    public static Hit firstHit(class_3218 pLevel, class_243 pStart, class_243 pEnd, double pInflation) {
        // If the encounter's saved boss id resolves to a live Red Death, that boss is the only
        // candidate. If the saved boss has died or is absent, every loaded boss is tested instead.
        var candidates = new ArrayList<RedDeathEntity>(1);
        RedDeathEncounterSavedData.get(pLevel.method_8503()).bossId().ifPresent(pBossId -> {
            var authoritative = pLevel.method_14190(pBossId);
            if (authoritative instanceof RedDeathEntity boss && boss.method_5805()) {
                candidates.add(boss);
            }
        });
        if (candidates.isEmpty()) candidates.addAll(loaded(pLevel));
        Hit closest = null;
        for (var boss : candidates) {
            var location = firstHit(boss, pStart, pEnd, pInflation);
            if (location == null) continue;
            var distanceSquared = pStart.method_1025(location);
            if (closest == null || distanceSquared < closest.distanceSquared()) {
                closest = new Hit(boss, location, distanceSquared);
            }
        }
        return closest;
    }

    /// Test internal collision shapes for one currently loaded Red Death boss.
    @Nullable
    public static class_243 firstHit(RedDeathEntity pBoss, class_243 pStart, class_243 pEnd, double pInflation) {
        // RENDER_LIFT raises the root to where the model is drawn. The hit is always tested
        // against the full-tick pose (1.0F).
        var root = pBoss.method_19538().method_1031(0.0D, RedDeathModelPose.RENDER_LIFT, 0.0D);
        var localStart = RedDeathModelPose.unrotateBody(pStart.method_1020(root), pBoss.field_6283)
                .method_1021(1.0D / RedDeathModelPose.SCALE);
        var localEnd = RedDeathModelPose.unrotateBody(pEnd.method_1020(root), pBoss.field_6283)
                .method_1021(1.0D / RedDeathModelPose.SCALE);
        // A zero-length query with an inflation tests contact within that radius instead of a segment.
        var distance = pStart.method_1025(pEnd);
        // The threshold is on squared length, so it catches segments under 1e-6 blocks. A
        // detonating plasma bolt passes its own position twice with its splash radius, so it takes
        // the contact branch, with the radius also divided by SCALE.
        var hit = distance < 1.0e-12D && pInflation > 0.0D
                ? RedDeathCombatMesh.contact(pBoss.hitboxPose(1.0F), localStart,
                        pInflation / RedDeathModelPose.SCALE)
                : RedDeathCombatMesh.intersect(pBoss.hitboxPose(1.0F), localStart, localEnd);
        var closestLocal = hit == null ? null : hit.point().method_1021(RedDeathModelPose.SCALE);
        return closestLocal == null ? null
                : root.method_1019(RedDeathModelPose.rotateBody(closestLocal, pBoss.field_6283));
    }

    /**
     * Tests a caller-supplied root and yaw against a fixed pose instead of a live boss. It adds no
     * RENDER_LIFT, so pRoot must already include any lift.
     */
    @Nullable
    static class_243 firstHit(class_243 pRoot, float pBodyYaw,
                         boolean pActivePose,
                         class_243 pStart, class_243 pEnd,
                         double pInflation) {
        var localStart = RedDeathModelPose.unrotateBody(pStart.method_1020(pRoot), pBodyYaw);
        var localEnd = RedDeathModelPose.unrotateBody(pEnd.method_1020(pRoot), pBodyYaw);
        var closestLocal = firstLocalHit(pActivePose, localStart, localEnd, pInflation);
        return closestLocal == null
                ? null : pRoot.method_1019(RedDeathModelPose.rotateBody(closestLocal, pBodyYaw));
    }

    /**
     * Expects offsets already unrotated. It tests the "fly" pose when active and the "sleep" pose
     * otherwise, both sampled at time 0, and converts to and from model units on the way.
     */
    @Nullable
    static class_243 firstLocalHit(boolean pActivePose, class_243 pStart, class_243 pEnd, double pInflation) {
        var hit = RedDeathCombatMesh.intersect(
                RedDeathModelPose.fixed(pActivePose ? "fly" : "sleep", 0.0D),
                pStart.method_1021(1.0D / RedDeathModelPose.SCALE),
                pEnd.method_1021(1.0D / RedDeathModelPose.SCALE));
        return hit == null ? null : hit.point().method_1021(RedDeathModelPose.SCALE);
    }

    /**
     * Picks against every loaded boss, skipping any in island-readiness quarantine as well as the
     * source itself. On the client, yaw and root are interpolated by partialTick so that picks
     * match the rendered model.
     */
    @Nullable
    public static class_3966 pick(class_1937 level, class_1297 source, class_243 start, class_243 end,
                                       Predicate<class_1297> predicate, double maximumDistanceSquared,
                                       float partialTick) {
        class_3966 closest = null;
        for (var boss : loaded(level)) {
            if (boss.isIslandReadinessQuarantined()
                    || boss == source || boss.method_5794(source)) continue;
            var yaw = level.field_9236
                    ? class_3532.method_17821(partialTick, boss.field_6220, boss.field_6283)
                    : boss.field_6283;
            var root = (level.field_9236 ? boss.method_30950(partialTick) : boss.method_19538())
                    .method_1031(0.0D, RedDeathModelPose.RENDER_LIFT, 0.0D);
            var localStart = RedDeathModelPose.unrotateBody(start.method_1020(root), yaw)
                    .method_1021(1.0D / RedDeathModelPose.SCALE);
            var localEnd = RedDeathModelPose.unrotateBody(end.method_1020(root), yaw)
                    .method_1021(1.0D / RedDeathModelPose.SCALE);
            var hit = RedDeathCombatMesh.intersect(boss.hitboxPose(partialTick), localStart, localEnd);
            if (hit == null) continue;
            var point = root.method_1019(RedDeathModelPose.rotateBody(hit.point().method_1021(RedDeathModelPose.SCALE), yaw));
            var distance = point.method_1025(start);
            // maximumDistanceSquared shrinks to each accepted hit, so a later boss must be at most
            // as far away; on a tie the later boss replaces the earlier one.
            if (distance > maximumDistanceSquared) continue;
            var part = boss.hitboxPart(hit.cube());
            class_1297 target = part == null ? boss : part;
            // A target the predicate rejects leaves the limit unchanged, so a farther boss can
            // still win.
            if (!predicate.test(target)) continue;
            closest = new class_3966(target, point);
            maximumDistanceSquared = distance;
        }
        return closest;
    }

    /// Checks whether damage actually reaches the boss's collision mesh. Player melee is traced along
    /// the attacker's reach up to the first block, projectiles along the segment swept this tick and
    /// detonations by their blast radius. Other sources are always admitted.
    public static boolean admitsDamage(RedDeathEntity boss, class_1282 source) {
        if (source.method_48789(class_8103.field_42249)) return true;

        var direct = source.method_5526();
        if (direct instanceof class_1657 player) {
            // The segment runs from the eyes along the look vector for the reach attribute's
            // length; a reach of 3 gives a 3-block segment.
            var start = player.method_33571();
            var reach = player.method_45325(class_5134.field_47759);
            var end = start.method_1019(player.method_5720().method_1021(reach));
            var wall = boss.method_37908().method_17742(new class_3959(
                    start, end, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, player));
            // If a block is hit first, the end is pulled back 1e-4 along the look direction, so
            // the segment stops just short of that block and cannot reach the boss through it.
            if (wall.method_17783() != class_239.class_240.field_1333) {
                end = wall.method_17784().method_1020(player.method_5720().method_1021(1.0e-4D));
            }
            var current = new RedDeathModelPose.WorldFrame(
                    boss.method_37908().method_8510(), boss.method_19538(), boss.field_6283, boss.hitboxPose(1.0F));
            return meleeHit(current, boss.previousMeleeFrame(), start, end);
        }
        if (direct instanceof class_1676 projectile) {
            if (projectile instanceof NightFuryPlasmaProjectile plasma && plasma.isDetonating()) {
                return firstHit(boss, plasma.method_19538(), plasma.method_19538(),
                        plasma.splashRadius()) != null;
            }
            if (projectile instanceof GronckleLavaProjectile lava
                    && lava.activeBlastOrigin() != null) {
                var origin = lava.activeBlastOrigin();
                return firstHit(boss, origin, origin, 3.75D) != null;
            }
            // Other projectiles test from one velocity step behind to one step ahead of their
            // position. A zero velocity gives a zero-length segment with no inflation, which takes
            // the segment test rather than contact.
            var movement = projectile.method_18798();
            var start = projectile.method_19538().method_1020(movement);
            return firstHit(boss, start, projectile.method_19538().method_1019(movement), 0.0D) != null;
        }

        // Any other direct source passes, including a null one, since instanceof is false for
        // null.
        return true;
    }

    /// Tests the reach segment against the current pose and, when the previous tick's frame is
    /// available, against 16 poses interpolated between the two frames.
    static boolean meleeHit(RedDeathModelPose.WorldFrame current,
                            @Nullable RedDeathModelPose.WorldFrame previous,
                            class_243 start, class_243 end) {
        if (RedDeathCombatMesh.intersect(current.pose(), current.local(start), current.local(end)) != null) {
            return true;
        }
        // Interpolation only happens between consecutive ticks. A missing or older previous frame
        // leaves only the current-pose result.
        if (previous == null || previous.tick() != current.tick() - 1) return false;
        // The fractions 0, 1/16 … 15/16 cover the span up to the current frame, which was already
        // tested above.
        for (var step = 0; step < 16; ++step) {
            var frame = previous.interpolateTo(current, step / 16.0D);
            if (RedDeathCombatMesh.intersect(frame.pose(), frame.local(start), frame.local(end)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a model-local offset, already in blocks, to world space. It is the inverse of the
     * unrotate step, and it adds no lift.
     */
    static class_243 worldPosition(class_243 pRoot, float pBodyYaw, class_243 pLocalPosition) {
        return pRoot.method_1019(RedDeathModelPose.rotateBody(pLocalPosition, pBodyYaw));
    }
}
