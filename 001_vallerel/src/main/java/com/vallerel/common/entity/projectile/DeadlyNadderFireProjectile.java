/*
 * Moves a dragon fire shot in a straight line at 2.15 blocks per tick, with no acceleration and
 * drag 1.0, and the server removes it once it is 45 ticks old. Owners and their teammates are
 * never hit. An ordinary shot damages and ignites only the entity it touches. A shot built with a
 * crowd primary target skips that single hit. Instead, at its first impact it damages up to eight
 * entities near the impact point that DragonCrowdCombat.isAttacker accepts. The launch game time
 * lives in tracked data. The shot credit, burst flag and primary UUID go to NBT.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.DeadlyNadderRules;
import com.vallerel.common.entity.dragon.DragonCrowdCombat;
import com.vallerel.common.entity.dragon.DragonDamageResistance;
import com.vallerel.common.server.advancement.DragonCombatAdvancements;
import com.vallerel.common.server.advancement.DragonCombatProjectile;
import com.vallerel.common.server.advancement.DragonShotCredit;

import java.util.Comparator;
import java.util.UUID;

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

import org.jetbrains.annotations.Nullable;

public final class DeadlyNadderFireProjectile extends class_1668
        implements DragonBreathProjectile, DragonCombatProjectile {

    @Override
    public boolean method_5640(double distance) {
        // The threshold is a squared distance: 1,048,576 is 1024², so the shot is rendered out to
        // 1024 blocks.
        return distance < 1_048_576.0D;
    }

    @Override
    public long breathLaunchGameTime() {
        return field_6011.method_12789(BREATH_LAUNCH_TIME);
    }

    /**
     * Captured from the owner at launch and passed to the advancement logic for each damaging hit.
     */
    private DragonShotCredit shotCredit = DragonShotCredit.NONE;

    @Override
    public DragonShotCredit shotCredit() {
        return shotCredit;
    }
    /**
     * Reach of the crowd burst, in blocks, from the impact point to a target's bounding box.
     */
    public static final double CROWD_BURST_RADIUS = 2.0D;

    private static final class_2940<Long> BREATH_LAUNCH_TIME =
            class_2945.method_12791(DeadlyNadderFireProjectile.class, class_2943.field_39965);
    /** True for a shot that must burst at its first impact. */
    private boolean crowdBurst;

    /**
     * Keeps a second collision from bursting again. It is not saved, and loading clears it.
     */
    private boolean burstImpacted;

    @Nullable
    private UUID crowdPrimaryTarget;

    public DeadlyNadderFireProjectile(
            class_1299<? extends DeadlyNadderFireProjectile> pType,
            class_1937 pLevel) {
        super(pType, pLevel);
        // Zero acceleration. Together with drag 1.0 in method_7466, this keeps the launch speed
        // constant.
        field_51893 = 0.0D;
    }

    public DeadlyNadderFireProjectile(
            class_1937 pLevel,
            class_1309 pOwner,
            class_243 pOrigin,
            class_243 pDirection) {
        this(pLevel, pOwner, pOrigin, pDirection, null);
    }

    public DeadlyNadderFireProjectile(
            class_1937 pLevel,
            class_1309 pOwner,
            class_243 pOrigin,
            class_243 pDirection,
            @Nullable class_1309 pCrowdPrimary) {
        super(
                BDAEntities.DEADLY_NADDER_FIRE_PROJECTILE.get(),
                pOwner,
                normalized(pDirection),
                pLevel);
        shotCredit = DragonShotCredit.capture(pOwner);
        crowdBurst = pCrowdPrimary != null;
        crowdPrimaryTarget = pCrowdPrimary == null ? null : pCrowdPrimary.method_5667();
        // Set again after the parent constructor so the shot never speeds itself up.
        field_51893 = 0.0D;
        method_33574(pOrigin);
        field_6011.method_12778(BREATH_LAUNCH_TIME, pLevel.method_8510());
        // The launch speed is set straight from the unit direction, so it is always 2.15 blocks
        // per tick.
        method_18799(normalized(pDirection).method_1021(2.15D));
    }

    @Override
    public void method_5773() {
        DragonBreathVisuals.beforeTick(this);
        super.method_5773();
        DragonBreathVisuals.afterTick(this);
        // The age limit applies only on the server. Clients see the removal through normal entity
        // sync.
        if (!method_37908().field_9236 && field_6012 >= 45) {
            method_31472();
        }
    }

    @Override
    protected void method_5693(class_2945.class_9222 pBuilder) {
        super.method_5693(pBuilder);
        // -1 marks a shot with no known launch time. Loading from NBT resets it to this value too.
        pBuilder.method_56912(BREATH_LAUNCH_TIME, -1L);
    }

    @Override
    public void method_5652(class_2487 pTag) {
        super.method_5652(pTag);
        shotCredit.save(pTag);
        pTag.method_10556("BdaCrowdFireBurst", crowdBurst);
        // The key is removed when there is no primary target, so stale data in a reused tag cannot
        // become a target on load.
        if (crowdPrimaryTarget != null) pTag.method_25927("BdaCrowdFirePrimary", crowdPrimaryTarget);
        else pTag.method_10551("BdaCrowdFirePrimary");
    }

    @Override
    public void method_5749(class_2487 pTag) {
        super.method_5749(pTag);
        shotCredit = DragonShotCredit.load(pTag);
        field_6011.method_12778(BREATH_LAUNCH_TIME, -1L);
        crowdBurst = pTag.method_10577("BdaCrowdFireBurst");
        crowdPrimaryTarget = pTag.method_25928("BdaCrowdFirePrimary")
                ? pTag.method_25926("BdaCrowdFirePrimary") : null;
        burstImpacted = false;
    }

    @Override
    protected boolean method_26958(class_1297 pTarget) {
        class_1297 owner = method_24921();
        // Rejects the owner and, when the owner is living, its teammates before the parent check.
        return pTarget != owner
                && (!(owner instanceof class_1309 livingOwner)
                        || !livingOwner.method_5722(pTarget))
                && super.method_26958(pTarget);
    }

    @Override
    protected void method_7454(class_3966 pResult) {
        super.method_7454(pResult);
        // Burst shots return here without damaging. They deal all their damage through
        // burstAtImpact, which runs after this method inside method_7488.
        if (method_37908().field_9236 || crowdBurst) return;
        class_1309 owner = method_24921() instanceof class_1309 living ? living : null;
        class_1297 target = pResult.method_17782();
        // Checks the owner and teammates again, since entity hits can reach this method without
        // going through method_26958.
        if (target == owner || owner != null && owner.method_5722(target)) return;
        applyFireDamage(target, owner);
    }

    private void applyFireDamage(class_1297 target, @Nullable class_1309 owner) {
        float vitalityBefore = DragonCombatAdvancements.vitality(target);
        // Advancement credit and a 5-unit ignite follow only when the damage call reports the hit
        // landed.
        if (target.method_5643(method_48923().method_48800(this, owner), DeadlyNadderRules.FIRE_DAMAGE)) {
            DragonCombatAdvancements.nadderDamage(target, vitalityBefore, shotCredit, "fire");
            DragonDamageResistance.ignite(target, 5.0F);
        }
    }

    @Override
    protected void method_7488(class_239 pResult) {
        super.method_7488(pResult);
        if (!(method_37908() instanceof class_3218 serverLevel)) return;
        // Runs for every impact, on blocks or entities, before any burst or removal.
        DragonImpactDelivery.sendFire(this, pResult, 2);
        if (crowdBurst && !burstImpacted) {
            burstImpacted = true;
            burstAtImpact(serverLevel, pResult);
        }
        method_31472();
    }

    private void burstAtImpact(class_3218 level, class_239 result) {
        // A burst needs a living mob owner. Any other owner ends the shot with no area damage.
        if (!(method_24921() instanceof class_1308 owner) || !owner.method_5805()) return;
        class_1309 primary = crowdPrimaryTarget != null
                && level.method_14190(crowdPrimaryTarget) instanceof class_1309 living ? living : null;
        class_243 impact = result.method_17784();
        // The line-of-sight ray starts 0.01 blocks back along the flight path, so it does not
        // begin inside the surface just hit.
        class_243 rayStart = impact.method_1020(method_18798().method_1029().method_1021(0.01D));
        class_1297 direct = result instanceof class_3966 hit ? hit.method_17782() : null;
        int affected = 0;
        // The entity hit directly is checked for the burst without any line-of-sight test, and it
        // counts toward the cap of eight.
        if (direct instanceof class_1309 living
                && DragonCrowdCombat.isAttacker(owner, primary, living)) {
            applyFireDamage(living, owner);
            affected++;
        }
        // Candidates are those whose box lies within 2 blocks of the impact, so squared distance ≤
        // 4. They are sorted nearest first, so the cap keeps the closest ones.
        class_238 bounds = new class_238(impact, impact).method_1014(CROWD_BURST_RADIUS);
        for (class_1309 target : level.method_8390(class_1309.class, bounds, candidate ->
                candidate != direct
                        && DragonCrowdCombat.isAttacker(owner, primary, candidate)
                        && candidate.method_5829().method_49271(impact) <= CROWD_BURST_RADIUS * CROWD_BURST_RADIUS).stream()
                .sorted(Comparator.comparingDouble(candidate -> candidate.method_5829().method_49271(impact)))
                .toList()) {
            if (affected >= 8) break;
            // Skips a candidate when a solid block stands between the impact and the center of its
            // box.
            if (level.method_17742(new class_3959(rayStart, target.method_5829().method_1005(),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17783()
                    != class_239.class_240.field_1333) continue;
            applyFireDamage(target, owner);
            affected++;
        }
    }

    protected boolean method_7468() {
        return false;
    }

    protected float method_7466() {
        return 1.0F;
    }

    @Nullable
    @Override
    protected class_2394 method_7467() {
        // No particles of its own while DragonBreathVisuals draws the shot. Otherwise the parent
        // trail uses this particle type.
        return DragonBreathVisuals.handlesParticles(this) ? null : class_2398.field_11240;
    }

    private static class_243 normalized(class_243 pDirection) {
        // A near-zero direction would not normalize, so it falls back to the unit vector (0, 0,
        // 1).
        return pDirection.method_1027() < 1.0E-7D ? new class_243(0.0D, 0.0D, 1.0D) : pDirection.method_1029();
    }
}
