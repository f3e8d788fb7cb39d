/*
 * Runs the flight and burning of a lava projectile that drags a wall of 15 flame cells behind it.
 * On the server each tick, it moves a chunk ticket to the chunk it is in. It then holds still
 * while any chunk within 32 blocks of its next step is unloaded. Otherwise it moves, adds up the
 * distance, applies gravity and sweeps every live cell from last tick's spot to the new one,
 * burning each living target at most once. Cells that strike a block die. The live-cell mask and
 * distance go to clients through tracked data. Lifetime, range, the loss of all cells or loading
 * from save removes it.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.boss.RedDeathDamageSources;
import com.vallerel.common.entity.boss.RedDeathHitboxEntity;
import com.vallerel.common.entity.dragon.DragonDamageResistance;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1668;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

public final class RedDeathLavaProjectile extends class_1668 {
    public static final double INITIAL_SPEED = 3.5;
    public static final double GRAVITY_PER_TICK = 0.0025;
    public static final double MAX_RANGE = 620.0;
    public static final int MAX_LIFETIME_TICKS = 320;
    private static final int TICK_TICKET_RADIUS = 3;
    private static final int TICK_TICKET_TIMEOUT_TICKS = 40;
    /**
     * The ticket is keyed by this entity's UUID. Its 40-tick expiry lets it lapse if refreshing
     * stops without a release.
     */
    private static final class_3230<UUID> TICK_TICKET =
        class_3230.method_20628("bda_red_death_lava", UUID::compareTo, TICK_TICKET_TIMEOUT_TICKS);

    /** Renders out to 1024 blocks. */
    @Override
    public boolean method_5640(double distanceSquared) {
        return distanceSquared < 1_048_576.0;
    }

    @Override
    public class_238 method_5830() {
        // Uses the same 32-block margin that loadedFlameBounds checks, so the box covers the
        // offset cells and their tail.
        return method_5829().method_1014(RedDeathFlameWallRules.BOUNDS_RADIUS);
    }

    /**
     * Straight-line distance summed per server tick. It drives spread, tail, flame damage and the
     * range limit.
     */
    private double distanceTraveled;
    /**
     * Bit i set means cell i still burns. The mask starts at ALL_CELLS and only ever loses bits.
     */
    private static final class_2940<Integer> LIVE_CELLS =
        class_2945.method_12791(RedDeathLavaProjectile.class, class_2943.field_13327);
    private static final class_2940<Float> TRAVEL =
        class_2945.method_12791(RedDeathLavaProjectile.class, class_2943.field_13320);
    /**
     * Network ids of targets already hit, so a target is burned at most once by this projectile
     * across all cells and ticks.
     */
    private final Set<Integer> burnedTargets = new HashSet<>();
    /**
     * Projectiles built with the same Breath share its set. An ordinary dragon damaged by one of
     * them is then skipped by the rest.
     */
    private Breath dragonBreath = new Breath();
    /**
     * Limits the impact cue to the first block hit of any cell.
     */
    private boolean impactCueSent;
    @Nullable
    private class_1923 tickTicketChunk;

    public RedDeathLavaProjectile(class_1299<? extends RedDeathLavaProjectile> type, class_1937 level) {
        super(type, level);
        this.field_51893 = 0.0;
    }

    public RedDeathLavaProjectile(class_1937 level, class_1309 owner, class_243 origin, class_243 direction) {
        this(level, owner, origin, direction, new Breath());
    }

    public RedDeathLavaProjectile(class_1937 level, class_1309 owner, class_243 origin, class_243 direction, Breath breath) {
        super(BDAEntities.RED_DEATH_LAVA_PROJECTILE.get(), owner, normalized(direction), level);
        this.dragonBreath = Objects.requireNonNull(breath);
        this.field_51893 = 0.0;
        method_33574(origin);
        // Launches along the unit direction at 3.5 blocks per tick.
        method_18799(normalized(direction).method_1021(INITIAL_SPEED));
    }

    @Override
    public void method_5773() {
        // Captured before the parent tick moves the entity, so the sweep runs from the old
        // position with the old motion.
        class_243 previous = method_19538();
        class_243 previousMotion = method_18798();
        if (method_37908() instanceof class_3218 serverLevel) {
            refreshTickTicket(serverLevel);
            // Hold still while the flame wall's surroundings are not loaded.
            if (!loadedFlameBounds(serverLevel, previous, previous.method_1019(previousMotion))) {
                // Motion is zeroed only for the parent tick, then restored, so flight resumes at
                // the same velocity once the chunks load. The lifetime check below can still end a
                // stalled projectile.
                method_18799(class_243.field_1353);
                super.method_5773();
                method_18799(previousMotion);
                if (field_6012 >= MAX_LIFETIME_TICKS) {
                    method_31472();
                }
                return;
            }
        }
        super.method_5773();
        // The parent tick may already have removed it.
        if (method_31481()) {
            return;
        }
        double previousDistance = distanceTraveled;
        distanceTraveled += previous.method_1022(method_19538());
        // Gravity is applied after the move, so it only bends the next tick's step.
        method_18799(method_18798().method_1031(0.0, -GRAVITY_PER_TICK, 0.0));

        if (method_37908() instanceof class_3218 serverLevel) {
            field_6011.method_12778(TRAVEL, (float) distanceTraveled);
            // Passes the distance from before this step, so each cell sweeps from where it was
            // placed last tick.
            advanceFlameWall(
                serverLevel,
                previous,
                previousMotion,
                previousDistance);
            if (field_6012 >= MAX_LIFETIME_TICKS || distanceTraveled >= MAX_RANGE) {
                method_31472();
            }
        }
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(LIVE_CELLS, RedDeathFlameWallRules.ALL_CELLS);
        builder.method_56912(TRAVEL, 0.0f);
    }

    public boolean flameCellAlive(int cell) {
        // For example, cell 7 tests bit 128 of the synced mask.
        return (field_6011.method_12789(LIVE_CELLS) & (1 << cell)) != 0;
    }

    public double flameDistance() {
        return field_6011.method_12789(TRAVEL);
    }

    public boolean method_31746() {
        return false;
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // A projectile loaded from save is discarded at once, so it never survives a reload.
        method_31472();
    }

    private boolean loadedFlameBounds(class_3218 level, class_243 from, class_243 to) {
        class_238 bounds = new class_238(from, to).method_1014(RedDeathFlameWallRules.BOUNDS_RADIUS);
        // Shifting right by 4 floors even negative coordinates; for example, x = −40.5 floors to
        // −41, which is chunk −3.
        for (int x = (int) Math.floor(bounds.field_1323) >> 4; x <= (int) Math.floor(bounds.field_1320) >> 4; x++) {
            for (int z = (int) Math.floor(bounds.field_1321) >> 4; z <= (int) Math.floor(bounds.field_1324) >> 4; z++) {
                if (!level.method_8393(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void advanceFlameWall(
        class_3218 level,
        class_243 previous,
        class_243 motion,
        double previousDistance
    ) {
        // Uses last tick's motion; a near-zero motion falls back to +z in normalized.
        class_243 direction = normalized(motion);
        double radius = RedDeathFlameWallRules.radius(distanceTraveled);
        int live = field_6011.method_12789(LIVE_CELLS);
        for (int cell = 0; cell < RedDeathFlameWallRules.CELLS; cell++) {
            if ((live & (1 << cell)) == 0) {
                continue;
            }

            // Starts at last tick's cell spot, pulled back along the direction by the tail (up to
            // 14 blocks), and ends at this tick's spot. Each end uses its own distance for
            // spacing, so the grid widens during the sweep.
            class_243 from = previous.method_1019(RedDeathFlameWallRules.offset(direction, cell, previousDistance))
                .method_1020(direction.method_1021(RedDeathFlameWallRules.tail(previousDistance)));
            class_243 to = method_19538().method_1019(RedDeathFlameWallRules.offset(direction, cell, distanceTraveled));
            class_239 block = level.method_17742(new class_3959(
                from,
                to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                this));
            // When the raycast finds no block, the sweep runs to the full end. Otherwise it stops
            // at the hit point, so targets behind a wall are not reached.
            class_243 end = block.method_17783() == class_239.class_240.field_1333 ? to : block.method_17784();
            // A coarse box around the whole segment grown by the radius. The exact test against
            // each target comes next.
            class_238 swept = new class_238(from, end).method_1014(radius);

            for (class_1309 target : level.method_8390(
                    class_1309.class,
                    swept,
                    this::canBurnTarget
            )) {
                if (burnedTargets.contains(target.method_5628())) {
                    continue;
                }
                boolean dragon = DragonDamageResistance.isOrdinaryDragon(target);
                if (dragon && dragonBreath.damagedDragons.contains(target.method_5667())) {
                    continue;
                }
                // Exact test of the segment against the target's box grown by the radius. It gives
                // null when the segment passes outside it.
                class_243 contact = RedDeathFlameWallRules.contact(
                    target.method_5829(),
                    from,
                    end,
                    radius);
                if (contact == null) {
                    continue;
                }
                class_243 targetPoint = RedDeathFlameWallRules.closestPoint(target.method_5829(), contact);
                // Requires a clear block line from the contact point to the nearest point on the
                // target. A blocked target is not marked, so a later tick or cell may still burn
                // it.
                if (level.method_17742(new class_3959(
                    contact,
                    targetPoint,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    this)).method_17783() != class_239.class_240.field_1333) {
                    continue;
                }
                // Marked before damage is applied, so a rejected hit still counts as burned for
                // this projectile.
                burnedTargets.add(target.method_5628());
                class_1309 owner = method_24921() instanceof class_1309 living ? living : null;
                // Only damage that the call reports as applied records the dragon and ignites the
                // target.
                if (target.method_5643(
                    RedDeathDamageSources.fire(level, this, owner),
                    RedDeathLavaRules.flameDamage(distanceTraveled, dragon)
                )) {
                    if (dragon) {
                        dragonBreath.damagedDragons.add(target.method_5667());
                    }
                    DragonDamageResistance.ignite(target, 4.0F);
                }
            }
            if (block.method_17783() != class_239.class_240.field_1333) {
                // The cell dies only after burning the targets on its path up to the hit point.
                live &= ~(1 << cell);
                if (!impactCueSent) {
                    impactCueSent = true;
                    DragonImpactDelivery.send(this, end, 4, 0.0F);
                }
            }
        }
        // The mask is written back once per tick. An empty mask ends the projectile.
        field_6011.method_12778(LIVE_CELLS, live);
        if (live == 0) {
            method_31472();
        }
    }

    public static final class Breath {
        private final Set<UUID> damagedDragons = new HashSet<>();
    }

    private boolean canBurnTarget(class_1309 target) {
        class_1297 owner = method_24921();
        // Requires a living target that is not the owner and that passes both of the owner's
        // relation checks. With no owner, only the first two checks apply.
        return target.method_5805()
            && target != owner
            && (owner == null || !owner.method_5821(target))
            && (!(owner instanceof class_1309 living) || !living.method_5722(target));
    }

    @Override
    protected boolean method_26958(class_1297 pTarget) {
        class_1297 owner = method_24921();
        if (pTarget instanceof RedDeathHitboxEntity hitbox && hitbox.parent() == owner) {
            return false;
        }
        // Every path returns false, so the parent never collides with entities. Damage comes only
        // from the cell sweep.
        return false;
    }

    @Override
    protected void method_7454(class_3966 pResult) {}

    @Override
    protected void method_7488(class_239 pResult) {}

    @Override
    protected boolean method_7468() {
        return false;
    }

    @Override
    protected float method_7466() {
        return 1.0f;
    }

    @Nullable
    @Override
    protected class_2394 method_7467() {
        return null;
    }

    @Override
    public void method_5650(class_1297.class_5529 pReason) {
        // Releases the ticket before removal, so the chunks it held are not kept loaded afterward.
        releaseTickTicket();
        super.method_5650(pReason);
    }

    private void refreshTickTicket(class_3218 pLevel) {
        class_1923 desiredChunk = method_31476();
        // The new chunk is ticketed before the old one is released, so coverage never lapses when
        // crossing a chunk border.
        pLevel.method_14178().method_17297(TICK_TICKET, desiredChunk, TICK_TICKET_RADIUS, method_5667());
        if (tickTicketChunk != null && !tickTicketChunk.equals(desiredChunk)) {
            pLevel.method_14178().method_17300(TICK_TICKET, tickTicketChunk, TICK_TICKET_RADIUS, method_5667());
        }
        tickTicketChunk = desiredChunk;
    }

    private void releaseTickTicket() {
        if (tickTicketChunk == null) {
            return;
        }
        if (method_37908() instanceof class_3218 serverLevel) {
            serverLevel.method_14178().method_17300(TICK_TICKET, tickTicketChunk, TICK_TICKET_RADIUS, method_5667());
        }
        tickTicketChunk = null;
    }

    private static class_243 normalized(class_243 pDirection) {
        // A direction with squared length under 1e-7 becomes +z, which avoids dividing by near
        // zero.
        return pDirection.method_1027() < 1.0e-7 ? new class_243(0.0, 0.0, 1.0) : pDirection.method_1029();
    }
}
