/*
 * Fires a short-lived incendiary shell and resolves its blast. The launching constructor records
 * the shooter's credit, a launch game time in synced tracker data, and a velocity of 1.6 blocks
 * per tick. Each tick runs the breath visuals around the base projectile update, and the server
 * discards the shell after 20 ticks. When a collision is applied, the server detonates once: it
 * gathers living targets near the impact, orders and filters them, then damages, ignites and
 * shoves each one. It then reports advancement progress, stores an impact summary, sends the fire
 * effect and removes the shell. When the collision audit is on, hit checks, releases, deflections
 * and ticks are also recorded against a claimed slot.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.boss.RedDeathCombatVolume;
import com.vallerel.common.entity.boss.RedDeathHitboxEntity;
import com.vallerel.common.entity.dragon.DragonDamageResistance;
import com.vallerel.common.entity.dragon.GronckleArtilleryRules;
import com.vallerel.common.server.advancement.DragonCombatAdvancements;
import com.vallerel.common.server.advancement.DragonCombatProjectile;
import com.vallerel.common.server.advancement.DragonShotCredit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1668;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import net.minecraft.class_9109;

import org.jetbrains.annotations.Nullable;

/**
 * Incendiary shell launched by the Gronckle. It detonates on its first hit,
 * damaging, igniting and knocking back living targets around the impact.
 */
public final class GronckleLavaProjectile extends class_1668
        implements DragonBreathProjectile, DragonCombatProjectile {

    /**
     * The argument is a squared distance, so the cutoff compared here is 1024 blocks.
     */
    public boolean method_5640(double distance) {
        return distance < 1024.0 * 1024.0;
    }

    /**
     * Captured from the owner at launch, and NONE for shells built by the type-only constructor
     * until loaded data replaces it. It is saved and loaded with the entity and handed to
     * advancement tracking on impact.
     */
    private DragonShotCredit shotCredit = DragonShotCredit.NONE;

    @Override
    public DragonShotCredit shotCredit() { return shotCredit; }

    /**
     * Synced launch game time. The value -1 means unknown; it is both the tracker default and the
     * value after loading.
     */
    private static final class_2940<Long> BREATH_LAUNCH_TIME =
            class_2945.method_12791(GronckleLavaProjectile.class, class_2943.field_39965);

    /**
     * Set by the first server-side applied collision, so a shell detonates at most once even if
     * more collisions arrive before it is removed.
     */
    private boolean impacted;
    /**
     * Holds the impact point only while the blast is being applied and is null at every other
     * time. detonate clears it in a finally block.
     */
    @Nullable
    private class_243 activeBlastOrigin;
    /**
     * Stays 0 until claimed. The first audited tick or release claims it lazily, and it is reused
     * after that.
     */
    private int collisionAuditSlot;
    /**
     * Ensures a release is reported to the audit at most once per shell.
     */
    private boolean collisionAuditReleaseObserved;
    /**
     * Summary of the detonation; it stays null until the shell has exploded.
     */
    @Nullable
    private ImpactObservation impactObservation;

    @Nullable
    public class_243 activeBlastOrigin() {
        return activeBlastOrigin;
    }

    @Nullable
    public ImpactObservation impactObservation() {
        return impactObservation;
    }

    /**
     * affectedTargets includes targets that refused the damage, while damagedTargets counts only
     * those actually hurt.
     */
    public record ImpactObservation(int entityTick, class_243 position,
                                    @Nullable UUID directTarget,
                                    int affectedTargets, int damagedTargets) {}

    public GronckleLavaProjectile(class_1299<? extends GronckleLavaProjectile> type, class_1937 level) {
        super(type, level);
        // Acceleration power 0 stops the base projectile from adding speed each tick.
        this.field_51893 = 0.0;
    }

    /**
     * The direction is normalized with a +Z fallback for a near-zero vector. The position is set
     * to origin, and the velocity becomes that unit direction scaled to 1.6. With drag 1.0 and no
     * acceleration, the shell covers about 20 × 1.6 = 32 blocks before its age limit.
     */
    public GronckleLavaProjectile(class_1937 level, class_1309 owner, class_243 origin, class_243 direction) {
        super(BDAEntities.GRONCKLE_LAVA_PROJECTILE.get(), owner, normalized(direction), level);
        this.shotCredit = DragonShotCredit.capture(owner);
        this.field_51893 = 0.0;
        method_33574(origin);
        field_6011.method_12778(BREATH_LAUNCH_TIME, level.method_8510());
        method_18799(normalized(direction).method_1021(1.6));
    }

    /**
     * The audit frame is opened before the base update and always closed in finally. completed
     * stays false if the update or the visuals throw, so the audit can tell an aborted tick from a
     * finished one.
     */
    @Override
    public void method_5773() {
        DragonBreathVisuals.beforeTick(this);
        SpineCollisionAudit.Frame collisionFrame = null;
        if (SpineCollisionAudit.LAVA_ENABLED && !method_37908().field_9236) {
            if (collisionAuditSlot == 0) {
                collisionAuditSlot = SpineCollisionAudit.claim(this);
            }
            collisionFrame = SpineCollisionAudit.begin(this, collisionAuditSlot);
        }
        boolean completed = false;
        try {
            super.method_5773();
            DragonBreathVisuals.afterTick(this);
            // Server-side lifetime of 20 ticks. A shell that hits nothing is removed here without
            // detonating.
            if (!method_37908().field_9236 && field_6012 >= 20) method_31472();
            completed = true;
        } finally {
            SpineCollisionAudit.finish(collisionFrame, completed);
        }
    }

    /**
     * Reports only on the server, only when lava auditing is on, and only once. It claims an audit
     * slot if no tick has done so yet.
     */
    public void observeAutonomousRelease(class_1309 target) {
        if (!SpineCollisionAudit.LAVA_ENABLED || method_37908().field_9236
                || collisionAuditReleaseObserved) {
            return;
        }
        collisionAuditReleaseObserved = true;
        if (collisionAuditSlot == 0) {
            collisionAuditSlot = SpineCollisionAudit.claim(this);
        }
        SpineCollisionAudit.lavaRelease(this, target, collisionAuditSlot);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // The default of -1 matches the unknown-launch marker set after loading.
        builder.method_56912(BREATH_LAUNCH_TIME, -1L);
    }

    @Override
    public long breathLaunchGameTime() { return field_6011.method_12789(BREATH_LAUNCH_TIME); }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        shotCredit.save(tag);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        shotCredit = DragonShotCredit.load(tag);
        // The launch time is not written, so a reloaded shell reports -1 rather than a time from
        // before the save.
        field_6011.method_12778(BREATH_LAUNCH_TIME, -1L);
    }

    @Override
    protected boolean method_26958(class_1297 target) {
        class_1297 owner = method_24921();
        if (!SpineCollisionAudit.observing(this)) {
            return target != owner && !(owner instanceof class_1309 living && living.method_5722(target))
                    && super.method_26958(target);
        }
        boolean ownerMatch = target == owner;
        boolean alliancePredicate = !ownerMatch && owner instanceof class_1309;
        boolean allied = alliancePredicate && ((class_1309) owner).method_5722(target);
        Boolean projectilePredicate = (ownerMatch || allied)
                ? null
                : super.method_26958(target);
        boolean accepted = Boolean.TRUE.equals(projectilePredicate);
        SpineCollisionAudit.predicate(this, target, ownerMatch, alliancePredicate,
                allied, projectilePredicate, accepted);
        return accepted;
    }

    /**
     * Entity hits deal no damage here; all damage comes from the blast started in method_7488.
     */
    @Override
    protected void method_7454(class_3966 result) {}

    /**
     * Base collision handling runs first, followed by the server-only detonation that runs once.
     * An entity hit passes the struck entity as the direct target, and a block hit passes null.
     */
    @Override
    protected void method_7488(class_239 result) {
        SpineCollisionAudit.appliedHit(this, result);
        super.method_7488(result);
        if (!(method_37908() instanceof class_3218 serverLevel) || impacted) return;
        impacted = true;
        class_1297 directTarget = result instanceof class_3966 entityHit
                ? entityHit.method_17782()
                : null;
        detonate(serverLevel, result, directTarget);
    }

    /**
     * Records the base deflection result in the audit and returns it unchanged.
     */
    @Override
    protected class_9109 method_59860(class_239 result) {
        class_9109 deflection =
                super.method_59860(result);
        SpineCollisionAudit.deflection(this, deflection);
        return deflection;
    }

    protected boolean method_7468() { return false; }

    /**
     * A drag factor of 1.0 keeps the speed constant from tick to tick.
     */
    protected float method_7466() { return 1.0f; }

    /**
     * The base trail particle is used only when the breath visuals do not draw their own.
     */
    @Nullable
    protected class_2394 method_7467() {
        return DragonBreathVisuals.handlesParticles(this) ? null : class_2398.field_11240;
    }

    /**
     * Vectors with a squared length under 1e-7 fall back to +Z, so callers always get a unit
     * vector; for example, (0,0,0) becomes (0,0,1).
     */
    private static class_243 normalized(class_243 direction) {
        return direction.method_1027() < 1.0E-7
                ? new class_243(0.0, 0.0, 1.0)
                : direction.method_1029();
    }

    /**
     * Exposes the impact point through activeBlastOrigin only for the duration of applyImpact, and
     * clears it even if applyImpact throws.
     */
    private void detonate(class_3218 level, class_239 result, @Nullable class_1297 directTarget) {
        activeBlastOrigin = result.method_17784();
        try {
            applyImpact(level, result, directTarget);
        } finally {
            activeBlastOrigin = null;
        }
    }

    private void applyImpact(class_3218 level, class_239 result, @Nullable class_1297 directTarget) {
        class_243 impact = result.method_17784();
        class_1297 owner = method_24921();
        class_1309 living = owner instanceof class_1309 value ? value : null;
        // Fire-style damage attributed to this shell and, when the owner is a living entity, to
        // that owner.
        class_1282 source = method_48923().method_48800(this, living);
        double radius = 3.75;
        // A cube reaching 3.75 blocks from the impact along each axis, 7.5 blocks wide. Entities
        // near its corners can lie farther than 3.75, and the distance given to the profile
        // reflects that.
        class_238 box = new class_238(impact, impact).method_1014(radius);
        // A struck boss hitbox part is swapped for its parent boss, so the damage lands on the
        // boss itself.
        class_1309 resolvedDirectTarget = directTarget instanceof RedDeathHitboxEntity hitbox
                ? hitbox.parent()
                : directTarget instanceof class_1309 livingDirectTarget ? livingDirectTarget : null;
        List<class_1309> candidates =
                new ArrayList<>(level.method_8390(class_1309.class, box, class_1309::method_5805));
        // The direct target is added even when the box query missed it, so the struck entity is
        // always considered while alive.
        if (resolvedDirectTarget != null && resolvedDirectTarget.method_5805()
                && !candidates.contains(resolvedDirectTarget)) {
            candidates.add(resolvedDirectTarget);
        }
        // The boss volume is tested separately with the same radius. The boss joins only when the
        // impact has a clear line to the volume hit location.
        RedDeathCombatVolume.Hit bossHit = RedDeathCombatVolume.firstHit(level, impact, impact, radius);
        class_1309 volumeBoss = bossHit != null
                && hasImpactLineOfSight(level, impact, bossHit.location())
                ? bossHit.boss()
                : null;
        if (volumeBoss != null && !candidates.contains(volumeBoss)) {
            candidates.add(volumeBoss);
        }
        // Direct target first, then the boss volume, then nearest bounding boxes.
        candidates.sort(Comparator.comparingDouble(target -> target == resolvedDirectTarget
                ? -1.0
                : target == volumeBoss
                ? bossHit.distanceSquared()
                : target.method_5829().method_49271(impact)));
        int affectedTargets = 0;
        int damagedTargets = 0;
        HashSet<UUID> damagedHostiles = new HashSet<>();
        for (class_1309 target : candidates) {
            // Caps the blast at 12 targets that pass every check. Because candidates are sorted,
            // the farthest ones are left out. Targets skipped by the checks below do not count
            // toward the cap.
            if (affectedTargets >= 12) break;
            // Owner, riders of the owner, teammates and, for a mob owner, anything it cannot
            // target are all handed to the rules, which decide whether the target may be affected.
            boolean passenger = owner != null && owner.method_5685().contains(target);
            boolean allied = living != null && living.method_5722(target);
            boolean attackable = !(living instanceof class_1308 mob) || mob.method_18395(target);
            if (!GronckleArtilleryRules.canAffect(target.method_5805(), target == owner,
                    passenger, allied, attackable)) {
                continue;
            }
            // Only the direct target and the already-checked boss skip the wall check. Every other
            // candidate needs a clear block ray from the impact to its eyes.
            if (target != resolvedDirectTarget && target != volumeBoss
                    && !hasImpactLineOfSight(level, impact, target)) continue;
            // The direct target counts as distance 0. The boss uses the distance to its volume
            // hit, and others use the distance to the nearest point of their box; a box whose
            // nearest face is 2 blocks away gives 2.0.
            double distance = target == resolvedDirectTarget
                    ? 0.0
                    : target == volumeBoss
                    ? Math.sqrt(bossHit.distanceSquared())
                    : Math.sqrt(target.method_5829().method_49271(impact));
            GronckleArtilleryRules.Impact profile = GronckleArtilleryRules.impact(distance);
            if (!profile.active()) continue;
            // Counted before damage, so a target that refuses the damage still uses one of the 12
            // slots but gets no fire or knockback.
            affectedTargets++;
            // Health before the hit lets the advancement code tell whether a hostile was really
            // hurt. Each such hostile is recorded once by UUID.
            float vitalityBefore = DragonCombatAdvancements.vitality(target);
            if (!target.method_5643(source, profile.damage())) continue;
            damagedTargets++;
            DragonDamageResistance.ignite(target, 4.0F);
            if (DragonCombatAdvancements.damagedHostile(target, vitalityBefore)) {
                damagedHostiles.add(target.method_5667());
            }
            // Knockback points horizontally from the impact to the target's box centre. A centre 2
            // east and 1 above gives (2,0,0), which normalizes to (1,0,0). A centre straight above
            // or below falls back to the shell's horizontal travel, and to +Z if that is zero too.
            class_243 away = target.method_5829().method_1005().method_1020(impact);
            class_243 horizontal = new class_243(away.field_1352, 0.0, away.field_1350);
            if (horizontal.method_1027() < 1.0E-7) {
                class_243 travel = method_18798();
                horizontal = new class_243(travel.field_1352, 0.0, travel.field_1350);
            }
            horizontal = normalized(horizontal);
            target.method_5762(horizontal.field_1352 * profile.horizontalKnockback(),
                    profile.verticalKnockback(),
                    horizontal.field_1350 * profile.horizontalKnockback());
        }
        DragonCombatAdvancements.artilleryImpact(level, shotCredit, impact, damagedHostiles);
        impactObservation = new ImpactObservation(field_6012, impact,
                directTarget == null ? null : directTarget.method_5667(),
                affectedTargets, damagedTargets);
        DragonImpactDelivery.sendFire(this, result, 1);
        method_31472();
    }

    /**
     * Line of sight to a living target is measured to its eye position.
     */
    private boolean hasImpactLineOfSight(class_3218 level, class_243 impact,
                                         class_1309 target) {
        return hasImpactLineOfSight(level, impact, target.method_33571());
    }

    /**
     * The ray starts 0.08 blocks from the impact toward the target so it does not begin inside the
     * surface just struck. It uses block collision shapes, ignores fluids, and counts as clear
     * only when it hits nothing. A target point at the impact itself always counts as visible.
     */
    private boolean hasImpactLineOfSight(class_3218 level, class_243 impact,
                                         class_243 targetPoint) {
        class_243 towardTarget = targetPoint.method_1020(impact);
        if (towardTarget.method_1027() < 1.0E-7) return true;
        class_243 start = impact.method_1019(towardTarget.method_1029().method_1021(0.08));
        return level.method_17742(new class_3959(start, targetPoint, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }
}
