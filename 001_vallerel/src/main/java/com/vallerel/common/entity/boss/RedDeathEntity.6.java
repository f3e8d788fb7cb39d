package com.vallerel.common.entity.boss;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.DragonDamageResistance;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.projectile.RedDeathLavaProjectile;
import com.vallerel.common.entity.projectile.RedDeathLavaRules;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class RedDeathEntity extends class_1588 implements BlueEntity, class_1432, DragonAnimationDiagnosticSource, DragonNavigationAccess, DragonAwarenessAccess {
    private static final double PURSUIT_APPROACH_TURN_RADIANS = Math.toRadians(10.0);

    private static final class_2940<Float> FIRE_YAW = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);
    private static final class_2940<Float> FIRE_PITCH = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);

    private static final class_2940<Integer> FIRE_POSE_TICK = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13327);

    private class_2338 arenaCenter;
    private int phaseTicks;
    private int phaseAge;
    private int fireBreathCooldown;
    private int biteCooldown;
    private RedDeathLavaProjectile.Breath dragonBreath = new RedDeathLavaProjectile.Breath();
    private int roarCooldown;
    private long roarSoundCount;

    private double orbitAngle;
    private double orbitAltitudeOffset;
    private int orbitDirection = 1;

    private boolean combatDescentCommitted;
    private int coverEscapeTicks;
    private RedDeathBehaviorRules.Attack lastAttack = RedDeathBehaviorRules.Attack.NONE;

    private class_243 fireAimPoint = class_243.field_1353;

    private class_243 fireAimDirection = class_243.field_1353;

    private boolean fireAimLocked;

    private class_243 biteAimPoint = class_243.field_1353;

    private class_243 biteApproachDirection = class_243.field_1353;

    private boolean biteHitConsumed;

    private boolean biteConnected;

    private boolean biteSnapTelegraphed;
    private long homeReturnStartedGameTime = -1L;
    private long lineOfSightCacheGameTime = Long.MIN_VALUE;

    @Nullable
    private UUID lineOfSightCacheTargetId;
    private boolean flameLineOfSightComputed;
    private boolean flameLineOfSightClear;
    private boolean attackLineOfSightComputed;
    private void tickBite(class_3218 pLevel, @Nullable class_1309 pTarget) {
        if (pTarget == null || !pTarget.method_5805()) {
            combatDescentCommitted = false;
            biteHitConsumed = true;
            biteSnapTelegraphed = false;
            biteApproachDirection = class_243.field_1353;
            setPhase(CombatPhase.RECOVER, 26);
            return;
        }

        // The aim point and approach direction are refreshed only through phase age 30; after that
        // they freeze, so the snap at 36 and the hit window at 38 to 42 commit to where the target
        // was predicted to be.
        if (phaseAge <= 30) {
            // Lead time shrinks as the phase advances: at age 0 the prediction looks 40 ticks
            // ahead, at age 30 only 10.
            biteAimPoint = predictedBiteAimPoint(pTarget, 40 - phaseAge);
            biteApproachDirection = RedDeathCombatRules.stablePursuitApproachDirection(
                    method_19538(),
                    biteAimPoint,
                    biteApproachDirection,
                    PURSUIT_APPROACH_TURN_RADIANS
            );
        }
        method_5988().method_6230(
                biteAimPoint.field_1352,
                biteAimPoint.field_1351,
                biteAimPoint.field_1350,
                6.0F,
                4.0F
        );

        class_243 biteTravel = rootPositionForBite(
                biteAimPoint.method_1031(0.0D, biteMouthHeightAboveTarget(pTarget), 0.0D)
        );
        flyPressureTo(pLevel, biteTravel, pTarget, 0.4829999849200248, biteRootAltitudeOffset(pTarget));

        if (phaseAge == 26) {
            telegraphBiteSnap(pLevel);
        }

        // The flag makes the loud snap play once; it is also set when the bite is abandoned or
        // finished so the next bite starts clean only after those paths clear it.
        if (phaseAge == 36 && !biteSnapTelegraphed) {
            playBiteSnap(pLevel);
            biteSnapTelegraphed = true;
        }

        // Contact is tested on every tick from 38 to 42 inclusive, but biteHitConsumed stops the
        // check after the first connection, so a bite lands at most once per phase.
        if (phaseAge >= 38 && phaseAge <= 42 && !biteHitConsumed) {
            class_243 mouth = biteOrigin();
            // A mounted target counts as contacted when only its living root vehicle is within
            // reach, so riders cannot dodge by sitting on a large mount. The self and same-entity
            // checks stop the dragon from biting itself or counting the target twice.
            boolean mountContact = pTarget.method_5668() instanceof class_1309 mount
                    && mount != pTarget
                    && mount != this
                    && hasBiteContact(pLevel, mouth, mount);
            if (hasBiteContact(pLevel, mouth, pTarget) || mountContact) {
                biteHitConsumed = true;
                // Math.max keeps any longer cooldown already in place rather than shortening it.
                biteCooldown = Math.max(biteCooldown, 80);
                biteConnected = applyBiteDamageToTargetAndMount(pTarget, mouth);
            }
        }

        // Once the window has passed the bite is marked spent even if nothing was hit, so no late
        // contact can land during the remaining phase ticks.
        if (phaseAge > 42) {
            biteHitConsumed = true;
        }

        if (countDownPhase()) {
            // A missed bite goes into cover escape instead of recovering, and skips the resets
            // below; beginCoverEscape is expected to handle the phase change.
            if (!biteConnected) {
                beginCoverEscape(pLevel, pTarget.method_5667(), biteAimPoint);
                return;
            }
            combatDescentCommitted = false;
            biteApproachDirection = class_243.field_1353;
            biteSnapTelegraphed = false;
            biteCooldown = Math.max(biteCooldown, 44);
            setPhase(CombatPhase.RECOVER, 26);
        }
    }

    private boolean mouthFaces(class_243 pTarget, double pMaximumAngleRadians) {
        class_243 mouth = biteOrigin();
        // Within 14 blocks the mouth counts as facing regardless of angle, matching the bite reach
        // used in hasBiteContact, so close targets never fail on heading alone.
        if (mouth.method_1025(pTarget) <= 14.0D * 14.0D) {
            return true;
        }
        return RedDeathCombatRules.mouthFacesTarget(
                mouth,
                RedDeathBitePose.worldHitForward(field_6283),
                pTarget,
                pMaximumAngleRadians
        );
    }

    private boolean applyBiteDamageToTargetAndMount(class_1309 pTarget, class_243 pOrigin) {
        if (!(method_37908() instanceof class_3218 level)) {
            return false;
        }
        class_1282 source = RedDeathDamageSources.bite(method_37908(), this);
        class_1297 rootVehicle = pTarget.method_5668();
        // The target is re-tested for contact here because the caller may have fired on mount
        // contact only; in that case only the mount takes damage.
        boolean damaged = hasBiteContact(level, pOrigin, pTarget)
                && applyBiteDamage(
                        pTarget,
                        source,
                        DragonDamageResistance.isOrdinaryDragon(pTarget) ? 28.0F : 38.0F,
                        pOrigin
                );
        if (rootVehicle instanceof class_1309 mount
                && mount != pTarget
                && mount != this
                && hasBiteContact(level, pOrigin, mount)) {
            // The |= keeps the result true when either the rider or the mount took damage.
            damaged |= applyBiteDamage(mount, source, 28.0F, pOrigin);
        }
        return damaged;
    }

    private boolean hasBiteContact(class_3218 pLevel, class_243 pOrigin, class_1309 pVictim) {
        if (!pVictim.method_5805()) {
            return false;
        }
        class_238 body = pVictim.method_5829();
        // Clamping the mouth position into the victim's bounding box gives the closest point of
        // its body, so a large victim can be reached at its edge instead of its centre. For
        // example, a mouth 10 blocks outside one face of a box is 10 blocks from its contact point
        // even if the box centre is 15 away.
        class_243 contact = new class_243(
                class_3532.method_15350(pOrigin.field_1352, body.field_1323, body.field_1320),
                class_3532.method_15350(pOrigin.field_1351, body.field_1322, body.field_1325),
                class_3532.method_15350(pOrigin.field_1350, body.field_1321, body.field_1324)
        );
        // Reach is compared squared: 14 squared is 196. Blocks between the mouth and the contact
        // point, or unloaded chunks along the way, stop the bite.
        return pOrigin.method_1025(contact)
                <= 14.0D * 14.0D
                && hasClearLoadedLineOfSight(pLevel, pOrigin, contact);
    }

    private boolean applyBiteDamage(class_1309 pTarget, class_1282 pSource, float pDamage, class_243 pOrigin) {
        // No knockback is applied when the hurt call reports no damage taken, for example during
        // invulnerability frames.
        if (!pTarget.method_5643(pSource, pDamage)) {
            return false;
        }

        class_243 away = pTarget.method_19538().method_1020(pOrigin);
        // Negated components because the knockback call pushes away from the given direction; this
        // pushes the victim away from the mouth with strength 2.
        pTarget.method_6005(2.0D, -away.field_1352, -away.field_1350);
        return true;
    }

    private void telegraphBiteSnap(class_3218 pLevel) {
        class_243 mouth = biteOrigin();
        pLevel.method_14199(
                class_2398.field_11237,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                18,
                3.8D,
                2.4D,
                3.8D,
                0.035D
        );
        pLevel.method_43128(
                null,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                class_3417.field_15240,
                class_3419.field_15251,
                6.0F,
                0.60F
        );
    }

    private void playBiteSnap(class_3218 pLevel) {
        class_243 mouth = biteOrigin();
        pLevel.method_14199(
                class_2398.field_11205,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                32,
                5.0D,
                3.0D,
                5.0D,
                0.12D
        );
        pLevel.method_43128(
                null,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                class_3417.field_14729,
                class_3419.field_15251,
                8.0F,
                0.52F
        );
    }

    private boolean canStartFireBreath(class_3218 pLevel, class_1309 pTarget) {
        // Fire breath is never started while escaping cover.
        if (coverEscapeTicks > 0) {
            return false;
        }
        class_243 origin = flameOrigin();
        class_243 desiredDirection = normalized(pTarget.method_33571().method_1020(origin));
        double distance = origin.method_1022(pTarget.method_33571());
        boolean feasibleFacing = RedDeathCombatRules.isWithinFacingAngle(
                class_243.method_1030(method_36455(), field_6283),
                desiredDirection,
                FIRE_START_MAX_ANGLE_RADIANS
        );
        // The breath needs cooldown elapsed, at least 8 ticks in the current phase, and a distance
        // between 24 and 320 blocks. The heading must also be within 80 degrees and the line of
        // sight clear; that ray is only traced when the facing test passes.
        boolean canStart = RedDeathBehaviorRules.canStartRangedAttack(
                fireBreathCooldown,
                phaseAge,
                8,
                distance,
                24.0D,
                320.0D,
                feasibleFacing && hasFlameLineOfSight(pLevel, origin, pTarget)
        );
        return canStart;
    }

    private static final double FIRE_AIM_TURN_RADIANS = Math.toRadians(10.0);
    private static final double FIRE_AIM_LOCK_RADIANS = Math.toRadians(8.0);
    private static final double FIRE_START_MAX_ANGLE_RADIANS = Math.toRadians(80.0);

    private void beginFireAim(class_1309 pTarget) {
        // The aim starts from the body's current look and then turns at most 10 degrees per update
        // toward the target, so the breath sweeps onto the target instead of snapping.
        fireAimDirection = normalized(
                class_243.method_1030(method_36455(), field_6283)
        );
        fireAimLocked = false;
        updateFireAim(pTarget);
    }

    private void updateFireAim(class_1309 pTarget) {
        // The pose tick keeps counting on from the windup into the breath, so the
        // client animation runs as one continuous pass.
        field_6011.method_12778(
                FIRE_POSE_TICK,
                combatPhase() == CombatPhase.FIRE_BREATH
                        ? 47 + phaseAge
                        : phaseAge
        );
        class_243 origin = flameOrigin();
        // Target motion is scaled into a lead and clamped, so fast movers are led a bounded amount
        // rather than in proportion to their speed.
        class_243 targetLead = RedDeathCombatRules.clampedLead(
                targetMotion(pTarget),
                4.0D,
                8.0D
        );
        class_243 liveTarget = pTarget.method_33571().method_1019(targetLead);
        // The aim point is lifted by a gravity term from the range, so lava projectiles arc onto
        // the target instead of falling short.
        double gravityCompensation = RedDeathLavaRules.gravityCompensation(
                origin.method_1022(liveTarget),
                3.5D,
                0.0025D
        );
        fireAimPoint = liveTarget.method_1031(0.0D, gravityCompensation, 0.0D);
        class_243 desired = normalized(fireAimPoint.method_1020(flameOrigin()));
        fireAimDirection = RedDeathCombatRules.rotateDirectionToward(
                fireAimDirection,
                desired,
                FIRE_AIM_TURN_RADIANS
        );
        // Locked means the smoothed aim is within 8 degrees of the desired line; the telegraph
        // switches particle type on this.
        fireAimLocked = RedDeathCombatRules.isWithinFacingAngle(
                fireAimDirection,
                desired,
                FIRE_AIM_LOCK_RADIANS
        );

        class_243 look = fireAimDirection;
        // Yaw and pitch are synced so clients can rebuild the aim direction, which they cannot
        // compute themselves because the server fields are not synced.
        field_6011.method_12778(FIRE_YAW, (float) Math.toDegrees(Math.atan2(-look.field_1352, look.field_1350)));
        field_6011.method_12778(FIRE_PITCH, (float) -Math.toDegrees(Math.atan2(look.field_1351, look.method_37267())));
    }

    @Nullable
    public class_243 activeFireAimDirection() {
        if (!isFirePhase(combatPhase())) {
            return null;
        }
        // Client worlds rebuild the direction from the synced angles; the server uses its own
        // field.
        if (method_37908().field_9236) {
            return class_243.method_1030(field_6011.method_12789(FIRE_PITCH), field_6011.method_12789(FIRE_YAW));
        }
        return fireAimDirection;
    }

    /**
     * True only while the breath itself is being released.
     */
    public boolean isReleasingFire() {
        return combatPhase() == CombatPhase.FIRE_BREATH;
    }

    private void flyFireRun(class_3218 pLevel, class_1309 pTarget, double pSpeed) {
        chaseTarget(pLevel, pTarget, pSpeed);
    }

    private void tickFireTelegraph(class_3218 pLevel, FlameRay pRay) {
        // Intensity fades linearly from 1 to 0 as phaseTicks drops from 47 to 0.
        double intensity = 1.0D - class_3532.method_15350(phaseTicks / 47.0D, 0.0D, 1.0D);
        for (int sample = 1; sample <= 3; sample++) {
            // Three markers sit at a quarter, half and three quarters of the ray, capped at 72
            // blocks. A 40-block ray gives markers at 10, 20 and 30; a 320-block ray gives 18, 36
            // and 54.
            double distance = Math.min(72.0D, pRay.length()) * sample / 4.0D;
            class_243 point = pRay.origin().method_1019(pRay.direction().method_1021(distance));
            pLevel.method_14199(
                    fireAimLocked ? class_2398.field_11240 : class_2398.field_11251,
                    point.field_1352,
                    point.field_1351,
                    point.field_1350,
                    1,
                    0.30D + intensity * 0.35D,
                    0.25D + intensity * 0.25D,
                    0.30D + intensity * 0.35D,
                    0.01D
            );
        }
    }

    /**
     * Each volley leaves the flame origin along the current aim direction.
     */
    private void tickFireBreath(class_3218 pLevel) {
        class_243 origin = flameOrigin();
        if (!isFireSalvoFrame()) {
            return;
        }
        launchLavaProjectile(pLevel, origin);
    }

    /**
     * Volleys start on the second phase tick and follow every fourth tick, sixteen in all.
     */
    private boolean isFireSalvoFrame() {
        // Subtracting 2 makes phase ages 2, 6, 10, ..., 62 the salvo frames; age 66 gives salvoAge
        // / 4 == 16 and stops the volleys, so at most sixteen projectiles leave per breath phase.
        int salvoAge = phaseAge - 2;
        return salvoAge >= 0
                && salvoAge % 4 == 0
                && salvoAge / 4
                        < 16;
    }

    private void launchLavaProjectile(class_3218 pLevel, class_243 pOrigin) {
        RedDeathLavaProjectile projectile = new RedDeathLavaProjectile(
                pLevel,
                this,
                pOrigin,
                normalized(fireAimDirection),
                dragonBreath
        );
        // The sound plays only when the world accepted the projectile.
        if (pLevel.method_8649(projectile)) {
            pLevel.method_43128(
                    null,
                    pOrigin.field_1352,
                    pOrigin.field_1351,
                    pOrigin.field_1350,
                    class_3417.field_14970,
                    class_3419.field_15251,
                    5.0F,
                    0.55F + field_5974.method_43057() * 0.08F
            );
        }
    }

    private void finishFireBreath() {
        fireBreathCooldown = 18;
        fireAimLocked = false;
        setPhase(CombatPhase.RECOVER, 10);
    }

    private void beginRoar(class_3218 pLevel) {
        roarCooldown = nextRoarDelay();
        setPhase(CombatPhase.ROAR, 92);
    }

    private void playRoar(class_3218 pLevel) {
        roarSoundCount++;
        class_243 origin = flameOrigin();
        pLevel.method_43128(
                null,
                origin.field_1352,
                origin.field_1351,
                origin.field_1350,
                class_3417.field_14733,
                class_3419.field_15251,
                8.0F,
                0.62F + field_5974.method_43057() * 0.08F
        );
    }

    private int nextRoarDelay() {
        // Delay between roars is 300 to 500 ticks, because the random bound of 201 is exclusive.
        return 15 * 20 + field_5974.method_43048(201);
    }

    private FlameRay flameRay(class_3218 pLevel) {
        class_243 origin = flameOrigin();
        class_243 direction = normalized(fireAimDirection);
        class_243 maximumEnd = origin.method_1019(direction.method_1021(320.0D));
        // If the chunks along the ray are not loaded, the ray has zero length rather than tracing
        // into unloaded terrain.
        if (!hasLoadedRayChunks(pLevel, origin, maximumEnd)) {
            return new FlameRay(origin, direction, 0.0D);
        }

        class_239 obstruction = pLevel.method_17742(new class_3959(
                origin,
                maximumEnd,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                this
        ));
        // A miss uses the full 320 blocks; a hit is measured to the hit point and capped at 320.
        double length = obstruction.method_17783() == class_239.class_240.field_1333
                ? 320.0D
                : Math.min(320.0D, obstruction.method_17784().method_1022(origin));
        return new FlameRay(origin, direction, length);
    }

    private class_243 flameOrigin() {
        return fireOrigin(1.0F);
    }

    public class_243 fireOrigin(float pPartialTick) {
        // Throat point of the head bone, in world space.
        return RedDeathModelPose.worldPoint(this, "Head", RedDeathFirePose.THROAT_MODEL_POINT, pPartialTick);
    }

    public boolean hasClimbingFirePose() {
        return currentBaseAnimationRoute() == BaseAnimationRoute.FLY_UP;
    }

    public double firingPoseSeconds() {
        boolean firing = isFirePhase(combatPhase());
        // Outside fire phases the pose is held at tick 47, the point where windup hands over to
        // the breath.
        double age = firing
                ? method_37908().field_9236
                        ? field_6011.method_12789(FIRE_POSE_TICK)
                        : combatPhase() == CombatPhase.FIRE_BREATH
                                ? (double) (47 + phaseAge)
                                : phaseAge
                : 47.0D;
        // The first two ticks are held at zero, then ticks become seconds: tick 47 gives 2.25
        // seconds.
        return Math.max(
                0.0D,
                age - 2.0D
        ) / 20.0D;
    }

    private boolean hasFlameLineOfSight(class_3218 pLevel, class_243 pOrigin, class_1309 pTarget) {
        // Checked once per tick and target; fire phases trace a longer ray.
        prepareLineOfSightCache(pLevel, pTarget);
        // The cached result is reused within the same game tick and target, but the range chosen
        // on first use sticks for that tick even if the phase changes later in it.
        if (!flameLineOfSightComputed) {
            flameLineOfSightClear = hasClearLoadedLineOfSight(
                    pLevel,
                    pOrigin,
                    pTarget.method_33571(),
                    isFirePhase(combatPhase()) ? 620.0D : 320.0D
            );
            flameLineOfSightComputed = true;
        }
        return flameLineOfSightClear;
    }

    private void prepareLineOfSightCache(class_3218 pLevel, class_1309 pTarget) {
        long gameTime = pLevel.method_8510();
        UUID targetId = pTarget.method_5667();
        // The cache is keyed on both game time and target id; a target change within one tick
        // clears both the flame and attack results.
        if (lineOfSightCacheGameTime == gameTime && targetId.equals(lineOfSightCacheTargetId)) {
            return;
        }
        lineOfSightCacheGameTime = gameTime;
        lineOfSightCacheTargetId = targetId;
        flameLineOfSightComputed = false;
        attackLineOfSightComputed = false;
    }

    private boolean hasClearLoadedLineOfSight(class_3218 pLevel, class_243 pOrigin, class_243 pEnd) {
        return hasClearLoadedLineOfSight(pLevel, pOrigin, pEnd, 320.0D);
    }

    private boolean hasClearLoadedLineOfSight(class_3218 pLevel, class_243 pOrigin, class_243 pEnd, double pMaximumRange) {
        if (!hasLoadedRayChunks(pLevel, pOrigin, pEnd, pMaximumRange)) {
            return false;
        }
        return pLevel.method_17742(new class_3959(
                pOrigin,
                pEnd,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                this
        )).method_17783() == class_239.class_240.field_1333;
    }

    private boolean hasLoadedRayChunks(class_3218 pLevel, class_243 pOrigin, class_243 pEnd) {
        return hasLoadedRayChunks(pLevel, pOrigin, pEnd, 320.0D);
    }

    private boolean hasLoadedRayChunks(class_3218 pLevel, class_243 pOrigin, class_243 pEnd, double pMaximumRange) {
        List<RedDeathCombatRules.ChunkCoordinate> corridor = RedDeathCombatRules.boundedChunkCorridor(
                pOrigin,
                pEnd,
                pMaximumRange,
                64
        );
        // An empty corridor, presumably when the span exceeds the range or the chunk limit of 64,
        // is treated as blocked.
        if (corridor.isEmpty()) {
            return false;
        }

        Set<class_1923> desiredChunks = new HashSet<>();
        for (RedDeathCombatRules.ChunkCoordinate coordinate : corridor) {
            desiredChunks.add(new class_1923(coordinate.x(), coordinate.z()));
        }
        // Loading tickets must be granted first, and every chunk in the corridor must then report
        // as loaded; any single missing chunk fails the check.
        if (!requestLineOfSightTickets(pLevel, desiredChunks)) {
            return false;
        }
        for (class_1923 chunk : desiredChunks) {
            // Chunk coordinates are shifted left by 4 to get the block position of the chunk's
            // corner.
            if (!pLevel.method_22340(new class_2338(chunk.field_9181 << 4, 0, chunk.field_9180 << 4))) {
                return false;
            }
        }
        return true;
    }

    private static class_243 normalized(class_243 pDirection) {
        // Near-zero vectors, with squared length under 1e-7, fall back to +Z so that normalising
        // never divides by about zero.
        return pDirection.method_1027() < 1.0E-7D ? new class_243(0.0D, 0.0D, 1.0D) : pDirection.method_1029();
    }

    private void beginOrbit() {
        combatDescentCommitted = false;
        resetPursuitRouting();
        lastAttack = RedDeathBehaviorRules.Attack.NONE;
        // One time in four the orbit reverses direction.
        if (field_5974.method_43048(4) == 0) {
            orbitDirection *= -1;
        }
        // Start the orbit from the current bearing around the arena centre.
        class_2338 center = arenaCenter();
        // atan2 gets z before x here, so the angle is measured from the +X axis around the arena
        // centre's block middle.
        orbitAngle = Math.atan2(
                method_23321() - (center.method_10260() + 0.5D),
                method_23317() - (center.method_10263() + 0.5D)
        );
        advanceOrbitWaypoint();
        // An orbit lasts 100 to 160 ticks.
        setPhase(CombatPhase.ORBIT, 100 + field_5974.method_43048(61));
    }

    private void advanceOrbitWaypoint() {
        // Each waypoint advances 0.42 to 0.50 radians, about 24 to 29 degrees, and picks a new
        // altitude offset between -12 and +12.
        orbitAngle += orbitDirection * (0.42D + field_5974.method_43058() * 0.08D);
        orbitAltitudeOffset = (field_5974.method_43058() * 2.0D - 1.0D) * 12.0D;
    }

    private void beginHomeReturn() {
        // Repeated calls during a return do nothing, so the start time and tickets are not reset.
        if (isReturningHome()) {
            return;
        }
        method_5980(null);
        releaseLineOfSightTickets();
        field_6189.method_6340();
        resetPursuitRouting();
        homeReturnStartedGameTime = method_37908().method_8510();
        setPhase(CombatPhase.HOME_RETURN, 1);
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
            // throwing an index error.
            return values()[class_3532.method_15340(pValue, 0, values().length - 1)];
        }
    }

    private record FlameRay(class_243 origin, class_243 direction, double length) {
    }

    enum BaseAnimationRoute {
        SLEEP(false), IDLE(false), FLY_UP(true), FLY(true);

        private final boolean flight;

        BaseAnimationRoute(boolean pFlight) {
            flight = pFlight;
        }

        boolean isFlight() {
            return flight;
        }
    }

}
