/*
 * Runs one plasma bolt from launch until the server removes it. Launch writes the owner's shot
 * credit, a bounded charge strength, the launch time and a mounted flag. Each tick multiplies the
 * synced velocity by TRAVEL_SPEED_SCALE for movement, then divides it back. The server also sweeps
 * the boss combat volume between the old and new positions. A collision result or boss hit calls
 * detonate, which freezes the bolt at the impact point and syncs that point to clients. It then
 * applies NightFuryPlasmaRules falloff damage to living targets and sends the impact event. While
 * detonating, clients snap to the synced point, and the server removes the bolt after
 * detonationVisualTicks.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.boss.RedDeathCombatVolume;
import com.vallerel.common.entity.boss.RedDeathHitboxEntity;
import com.vallerel.common.entity.dragon.DragonBreathSource;
import com.vallerel.common.entity.dragon.DragonDamageResistance;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.NightFuryMountedPlasmaRules;
import com.vallerel.common.server.advancement.DragonCombatProjectile;
import com.vallerel.common.server.advancement.DragonShotCredit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1668;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Night Fury plasma bolt.
 *
 * <p>The bolt detonates on its first impact and damages living entities within the splash radius.
 * Entity damage is applied on the server only; clients snap to the synced impact position.
 */
public final class NightFuryPlasmaProjectile extends class_1668 implements DragonBreathProjectile, DragonCombatProjectile {
    @Override
    public boolean method_5640(double pDistance) {
        // Accepts any distance argument below 1,048,576, which is 1024 squared.
        return pDistance < 1_048_576.0;
    }

    /** Kill credit captured from the owner at launch and kept in the saved data. */
    private DragonShotCredit shotCredit = DragonShotCredit.NONE;

    @Override
    public DragonShotCredit shotCredit() {
        return shotCredit;
    }

    /**
     * Holds the game time at launch. The -1L default marks a bolt built by the type-only
     * constructor or reloaded from saved data.
     */
    private static final class_2940<Long> BREATH_LAUNCH_TIME =
            class_2945.method_12791(NightFuryPlasmaProjectile.class, class_2943.field_39965);
    /**
     * Set only when the owner is a DragonEntity whose mountedAnatomyFrame(1.0F) was non-null at
     * launch; the flag is saved and restored.
     */
    private static final class_2940<Boolean> CANONICAL_MOUNTED_BIRTH =
            class_2945.method_12791(NightFuryPlasmaProjectile.class, class_2943.field_13323);

    public static final float DIRECT_DAMAGE = 18.0F;
    public static final float MIN_SPLASH_DAMAGE = 4.0F;
    public static final double SPLASH_RADIUS = 5.5D;
    public static final double BASE_INITIAL_SPEED = 2.65;
    /** Factor between the synced velocity and the velocity actually travelled each tick. */
    public static final double TRAVEL_SPEED_SCALE = 3.0;
    /**
     * INITIAL_SPEED is 2.65 × 3 = 7.95, the distance travelled per tick at a speed multiplier of
     * 1.
     */
    public static final double INITIAL_SPEED = BASE_INITIAL_SPEED * TRAVEL_SPEED_SCALE;
    public static final int DETONATION_VISUAL_TICKS = 7;
    /**
     * This entity event id is broadcast by detonate and recognised in method_5711.
     */
    private static final byte IMPACT_EVENT = 61;

    static final double BASE_ACCELERATION = 0.025D;

    /**
     * 0.025 × 3 = 0.075, further multiplied by the charge's speed multiplier whenever it is
     * written to field_51893.
     */
    static final double ACCELERATION = BASE_ACCELERATION * TRAVEL_SPEED_SCALE;

    /** Fire ticks held on each target while the blast damage is applied. */
    private static final int COOKED_LOOT_FIRE_TICKS = 20;

    /**
     * The impact point is synced as a whole cell plus a fractional Vector3f offset, and
     * snapToSyncedImpactPosition decodes it.
     */
    private static final class_2940<class_2338> IMPACT_CELL =
            class_2945.method_12791(NightFuryPlasmaProjectile.class, class_2943.field_13324);
    private static final class_2940<Vector3f> IMPACT_POSITION =
            class_2945.method_12791(NightFuryPlasmaProjectile.class, class_2943.field_42237);
    private static final class_2940<Boolean> DETONATING =
            class_2945.method_12791(NightFuryPlasmaProjectile.class, class_2943.field_13323);
    private static final class_2940<Float> CHARGE_STRENGTH =
            class_2945.method_12791(NightFuryPlasmaProjectile.class, class_2943.field_13320);

    /**
     * Counted separately on each side from the start of detonation; it is neither synced nor
     * saved.
     */
    private int detonationTicks;

    public NightFuryPlasmaProjectile(
            class_1299<? extends NightFuryPlasmaProjectile> entityType,
            class_1937 level) {
        super(entityType, level);
        // Uses the unscaled acceleration. It is replaced once CHARGE_STRENGTH arrives by sync or
        // is loaded from a tag.
        field_51893 = ACCELERATION;
    }

    public NightFuryPlasmaProjectile(class_1937 level, class_1309 owner, class_243 direction) {
        // The muzzle is derived from the owner through defaultMuzzlePosition.
        this(level, owner, defaultMuzzlePosition(owner, direction), direction);
    }

    public NightFuryPlasmaProjectile(class_1937 level, class_1309 owner, class_243 muzzlePosition, class_243 direction) {
        this(level, owner, muzzlePosition, direction, 0.0F);
    }

    public NightFuryPlasmaProjectile(
            class_1937 level,
            class_1309 owner,
            class_243 muzzlePosition,
            class_243 direction,
            float pChargeStrength) {
        this(BDAEntities.NIGHT_FURY_PLASMA_PROJECTILE.get(), level, owner, muzzlePosition, direction,
                pChargeStrength);
    }

    public NightFuryPlasmaProjectile(
            class_1299<? extends NightFuryPlasmaProjectile> entityType,
            class_1937 level,
            class_1309 owner,
            class_243 origin,
            class_243 direction) {
        this(entityType, level, owner, origin, direction, 0.0F);
    }

    public NightFuryPlasmaProjectile(
            class_1299<? extends NightFuryPlasmaProjectile> entityType,
            class_1937 level,
            class_1309 owner,
            class_243 origin,
            class_243 direction,
            float pChargeStrength) {
        super(entityType, owner, direction, level);
        shotCredit = DragonShotCredit.capture(owner);
        // The charge must be stored before the acceleration and velocity below, because
        // speedMultiplier reads it back from synced data.
        this.setChargeStrength(pChargeStrength);
        this.field_51893 = ACCELERATION * this.speedMultiplier();
        this.method_33574(origin);
        this.field_6011.method_12778(
                BREATH_LAUNCH_TIME,
                level.method_8510());
        this.field_6011.method_12778(
                CANONICAL_MOUNTED_BIRTH,
                owner instanceof DragonEntity dragon && dragon.mountedAnatomyFrame(1.0F) != null);
        // The stored velocity is one third of the travel speed. At multiplier 1 it has length 2.65
        // while the bolt moves 7.95 per tick. A near-zero direction falls back to (0, 0, 1), not
        // to up as in the effects class.
        this.method_18799(normalized(direction).method_1021(networkSafeInitialSpeed()));
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // Defaults: launch time -1, not mounted, zero cell and offset, not detonating, and charge
        // 0.
        builder
                .method_56912(BREATH_LAUNCH_TIME, -1L)
                .method_56912(CANONICAL_MOUNTED_BIRTH, false)
                .method_56912(IMPACT_CELL, class_2338.field_10980)
                .method_56912(IMPACT_POSITION, new Vector3f())
                .method_56912(DETONATING, false)
                .method_56912(CHARGE_STRENGTH, 0.0F);
    }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        if (CHARGE_STRENGTH.equals(key)) {
            // Keeps field_51893 in step with the charge on every side that receives it through
            // sync.
            this.field_51893 = ACCELERATION * speedMultiplier();
        }
        // Clients snap on any of the three impact keys while detonating, so whichever key arrives
        // last leaves the bolt on the final impact point.
        if (this.method_37908().field_9236 && this.isDetonating()
                && (IMPACT_CELL.equals(key) || IMPACT_POSITION.equals(key)
                || DETONATING.equals(key))) {
            this.snapToSyncedImpactPosition();
        }
    }

    @Override
    public void method_5773() {
        if (this.isDetonating()) {
            this.tickDetonation();
            return;
        }

        DragonBreathVisuals.beforeTick(this);
        // Recorded before moving, so the server's boss sweep covers exactly this tick's segment.
        class_243 previousPosition = this.method_19538();
        // The velocity is scaled up only around the superclass tick, so the synced and saved value
        // stays at one third of the travel speed.
        this.method_18799(effectiveTravelVelocity());
        super.method_5773();
        // No rescale after a hit: detonate already zeroed the velocity, and a removed bolt no
        // longer uses it.
        if (!this.method_31481() && !this.isDetonating()) {
            this.method_18799(this.method_18798().method_1021(1.0 / TRAVEL_SPEED_SCALE));
        }

        if (this.method_31481()) {
            return;
        }
        if (this.isDetonating()) {
            return;
        }
        // Clients stop after the visuals; the boss sweep and all damage are server-only.
        if (this.method_37908().field_9236) {
            DragonBreathVisuals.afterTick(this);
            return;
        }

        if (this.method_37908() instanceof class_3218 serverLevel) {
            // The boss volume is swept separately from regular collisions.
            RedDeathCombatVolume.Hit bossHit = RedDeathCombatVolume.firstHit(
                    serverLevel, previousPosition, this.method_19538(), 0.75D);
            // Because of the early returns above, the boss sweep runs only when no ordinary
            // collision already detonated the bolt this tick.
            if (bossHit != null) {
                this.detonate(serverLevel, bossHit.location(), bossHit.boss());
            }
        }
    }

    @Override
    protected boolean method_26958(class_1297 target) {
        class_1297 owner = this.method_24921();
        // Excludes the owner and anything method_5722 reports as allied to it, so the bolt never
        // collides with them.
        return target != owner
                && !(owner instanceof class_1309 livingOwner
                && livingOwner.method_5722(target))
                && super.method_26958(target);
    }

    @Override
    protected void method_7454(class_3966 result) {
        // Entity hits deal their damage through the detonation instead.
    }

    @Override
    protected void method_7488(class_239 result) {
        super.method_7488(result);
        // The isDetonating guard stops a later collision result from detonating a second time.
        // Clients learn of the detonation through synced data only.
        if (this.method_37908() instanceof class_3218 serverLevel && !this.isDetonating()) {
            class_1297 directTarget = result instanceof class_3966 entityHit
                    ? entityHit.method_17782()
                    : null;
            this.detonate(serverLevel, result.method_17784(), directTarget);
        }
    }

    @Override
    public void method_5711(byte eventId) {
        // Only the impact event is handled here; every other id goes to the superclass.
        if (eventId == IMPACT_EVENT) {
            if (this.isDetonating()) {
                this.snapToSyncedImpactPosition();
            }
        } else {
            super.method_5711(eventId);
        }
    }

    @Override
    protected boolean method_7468() {
        return false;
    }

    @Override
    protected float method_7466() {
        return 0.99F;
    }

    @Nullable
    @Override
    protected class_2394 method_7467() {
        return null;
    }

    public boolean isDetonating() {
        return this.field_6011.method_12789(DETONATING);
    }

    public float getChargeStrength() {
        // The value is bounded again on read, so every derived multiplier sees a clamped strength.
        return NightFuryMountedPlasmaRules.boundedStrength(this.field_6011.method_12789(CHARGE_STRENGTH));
    }

    public float damageMultiplier() {
        return NightFuryMountedPlasmaRules.damageMultiplier(getChargeStrength());
    }

    public float speedMultiplier() {
        return NightFuryMountedPlasmaRules.speedMultiplier(getChargeStrength());
    }

    public double initialSpeed() {
        // Equals INITIAL_SPEED × speedMultiplier.
        return BASE_INITIAL_SPEED * TRAVEL_SPEED_SCALE * speedMultiplier();
    }

    private double networkSafeInitialSpeed() {
        // Dividing by TRAVEL_SPEED_SCALE makes the stored velocity BASE_INITIAL_SPEED ×
        // speedMultiplier.
        return initialSpeed() / TRAVEL_SPEED_SCALE;
    }

    private class_243 effectiveTravelVelocity() {
        return this.method_18798().method_1021(TRAVEL_SPEED_SCALE);
    }

    public float travelEffectScale() {
        return NightFuryMountedPlasmaRules.travelEffectScale(getChargeStrength());
    }

    public float impactEffectScale() {
        return NightFuryMountedPlasmaRules.impactEffectScale(getChargeStrength());
    }

    public double splashRadius() {
        // For example, an impact scale of 1.2 gives 5.5 × 1.2 = 6.6.
        return SPLASH_RADIUS * impactEffectScale();
    }

    /** Detonation lasts longer for stronger charges. */
    private int detonationVisualTicks() {
        // Charge 0 gives 7 ticks, 0.5 gives 9, and 1 gives 11.
        return Math.round(DETONATION_VISUAL_TICKS + 4.0F * getChargeStrength());
    }

    public float getDetonationProgress(float partialTick) {
        // For example, 3 ticks plus a partial tick of 0.5 over 7 ticks gives 0.5. The clamp keeps
        // the result at 1 once the count passes the duration.
        return class_3532.method_15363(
                (detonationTicks + partialTick) / detonationVisualTicks(),
                0.0F,
                1.0F);
    }

    public static class_243 defaultMuzzlePosition(class_1309 owner, class_243 direction) {
        // Breath sources supply their own origin. Other owners fire from method_33571 plus 1.25
        // along the normalized direction.
        if (owner instanceof DragonBreathSource source) {
            return source.getBreathOrigin();
        }
        return owner.method_33571().method_1019(normalized(direction).method_1021(1.25));
    }

    private void tickDetonation() {
        if (this.method_37908().field_9236) {
            // Clients re-snap every tick, so nothing moves them off the impact point during the
            // detonation.
            this.snapToSyncedImpactPosition();
        }
        // The limit is re-read every tick, so it follows the synced charge.
        detonationTicks++;
        // Only the server removes the entity once the detonation has played out.
        if (detonationTicks >= detonationVisualTicks() && !this.method_37908().field_9236) {
            this.method_31472();
        }
    }

    private void detonate(class_3218 level, class_243 impactPosition, @Nullable class_1297 directTarget) {
        // Position and velocity are fixed first, so the bolt and its synced impact data agree.
        this.method_33574(impactPosition);
        this.method_18799(class_243.field_1353);
        class_2338 impactCell = class_2338.method_49638(impactPosition);
        this.field_6011.method_12778(IMPACT_CELL, impactCell);
        this.field_6011.method_12778(IMPACT_POSITION, ProjectileContactPoint.fraction(impactPosition, impactCell));
        // The cell and offset are written before DETONATING, but clients snap on each key, so
        // arrival order does not change the final position.
        this.field_6011.method_12778(DETONATING, true);

        class_1297 owner = this.method_24921();
        class_1309 livingOwner = owner instanceof class_1309 living ? living : null;
        // A dragon owner raises the centre damage to 1.1 times its field_23721 attribute when that
        // exceeds 18. For example, an attribute of 20 gives 22.
        float baseCenterDamage = livingOwner instanceof DragonEntity dragon
                ? Math.max(DIRECT_DAMAGE, (float)(dragon.method_45325(
                class_5134.field_23721) * 1.1D))
                : DIRECT_DAMAGE;
        float centerDamage = baseCenterDamage * damageMultiplier();
        // Both ends of the falloff scale by the same charge multiplier.
        float minimumSplashDamage = MIN_SPLASH_DAMAGE * damageMultiplier();
        double splashRadius = splashRadius();
        // The source names the bolt and its living owner; the owner is null when missing or not
        // living.
        class_1282 damageSource = this.method_48923().method_48800(this, livingOwner);
        // This is a cube of half-width splashRadius. Targets near its corners lie beyond the
        // radius and receive zero damage from the falloff.
        class_238 blastBounds = new class_238(
                impactPosition.field_1352 - splashRadius, impactPosition.field_1351 - splashRadius,
                impactPosition.field_1350 - splashRadius,
                impactPosition.field_1352 + splashRadius, impactPosition.field_1351 + splashRadius,
                impactPosition.field_1350 + splashRadius);

        // A boss hitbox part is resolved to its parent, so the parent is the one damaged.
        class_1309 resolvedDirectTarget = directTarget instanceof RedDeathHitboxEntity hitbox
                ? hitbox.parent()
                : directTarget instanceof class_1309 living ? living : null;
        // A zero-length sweep at the impact point, with the splash radius as its width, finds a
        // boss through its combat volume, separately from the box query.
        RedDeathCombatVolume.Hit bossHit = RedDeathCombatVolume.firstHit(
                level, impactPosition, impactPosition, splashRadius);
        class_1309 volumeBoss = bossHit == null ? null : bossHit.boss();
        List<class_1309> targets = new ArrayList<>(level.method_8390(
                class_1309.class, blastBounds, class_1309::method_5805));
        // The direct target and the volume boss are added only if the box query missed them, so no
        // one is hit twice. When both are added, the boss comes first.
        if (resolvedDirectTarget != null && resolvedDirectTarget.method_5805()
                && !targets.contains(resolvedDirectTarget)) {
            targets.add(0, resolvedDirectTarget);
        }
        if (volumeBoss != null && volumeBoss.method_5805() && !targets.contains(volumeBoss)) {
            targets.add(0, volumeBoss);
        }
        for (class_1309 target : targets) {
            // The owner and anything allied to it are never hit by the blast.
            if (target == livingOwner || (livingOwner != null && livingOwner.method_5722(target))) {
                continue;
            }

            // Direct and boss targets take full centre damage at distance 0. Others use the square
            // root of method_49271 from their bounding box to the impact point.
            double distance = target == resolvedDirectTarget || target == volumeBoss
                    ? 0.0
                    : Math.sqrt(target.method_5829().method_49271(impactPosition));
            float damage = NightFuryPlasmaRules.splashDamageAtDistance(
                    centerDamage, distance, splashRadius, minimumSplashDamage);
            // Targets that would take zero damage are skipped before their fire ticks are touched.
            if (damage <= 0.0F) {
                continue;
            }
            // Fire ticks are raised to at least 20 only around the damage call. A survivor gets
            // its previous value back, while a target killed by the blast keeps the raised value.
            int previousFireTicks = target.method_20802();
            target.method_20803(Math.max(previousFireTicks, COOKED_LOOT_FIRE_TICKS));

            boolean accepted = target.method_5643(damageSource, damage);
            if (target.method_5805()) {
                target.method_20803(previousFireTicks);
                // Ordinary dragons that accepted the hit are also ignited through
                // DragonDamageResistance with 4.0F.
                if (accepted && DragonDamageResistance.isOrdinaryDragon(target)) {
                    DragonDamageResistance.ignite(
                            target, 4.0F);
                }
            }
        }

        // The event and the impact delivery are sent once, after all damage.
        level.method_8421(this, IMPACT_EVENT);
        DragonImpactDelivery.send(this, impactPosition, 0, getChargeStrength());
    }

    private void snapToSyncedImpactPosition() {
        this.method_33574(ProjectileContactPoint.decode(
                this.field_6011.method_12789(IMPACT_CELL), this.field_6011.method_12789(IMPACT_POSITION)));
    }

    private static class_243 normalized(class_243 direction) {
        return direction.method_1027() < 1.0E-7 ? new class_243(0.0, 0.0, 1.0) : direction.method_1029();
    }

    private void setChargeStrength(float pChargeStrength) {
        this.field_6011.method_12778(CHARGE_STRENGTH,
                NightFuryMountedPlasmaRules.boundedStrength(pChargeStrength));
    }

    @Override
    public long breathLaunchGameTime() {
        return this.field_6011.method_12789(BREATH_LAUNCH_TIME);
    }

    @Override
    public boolean canonicalMountedBirth() {
        return this.field_6011.method_12789(CANONICAL_MOUNTED_BIRTH);
    }

    @Override
    public void method_5652(class_2487 pTag) {
        super.method_5652(pTag);
        // Launch time is not written; loading resets it to -1.
        pTag.method_10556("CanonicalMountedBirth", this.canonicalMountedBirth());
        pTag.method_10548("BDAChargeStrength", this.getChargeStrength());
        shotCredit.save(pTag);
    }

    @Override
    public void method_5749(class_2487 pTag) {
        super.method_5749(pTag);
        shotCredit = DragonShotCredit.load(pTag);
        this.field_6011.method_12778(CANONICAL_MOUNTED_BIRTH, pTag.method_10577("CanonicalMountedBirth"));
        this.field_6011.method_12778(BREATH_LAUNCH_TIME, -1L);
        // Charge is restored only when the tag has it; otherwise it keeps the 0.0F default.
        // Acceleration is then recomputed from the loaded charge.
        if (pTag.method_10545("BDAChargeStrength")) {
            this.setChargeStrength(pTag.method_10583("BDAChargeStrength"));
            this.field_51893 = ACCELERATION * speedMultiplier();
        }
    }
}
