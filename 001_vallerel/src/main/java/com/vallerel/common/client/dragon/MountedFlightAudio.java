/*
 * Plays client-side flight audio for the controlled dragon. A looping wind sound follows its
 * position and speed, and rate-limited one-shot cues cover thrust spool, dive, stall, high load
 * and surface skimming. MountedDragonFlightEffects.clientTick calls clientTick each tick. Whenever
 * there is no world, no host, no active flight, or the dragon is removed, dead or grounded, reset
 * stops the wind and zeroes every cooldown. The wind sound also rechecks these conditions on its
 * own tick and stops itself, so it ends even if clientTick is no longer called.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonFlightTelemetry;
import com.vallerel.common.entity.dragon.DragonSoundCue;
import com.vallerel.common.entity.dragon.DragonSoundHost;
import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1101;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class MountedFlightAudio {
    /**
     * Compared with raw telemetry speed, not normalized speed.
     */
    private static final double MINIMUM_WIND_SPEED = 0.28D;

    private static int trackedMountId = Integer.MIN_VALUE;
    private static MountedWindSound windSound;
    /**
     * Earliest dragon age tick at which each cue may play again; 0 lets a cue fire at once.
     */
    private static int nextSpoolTick;
    private static int nextDiveTick;
    private static int nextStallTick;
    private static int nextHighGTick;
    private static int nextSkimTick;

    private MountedFlightAudio() {
    }

    public static void clientTick(class_310 client, MountedDragonHost host,
            boolean nearSurface, boolean waterSkim) {
        if (client.field_1687 == null || host == null || !host.isMountedFlightActive()) {
            reset();
            return;
        }
        class_1297 dragon = host.mountedDragonEntity();
        if (!shouldPlayFlightAudio(
                host.isMountedFlightActive(), dragon.method_31481(),
                dragon.method_5805(), dragon.method_24828())) {
            reset();
            return;
        }
        // Cooldowns are in the tracked dragon's own age ticks, so a new mount must clear them or
        // they would compare against another dragon's counter.
        if (trackedMountId != dragon.method_5628()) {
            reset();
            trackedMountId = dragon.method_5628();
        }
        int tick = dragon.field_6012;
        DragonFlightTelemetry telemetry = host.boundedMountedFlightTelemetry();
        if (shouldPlayWind(telemetry.speed())) {
            // A fresh instance is made and queued when none exists or when method_4793 reports
            // true for the current one.
            if (windSound == null || windSound.method_4793()) {
                windSound = new MountedWindSound(client, host);
                client.method_1483().method_4873(windSound);
            }
            windSound.update(telemetry);
        } else if (windSound != null) {
            stopWind();
        }

        // One-shot cues are rate limited by per-cue cooldowns in dragon ticks.
        if (telemetry.thrustSpool() > 0.58D && tick >= nextSpoolTick) {
            playSpeciesCue(client, dragon, DragonSoundCue.MOUNTED_SPOOL,
                    (float) (0.06D + telemetry.thrustSpool() * 0.10D), 1.35F);
            nextSpoolTick = tick + 34;
        }
        // A dive needs both a steep dive value and high normalized speed; its cooldown is 30
        // ticks.
        if (telemetry.dive() > 0.64D && telemetry.normalizedSpeed() > 0.68D && tick >= nextDiveTick) {
            play(client, dragon, class_3417.field_15238,
                    0.14F, 1.62F);
            nextDiveTick = tick + 30;
        }
        if (telemetry.stall() > 0.45D && tick >= nextStallTick) {
            play(client, dragon, class_3417.field_14869,
                    (float) (0.08D + telemetry.stall() * 0.12D), 0.62F);
            nextStallTick = tick + 20;
        }
        // The volume scales with load and is held to 0.08–0.22; a load of 4 gives 0.14.
        if (telemetry.loadFactor() > 2.2D && tick >= nextHighGTick) {
            playSpeciesCue(client, dragon, DragonSoundCue.MOUNTED_HIGH_G,
                    (float) Math.clamp(telemetry.loadFactor() * 0.035D, 0.08D, 0.22D), 0.55F);
            nextHighGTick = tick + 28;
        }
        if ((nearSurface || waterSkim) && telemetry.normalizedSpeed() > 0.62D
                && tick >= nextSkimTick) {
            // Water skimming takes precedence over the ground case, using a louder, lower-pitched
            // sound.
            play(client, dragon, waterSkim ? class_3417.field_14876
                    : class_3417.field_14869,
                    waterSkim ? 0.20F : 0.07F, waterSkim ? 1.25F : 1.72F);
            nextSkimTick = tick + 24;
        }
    }

    /**
     * Plays only when the dragon implements DragonSoundHost and has a sound for the cue; otherwise
     * the cue is silently skipped, but its cooldown still advances.
     */
    private static void playSpeciesCue(class_310 client, class_1297 dragon,
            DragonSoundCue cue, float volume, float pitch) {
        class_3414 sound = dragon instanceof DragonSoundHost soundHost
                ? soundHost.soundFor(cue).orElse(null) : null;
        if (sound != null) {
            play(client, dragon, sound, volume, pitch);
        }
    }

    private static void play(class_310 client, class_1297 dragon, class_3414 sound,
            float volume, float pitch) {
        // Every one-shot is held to volume 0–0.3 and pitch 0.5–2.0, whatever the caller passes.
        client.field_1687.method_55116(dragon,
                sound, class_3419.field_15248,
                Math.clamp(volume, 0.0F, 0.3F),
                Math.clamp(pitch, 0.5F, 2.0F));
    }

    public static void reset() {
        // Stops the wind first, so no loop survives a mount change or a landing.
        stopWind();
        trackedMountId = Integer.MIN_VALUE;
        nextSpoolTick = 0;
        nextDiveTick = 0;
        nextStallTick = 0;
        nextHighGTick = 0;
        nextSkimTick = 0;
    }

    static boolean shouldPlayFlightAudio(boolean flightActive, boolean removed,
            boolean alive, boolean onGround) {
        // Audio requires active flight and a dragon that is present, alive and airborne.
        return flightActive && !removed && alive && !onGround;
    }

    static boolean shouldPlayWind(double speed) {
        // NaN and infinite speeds count as no wind.
        return Double.isFinite(speed) && speed > MINIMUM_WIND_SPEED;
    }

    private static void stopWind() {
        if (windSound == null) {
            return;
        }
        // Stops the instance and also removes it from the client's sound manager, then drops the
        // reference so the next windy tick builds a new one.
        windSound.stopNow();
        class_310.method_1551().method_1483().method_4870(windSound);
        windSound = null;
    }

    /**
     * Looping wind sound tied to one host and dragon. It stops itself when the controlled mount
     * changes by reference, or when flight audio or wind speed conditions fail.
     */
    private static final class MountedWindSound extends class_1101 {
        private final class_310 minecraft;
        private final MountedDragonHost host;
        private final class_1297 dragon;

        private MountedWindSound(class_310 client, MountedDragonHost mount) {
            super(class_3417.field_14572,
                    class_3419.field_15248, class_5819.method_43047());
            this.minecraft = client;
            this.host = mount;
            this.dragon = mount.mountedDragonEntity();
            this.field_5446 = true;
            this.field_5451 = 0;
            // Applies telemetry at construction so the first frame already has the dragon's
            // position and speed-based levels.
            update(mount.boundedMountedFlightTelemetry());
        }

        @Override
        public void method_16896() {
            MountedDragonHost controlled = MountedDragonHost.controlledMount(minecraft.field_1724);
            // Compared by reference, so remounting a different host or dragon ends this instance
            // instead of retargeting it.
            if (minecraft.field_1687 == null || controlled != host
                    || controlled.mountedDragonEntity() != dragon
                    || !shouldPlayFlightAudio(
                    host.isMountedFlightActive(), dragon.method_31481(),
                    dragon.method_5805(), dragon.method_24828())) {
                method_24876();
                return;
            }
            DragonFlightTelemetry telemetry = host.boundedMountedFlightTelemetry();
            if (!shouldPlayWind(telemetry.speed())) {
                method_24876();
                return;
            }
            update(telemetry);
        }

        /**
         * Copies the dragon's coordinates. The first level rises from 0.08 to 0.24 and the second
         * from 0.72 to 1.14 as normalized speed goes from 0 to 1, within the ranges play clamps
         * volume and pitch to.
         */
        private void update(DragonFlightTelemetry telemetry) {
            this.field_5439 = dragon.method_23317();
            this.field_5450 = dragon.method_23318();
            this.field_5449 = dragon.method_23321();
            this.field_5442 = (float) Math.clamp(
                    0.08D + telemetry.normalizedSpeed() * 0.16D, 0.0D, 0.30D);
            this.field_5441 = (float) Math.clamp(
                    0.72D + telemetry.normalizedSpeed() * 0.42D, 0.5D, 2.0D);
        }

        private void stopNow() {
            method_24876();
        }
    }
}
