/*
 * Drives a thrown bolas that flies only a limited distance: 36 blocks when a HooliganEntity threw
 * it, 10 otherwise. Each tick, method_5773 trims the step so the flight never passes that limit.
 * On the server it also sweeps ahead for BDA dragons before the parent tick moves the entity. Any
 * hit goes through method_7488, which broadcasts status 3 for the client burst of item particles
 * and then discards the entity. method_7454 puts dragons under bolas control; any other living
 * target takes 4 damage and entrapment. The distance flown is kept in NBT.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDAItems;
import com.vallerel.common.entity.dragon.BdaDragonTargeting;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.item.BolasItem;
import com.vallerel.common.server.advancement.BDAAdvancements;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2392;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_3857;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

public final class BolasProjectile extends class_3857 {

    private static final String DISTANCE_TAG = "DistanceTraveled";

    /**
     * Blocks flown so far, summed from real position changes each tick. It is saved under
     * DISTANCE_TAG so a reloaded bolas keeps only the range it had left.
     */
    private double distanceTraveled;

    public BolasProjectile(class_1299<? extends BolasProjectile> entityType, class_1937 level) {
        super(entityType, level);
    }

    public BolasProjectile(class_1937 level, class_1309 owner) {
        super(BDAEntities.BOLAS_PROJECTILE.get(), owner, level);
    }

    @Override
    protected class_1792 method_16942() {
        return BDAItems.HOOLIGAN_BOLAS.get();
    }

    @Override
    protected boolean method_26958(class_1297 entity) {
        // Only living entities count, and only those the parent check already accepts.
        if (!(entity instanceof class_1309) || !super.method_26958(entity)) {
            return false;
        }
        // A hooligan's bolas may only hit wild dragons. A bolas from any other thrower may hit
        // whatever passed the checks above.
        return !(method_24921() instanceof HooliganEntity) || BdaDragonTargeting.isWildBdaDragon(entity);
    }

    @Override
    public void method_5773() {
        double maximumRange = maximumRange();
        // Checked before moving, so a bolas loaded from NBT with its range already used up is
        // removed at once.
        if (distanceTraveled >= maximumRange) {
            method_31472();
            return;
        }
        class_243 movement = method_18798();
        // Clamped at zero so the scale below is never negative.
        double remainingDistance = Math.max(0.0D, maximumRange - distanceTraveled);
        // Lengths are compared squared. With range 10, 8.5 flown and speed 3, 9 > 1.5² = 2.25, so
        // the velocity is cut to length 1.5 and the flight ends at exactly 10.
        if (movement.method_1027() > remainingDistance * remainingDistance) {
            method_18799(movement.method_1029().method_1021(remainingDistance));
            movement = method_18798();
        }
        // The dragon sweep runs only on the server. A hit discards the bolas, so the rest of the
        // tick, including movement, is skipped.
        if (!method_37908().field_9236 && tryHitBdaDragon(method_19538(), method_19538().method_1019(movement))) {
            return;
        }
        class_243 previousPosition = method_19538();
        super.method_5773();
        // Adds the real displacement, not the velocity, so a move cut short by a collision uses up
        // less range.
        distanceTraveled += previousPosition.method_1022(method_19538());
        if (method_37908().field_9236 && !method_31481()) {
            method_37908().method_8406(
                    new class_2392(class_2398.field_11218, method_7495()),
                    method_23317(), method_23318(), method_23321(),
                    0.0D, 0.0D, 0.0D);
        }
        // Also removes a bolas that reached its limit during this very tick, so it does not last
        // one more tick.
        if (distanceTraveled >= maximumRange && !method_31481()) {
            method_31472();
        }
    }

    /** Bolas thrown by hooligans fly farther than those thrown by anyone else. */
    private double maximumRange() {
        return method_24921() instanceof HooliganEntity ? 36.0D : 10.0D;
    }

    private boolean tryHitBdaDragon(class_243 pStart, class_243 pEnd) {
        // The search box is this bolas's box stretched along the coming step and grown by 0.3,
        // which covers every dragon the segment could meet.
        class_238 search = method_5829().method_18804(pEnd.method_1020(pStart)).method_1014(0.3D);
        class_1309 closest = null;
        class_243 closestHit = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        for (class_1309 dragon : method_37908().method_8390(class_1309.class, search,
                pDragon -> pDragon.method_5805()
                        && BdaDragonTargeting.isBdaDragon(pDragon)
                        && method_26958(pDragon))) {
            class_238 target = dragon.method_5829().method_1014(0.3D);
            // A start point already inside the grown dragon box counts as a hit right there.
            // Otherwise the hit is where the pStart–pEnd segment first enters that box, and a
            // segment that misses it gives null.
            class_243 hit = target.method_1006(pStart) ? pStart : target.method_992(pStart, pEnd).orElse(null);
            if (hit == null) {
                continue;
            }
            // Squared distance. It is only compared with other squared distances, including the
            // block check below.
            double distance = pStart.method_1025(hit);
            if (distance < closestDistance) {
                closest = dragon;
                closestHit = hit;
                closestDistance = distance;
            }
        }
        if (closest == null || closestHit == null) {
            return false;
        }
        class_239 blockHit = method_37908().method_17742(new class_3959(
                pStart, pEnd, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        // If a solid block lies nearer along the same segment, the dragon is not hit and the
        // normal tick handles the flight. The 1.0E-4 margin lets a dragon win when the two hits
        // are at the same spot.
        if (blockHit.method_17783() != class_239.class_240.field_1333
                && pStart.method_1025(blockHit.method_17784()) + 1.0E-4D < closestDistance) {
            return false;
        }
        // Handled like any other collision, so method_7454 and the removal in method_7488 both
        // run.
        method_7488(new class_3966(closest, closestHit));
        return true;
    }

    @Override
    protected void method_7454(class_3966 result) {
        super.method_7454(result);
        // Adds the distance still to cover to the hit point. A contact that would land past the
        // range does nothing.
        double impactDistance = distanceTraveled + method_19538().method_1022(result.method_17784());
        if (impactDistance > maximumRange() || !(result.method_17782() instanceof class_1309 target)) {
            return;
        }
        if (method_37908().field_9236 || !(method_24921() instanceof class_1309 thrower)) {
            return;
        }
        // Dragons never take damage here. An advancement is given only when a player's control
        // lands on an untamed tameable dragon.
        if (BdaDragonTargeting.isBdaDragon(target)) {
            boolean controlled = BdaDragonTargeting.applyBolasControl(target, thrower);
            if (controlled
                    && thrower instanceof class_3222 player
                    && target instanceof class_1321 animal
                    && !animal.method_6181()) {
                BDAAdvancements.award(player, "mighty_beast");
            }
            if (controlled && thrower instanceof HooliganEntity defender) {
                defender.confirmBolaCollision(target);
            }
            return;
        }
        // Only non-dragon living targets reach this line. They take 4 damage from the thrower and
        // are then entrapped.
        target.method_5643(method_48923().method_48811(this, thrower), 4.0F);
        BolasItem.applyEntrapment(target, thrower);
    }

    @Override
    protected void method_7488(class_239 result) {
        super.method_7488(result);
        if (!method_37908().field_9236) {
            // Status 3 is the byte that method_5711 turns into the client burst of particles.
            method_37908().method_8421(this, (byte) 3);
            method_31472();
        }
    }

    @Override
    public void method_5711(byte id) {
        if (id == 3) {
            class_2394 particle = new class_2392(class_2398.field_11218, method_7495());
            // Spawns eight item particles at the bolas's current position, each with zero
            // velocity.
            for (int i = 0; i < 8; i++) {
                method_37908().method_8406(particle, method_23317(), method_23318(), method_23321(), 0.0D, 0.0D, 0.0D);
            }
        } else {
            super.method_5711(id);
        }
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10549(DISTANCE_TAG, distanceTraveled);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        distanceTraveled = tag.method_10574(DISTANCE_TAG);
    }
}
