/*
 * Plays the boss's flap sound on the client from two paths: native cues that RedDeathEntity
 * delivers through the hook install() registers, and network payloads handled by accept() as a
 * fallback. Both paths go through start(), which launches a direct and a muffled FlapSound per
 * boss UUID and records the pair in ACTIVE, so a second cue inside the same stroke is suppressed.
 * accept() defers to the native path when RedDeathFlapOwnership reports a recent render plus a
 * recent native cue for the same boss. All maps are wiped when the client level changes, and the
 * counters feed diagnostics().
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.boss.RedDeathFlapTiming;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.network.boss.RedDeathFlapPayload;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_638;

public final class RedDeathFlapAudio {
    private static final class_3414 FLAP = class_3414.method_47908(BDAResource.resource("entity.red_death.flap"));
    private static final class_3414 DISTANT_FLAP = class_3414.method_47908(BDAResource.resource("entity.red_death.flap_distant"));
    /**
     * Live sound pair per boss UUID. Entries are pruned once both sounds are done or their
     * references are cleared.
     */
    private static final Map<UUID, ActiveFlap> ACTIVE = new HashMap<>();
    /**
     * Game time of each boss's last markRendered call. Weak keys let a boss entity that is no
     * longer referenced drop out.
     */
    private static final Map<RedDeathEntity, Long> RENDERED = new WeakHashMap<>();
    /**
     * Game time of each boss's last native cue, read together with RENDERED by nativeClockOwns.
     */
    private static final Map<RedDeathEntity, Long> NATIVE_CUES = new WeakHashMap<>();
    /**
     * A weak reference does not keep an old level reachable. If it is collected, get() returns
     * null, which differs from a non-null current level and triggers a reset.
     */
    private static WeakReference<class_638> currentLevel = new WeakReference<>(null);
    private static long receivedEvents;
    private static long nativeCues;
    private static long fallbackCues;
    private static long untrackedCues;
    private static long startedCues;
    private static long suppressedOverlaps;
    private static double lastFallbackDistance;
    private static double lastNativeCueTime;
    private static float lastFallbackPeakGain;

    private RedDeathFlapAudio() {
    }

    public static void install() {
        RedDeathEntity.installFlapAudio(RedDeathFlapAudio::play);
    }

    /**
     * Called at the top of every entry point so maps never mix bosses from two levels. On a level
     * change it cancels every playing pair before clearing. Every call also prunes finished pairs.
     */
    private static void retainCurrentWorld() {
        class_638 level = class_310.method_1551().field_1687;
        if (currentLevel.get() != level) {
            ACTIVE.values().forEach(ActiveFlap::cancel);
            ACTIVE.clear();
            RENDERED.clear();
            NATIVE_CUES.clear();
            currentLevel = new WeakReference<>(level);
        }
        ACTIVE.values().removeIf(ActiveFlap::finished);
    }

    public static void markRendered(RedDeathEntity boss) {
        retainCurrentWorld();
        RENDERED.put(boss, boss.method_37908().method_8510());
    }

    public static void accept(RedDeathFlapPayload payload) {
        retainCurrentWorld();
        class_638 level = class_310.method_1551().field_1687;
        // Payloads for another dimension are dropped before being counted.
        if (level == null || !level.method_27983().method_29177().equals(payload.dimension())) {
            return;
        }
        receivedEvents++;
        class_1297 entity = level.method_8469(payload.entityId());
        // The entity counts as the boss only if its UUID matches too, so an entity id now used by
        // another entity is ignored. A null boss still plays at the payload position and is
        // counted as untracked.
        RedDeathEntity boss = entity instanceof RedDeathEntity candidate
                && candidate.method_5667().equals(payload.bossId())
                ? candidate : null;
        long now = level.method_8510();
        // A rendered boss with a recent native cue already plays its own flaps.
        if (boss != null && RedDeathFlapOwnership.nativeClockOwns(
                now,
                RENDERED.get(boss),
                NATIVE_CUES.get(boss))) {
            return;
        }
        if (!payload.playing()) {
            return;
        }
        class_243 source = new class_243(payload.x(), payload.y(), payload.z());
        if (!(Double.isFinite(source.field_1352) && Double.isFinite(source.field_1351) && Double.isFinite(source.field_1350))) {
            return;
        }
        // Peak gain is the direct plus the muffled layer, which equals the attenuation because the
        // crossfade weights sum to one. At 576 blocks or more it is 0 and the cue is skipped.
        lastFallbackDistance = class_310.method_1551().field_1773.method_19418().method_19326().method_1022(source);
        lastFallbackPeakGain = RedDeathFlapAcoustics.gain(lastFallbackDistance, false)
                + RedDeathFlapAcoustics.gain(lastFallbackDistance, true);
        if (lastFallbackPeakGain <= 0.0F) {
            return;
        }
        fallbackCues++;
        if (boss == null) untrackedCues++;
        start(payload.bossId(), boss, source, true);
    }

    /**
     * Native path: it only counts and plays while the boss reports a flapping animation. The
     * origin is set 40 blocks above the boss, the same offset FlapSound.updatePosition applies.
     */
    private static void play(RedDeathEntity boss) {
        if (!boss.hasFlappingAnimation()) {
            return;
        }
        retainCurrentWorld();
        nativeCues++;
        lastNativeCueTime = boss.method_37908().method_8510();
        NATIVE_CUES.put(boss, boss.method_37908().method_8510());
        start(boss.method_5667(), boss, boss.method_19538().method_1031(0.0, 40.0, 0.0), false);
    }

    /**
     * An unfinished previous pair that started fewer than 53 ticks ago (the floor of the shared
     * constant) wins, and the new cue is dropped. Otherwise the old pair is cancelled and
     * replaced. Example: previous at 100, now 140 is suppressed, and now 153 replaces it.
     */
    private static void start(UUID id, RedDeathEntity boss, class_243 initialPosition, boolean fallback) {
        long now = class_310.method_1551().field_1687.method_8510();
        ActiveFlap previous = ACTIVE.get(id);
        if (previous != null && !previous.finished()
                && RedDeathFlapOwnership.overlapsStroke(now, previous.started)) {
            suppressedOverlaps++;
            return;
        }
        ACTIVE.remove(id);
        if (previous != null) {
            previous.cancel();
        }
        FlapSound direct = new FlapSound(boss, initialPosition, false, fallback);
        FlapSound distant = new FlapSound(boss, initialPosition, true, fallback);
        // Only weak references are kept. A reference cleared by the collector counts as finished
        // in ActiveFlap.finished.
        ACTIVE.put(id, new ActiveFlap(new WeakReference<>(direct), new WeakReference<>(distant), fallback, now));
        startedCues++;
        class_310.method_1551().method_1483().method_4873(direct);
        class_310.method_1551().method_1483().method_4873(distant);
    }

    /**
     * Every value is a boxed primitive, so Map.of never receives a null.
     */
    public static Map<String, Object> diagnostics() {
        return Map.of(
                "receivedEvents", receivedEvents,
                "nativeCues", nativeCues,
                "fallbackCues", fallbackCues,
                "untrackedCues", untrackedCues,
                "lastFallbackDistance", lastFallbackDistance,
                "lastFallbackPeakGain", lastFallbackPeakGain,
                "lastNativeCueGameTime", lastNativeCueTime,
                "startedCues", startedCues,
                "suppressedOverlaps", suppressedOverlaps);
    }

    /**
     * One layer of a flap. The muffled flag picks DISTANT_FLAP and the muffled side of the
     * acoustics crossfade. It follows a live boss 40 blocks above it, otherwise it keeps its last
     * position. field_5442 becomes the distance gain times RedDeathFlapTiming.strokeGain at
     * elapsedTicks / 20 seconds.
     */
    private static final class FlapSound extends class_1101 {
        private final RedDeathEntity boss;
        private final boolean muffled;
        private final boolean fallback;
        /**
         * The level is captured at construction, so a level change stops the sound on its next
         * tick.
         */
        private final class_638 level;
        private int elapsedTicks;

        private FlapSound(RedDeathEntity boss, class_243 initialPosition, boolean muffled, boolean fallback) {
            super(muffled ? DISTANT_FLAP : FLAP, class_3419.field_15251, class_5819.method_43047());
            this.boss = boss;
            this.muffled = muffled;
            this.fallback = fallback;
            this.level = class_310.method_1551().field_1687;
            this.field_5441 = 1.0F;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_18936 = false;
            this.field_5446 = false;
            this.field_5439 = initialPosition.field_1352;
            this.field_5450 = initialPosition.field_1351;
            this.field_5449 = initialPosition.field_1350;
            // Recomputed at once so the first playback uses the boss's current position and gain
            // rather than only the initial position.
            updatePosition();
        }

        private void updatePosition() {
            if (boss != null && !boss.method_31481()) {
                this.field_5439 = boss.method_23317();
                this.field_5450 = boss.method_23318() + 40.0;
                this.field_5449 = boss.method_23321();
            }
            class_243 camera = class_310.method_1551().field_1773.method_19418().method_19326();
            this.field_5442 = RedDeathFlapAcoustics.gain(camera.method_1022(new class_243(this.field_5439, this.field_5450, this.field_5449)), muffled)
                    * RedDeathFlapTiming.strokeGain(elapsedTicks / 20.0);
        }

        @Override
        public boolean method_4785() {
            return true;
        }

        private void cancel() {
            method_24876();
        }

        @Override
        public void method_16896() {
            // Stops on a level change, after 54 ticks (the ceiling of the constant; elapsedTicks
            // counts 1 to 54 and the 55th call stops), or when a live boss stops reporting its
            // flapping animation. A null or removed boss lets the sound run to the tick limit at
            // its last position.
            if (class_310.method_1551().field_1687 != level || ++elapsedTicks > Math.ceil(
                    53.7501133786848) || (boss != null && !boss.method_31481()
                    && !boss.hasFlappingAnimation())) {
                method_24876();
                return;
            }
            updatePosition();
        }
    }

    /**
     * started is the game time that overlapsStroke compares against.
     */
    private record ActiveFlap(
            WeakReference<FlapSound> direct, WeakReference<FlapSound> distant,
            boolean fallback, long started) {
        private void cancel() {
            FlapSound directSound = direct.get();
            FlapSound distantSound = distant.get();
            if (directSound != null) {
                directSound.cancel();
            }
            if (distantSound != null) {
                distantSound.cancel();
            }
        }

        private boolean finished() {
            FlapSound directSound = direct.get();
            FlapSound distantSound = distant.get();
            // The pair is finished when each layer is either collected or reports method_4793
            // true.
            return (directSound == null || directSound.method_4793())
                    && (distantSound == null || distantSound.method_4793());
        }
    }
}
