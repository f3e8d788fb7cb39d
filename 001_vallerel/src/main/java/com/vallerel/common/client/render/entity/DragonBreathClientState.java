/*
 * Records where each dragon's mouth, and the Nadder's throat, was drawn, and uses that record to
 * shift newly launched breath projectiles so they appear to leave the mouth. Renderers call
 * capture or captureNadderThroat with the render time. launch then asks the mouth cache for the
 * owner's pose at the projectile's game time and resolves a per-projectile Launch whose offset
 * position and beforeTick add to the true position. beforeTick stores the previous drawn position
 * and fires a one-time muzzle effect for recent launches; afterTick draws a trail from that stored
 * position. When the bda.clientAudit property is set, render times are also recorded for lookup.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.projectile.DragonBreathProjectile;
import com.vallerel.common.entity.projectile.DragonBreathVisuals;
import com.vallerel.common.entity.projectile.GronckleLavaProjectile;
import com.vallerel.common.entity.projectile.NightFuryPlasmaEffects;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2398;
import net.minecraft.class_243;

/** Client-side presentation state for breath projectiles. */
public final class DragonBreathClientState implements DragonBreathVisuals.ClientHooks {
    @Override
    public void light(DragonBreathVisuals.LevelSource source) {
        DragonTransientLight.emit(source.position(), source.strength(), source.ticks());
    }

    @Override
    public void spineTrail(class_1676 projectile, class_243 previous) {
        NadderNativeEffects.trail(projectile, previous);
    }

    @Override
    public void spineImpact(class_1676 projectile, class_243 position, class_243 normal) {
        NadderNativeEffects.impact(projectile, position, normal);
    }

    /**
     * Static and shared by every instance, keyed by entity. Within this class, MOUTHS feeds the
     * launch offsets, while NADDER_THROATS is only read back through renderedNadderThroat.
     */
    private static final DragonMouthPoseCache<class_1297> MOUTHS =
            new DragonMouthPoseCache<>();

    private static final DragonMouthPoseCache<class_1297> NADDER_THROATS =
            new DragonMouthPoseCache<>();

    /**
     * Read once when the class loads. When it is false the time maps stay empty and both time
     * getters return null.
     */
    private static final boolean AUDIT = Boolean.getBoolean("bda.clientAudit");

    private static final Map<class_1297, Double> RENDER_TIMES = new WeakHashMap<>();

    private static final Map<class_1297, Double> THROAT_RENDER_TIMES = new WeakHashMap<>();

    /**
     * Belongs to each instance and is weakly keyed, so Launch records can be collected along with
     * their projectiles.
     */
    private final Map<class_1676, Launch> launches = new WeakHashMap<>();

    /** Registers a new instance as the client hooks for breath visuals. */
    public static void install() {
        DragonBreathVisuals.install(new DragonBreathClientState());
    }

    static void capture(
            class_1297 pDragon,
            float pPartialTick,
            class_243 pMuzzleOffset) {
        // The time is game time plus partial tick, the same clock that renderedMouth and position
        // use.
        MOUTHS.capture(pDragon, pDragon.method_37908(),
                pDragon.method_37908().method_8510() + pPartialTick,
                pMuzzleOffset, pDragon.method_30950(pPartialTick));
        if (AUDIT) RENDER_TIMES.put(pDragon,
                (double) pDragon.method_37908().method_8510() + pPartialTick);
    }

    public static class_243 renderedMouth(class_1309 pDragon, float pPartialTick) {
        return MOUTHS.mouth(pDragon, pDragon.method_37908(),
                pDragon.method_37908().method_8510() + pPartialTick);
    }

    public static Double renderedMouthTime(class_1297 pDragon) {
        return AUDIT ? RENDER_TIMES.get(pDragon) : null;
    }

    static void captureNadderThroat(
            DeadlyNadderEntity pDragon,
            float pPartialTick,
            class_243 pMuzzleOffset) {
        NADDER_THROATS.capture(pDragon, pDragon.method_37908(),
                pDragon.method_37908().method_8510() + pPartialTick,
                pMuzzleOffset, pDragon.method_30950(pPartialTick));
        if (AUDIT) THROAT_RENDER_TIMES.put(pDragon,
                (double) pDragon.method_37908().method_8510() + pPartialTick);
    }

    public static class_243 renderedNadderThroat(
            DeadlyNadderEntity pDragon,
            float pPartialTick) {
        return NADDER_THROATS.mouth(pDragon, pDragon.method_37908(),
                pDragon.method_37908().method_8510() + pPartialTick);
    }

    public static Double renderedNadderThroatTime(class_1297 pDragon) {
        return AUDIT ? THROAT_RENDER_TIMES.get(pDragon) : null;
    }

    /**
     * Creates the Launch on first sight from the current game time and position, then retries
     * resolve on each call until it succeeds. Projectiles that are not DragonBreathProjectile pass
     * a start time of -1, and a projectile with no owner passes a null mouth.
     */
    private Launch launch(class_1676 pProjectile) {
        long now = pProjectile.method_37908().method_8510();
        Launch launch = this.launches.computeIfAbsent(
                pProjectile,
                projectile -> new Launch(now, projectile.method_19538()));
        if (!launch.resolved) {
            long started = pProjectile instanceof DragonBreathProjectile breath
                    ? breath.breathLaunchGameTime()
                    : -1L;
            class_1297 owner = pProjectile.method_24921();
            class_243 mouth = owner == null
                    ? null
                    : MOUTHS.mouth(owner, pProjectile.method_37908(), now);
            // When canonicalMountedBirth is true, resolve uses a zero delta whatever the mouth is.
            launch.resolve(now, started, mouth,
                    pProjectile instanceof DragonBreathProjectile birthBreath
                            && birthBreath.canonicalMountedBirth());
        }
        return launch;
    }

    @Override
    public class_243 position(class_1676 pProjectile, float pPartialTick) {
        if (pProjectile instanceof NightFuryPlasmaProjectile plasma
                && plasma.isDetonating()) {
            // Detonating plasma is rendered at its own position, without the launch offset.
            return pProjectile.method_30950(pPartialTick);
        }
        // The offset is evaluated at the fractional game time, so the correction can change within
        // a tick.
        return pProjectile.method_30950(pPartialTick).method_1019(this.launch(pProjectile).offset.at(
                pProjectile.method_37908().method_8510() + pPartialTick));
    }

    @Override
    public void beforeTick(class_1676 pProjectile) {
        Launch launch = this.launch(pProjectile);
        // Saved before the tick moves the projectile, in drawn space with the offset added, to
        // serve as the trail start in afterTick.
        launch.previousPosition = pProjectile.method_19538().method_1019(
                launch.offset.at(pProjectile.method_37908().method_8510()));
        // The muzzle effect fires at most once per projectile, only after resolve and only for
        // recent launches, so a projectile first seen late gets no flash.
        if (!launch.resolved || launch.flashed) return;
        launch.flashed = true;
        if (!launch.recent) return;
        class_243 direction = pProjectile.method_18798().method_1029();
        if (pProjectile instanceof NightFuryPlasmaProjectile plasma) {
            NightFuryPlasmaEffects.spawnMuzzle(pProjectile.method_37908(),
                    launch.muzzle, direction, pProjectile.method_59922(),
                    plasma.getChargeStrength());
        } else if (pProjectile instanceof GronckleLavaProjectile) {
            DragonFireNativeEffects.origin(pProjectile, launch.muzzle, direction);
        } else {
            // Any other projectile gets six field_11240 particles at the muzzle, each moving with
            // the direction scaled by 0.15.
            for (int i = 0; i < 6; i++) {
                pProjectile.method_37908().method_8466(
                        class_2398.field_11240, true,
                        launch.muzzle.field_1352, launch.muzzle.field_1351,
                        launch.muzzle.field_1350,
                        direction.field_1352 * 0.15D,
                        direction.field_1351 * 0.15D,
                        direction.field_1350 * 0.15D);
            }
        }
    }

    @Override
    public void afterTick(class_1676 pProjectile) {
        // Projectiles for which method_31481 is true, and detonating plasma, get no trail.
        if (pProjectile.method_31481()
                || (pProjectile instanceof NightFuryPlasmaProjectile plasma
                && plasma.isDetonating())) {
            return;
        }
        Launch launch = this.launch(pProjectile);
        // Uses partial tick 1.0 for the post-tick position. If beforeTick has not run yet,
        // previous equals position and the segment has zero length.
        class_243 position = this.position(pProjectile, 1.0F);
        class_243 previous = launch.previousPosition == null
                ? position : launch.previousPosition;
        if (pProjectile instanceof NightFuryPlasmaProjectile trailPlasma) {
            NightFuryPlasmaEffects.spawnTrail(pProjectile.method_37908(),
                    position, position.method_1020(previous),
                    pProjectile.method_59922(), trailPlasma.getChargeStrength(),
                    launch.muzzle);
        } else if (pProjectile instanceof GronckleLavaProjectile) {
            DragonFireNativeEffects.trail(pProjectile, previous, position);
        } else {
            pProjectile.method_37908().method_8466(class_2398.field_11240,
                    true, position.field_1352, position.field_1351,
                    position.field_1350, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Launch state for one projectile. The offset starts at zero and the muzzle starts at the
     * position where the projectile was first seen.
     */
    static final class Launch {
        private final long firstSeen;
        private final class_243 initialPosition;
        DragonMouthPoseCache.LaunchOffset offset =
                new DragonMouthPoseCache.LaunchOffset(class_243.field_1353, 0.0D, 0.0D);
        class_243 muzzle;
        boolean recent;
        boolean resolved;
        private boolean flashed;
        private class_243 previousPosition;

        Launch(long pFirstSeen, class_243 pInitialPosition) {
            this.firstSeen = pFirstSeen;
            this.initialPosition = pInitialPosition;
            this.muzzle = pInitialPosition;
        }

        void resolve(long pNow, long pStarted, class_243 pMouth) {
            this.resolve(pNow, pStarted, pMouth, false);
        }

        void resolve(
                long pNow,
                long pStarted,
                class_243 pMouth,
                boolean pCanonicalBirth) {
            if (this.resolved) return;
            // With no launch start time, resolution waits until 3 game ticks after first sight. It
            // then resolves with recent false, so such projectiles keep a zero offset.
            if (pStarted < 0L && pNow >= this.firstSeen && pNow - this.firstSeen < 3L) return;
            this.resolved = true;
            // Recent needs first sight within the last 3 ticks and LaunchOffset.isRecent for the
            // start time. Projectiles that are not recent resolve with no correction.
            this.recent = pNow >= this.firstSeen && pNow - this.firstSeen < 3L
                    && DragonMouthPoseCache.LaunchOffset.isRecent(pNow, pStarted);
            if (!this.recent) return;

            // Canonical mounted births and a missing mouth get a zero delta. Otherwise the delta
            // points from the first-seen position to the captured mouth.
            class_243 delta = pCanonicalBirth || pMouth == null
                    ? class_243.field_1353 : pMouth.method_1020(this.initialPosition);
            DragonMouthPoseCache.LaunchOffset correction =
                    DragonMouthPoseCache.LaunchOffset.create(delta, pNow, pStarted);
            // Expiry is capped at firstSeen + 3 so the correction never outlasts the 3-tick
            // window; firstSeen 100 caps expiry at 103.0.
            this.offset = new DragonMouthPoseCache.LaunchOffset(
                    correction.offset(), correction.capturedTime(),
                    Math.min(correction.expiresAt(), this.firstSeen + 3.0D));
            // The muzzle is the first-seen position shifted by the offset at resolve time, and
            // beforeTick spawns the flash there.
            this.muzzle = this.initialPosition.method_1019(this.offset.at(pNow));
        }
    }

}
