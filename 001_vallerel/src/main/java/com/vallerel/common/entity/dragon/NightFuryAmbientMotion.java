/*
 * Schedules rare ambient overlay gestures for one dragon: the caller passes the current tick and a
 * posture Context to sample each frame and gets back a Frame to play, or null. Delays come from a
 * seed built from the UUID plus a sequence counter, so one identity always gets the same schedule.
 * A first call or rewind restarts the schedule, a jump over SETTLE_TICKS drops the clip, a context
 * change fades it out over six ticks, and BLOCKED stops it at once.
 */
package com.vallerel.common.entity.dragon;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/** Chooses the Night Fury's rare self-contained gestures without reselecting each render frame. */
public final class NightFuryAmbientMotion {
    public static final String SEATED = "ambient_seated_tilt_overlay";
    public static final String CALM = "ambient_calm_overlay";
    public static final String SLEEP = "ambient_sleep_overlay";
    public static final Set<String> CLIPS = Set.of(SEATED, CALM, SLEEP);
    /**
     * CALM and SITTING cycle through this order, each by its own counter in choices: SEATED, then
     * CALM, then SLEEP, then SEATED again.
     */
    private static final String[] REST_GESTURES = {SEATED, CALM, SLEEP};
    public static final int INITIAL_MINIMUM_TICKS = 160;
    public static final int INITIAL_MAXIMUM_TICKS = 280;
    public static final int QUIET_MINIMUM_TICKS = 300;
    public static final int QUIET_MAXIMUM_TICKS = 600;
    private static final int SETTLE_TICKS = 20;
    public enum Context { CALM, SITTING, SLEEPING, BLOCKED }
    public record Frame(String clip, double clipTicks, double weight) {}

    private final long seed;
    /**
     * Advanced by every delay draw and never reset, so a rewind draws fresh delays instead of
     * repeating earlier ones.
     */
    private long sequence;
    private Context context = Context.BLOCKED;
    private double lastTime = Double.NaN;
    private double nextStart;
    private double start;
    private String clip;
    private double fadeStart = Double.NaN;
    private double frozenTicks;
    private double eligibleSince;
    private final int[] choices = new int[Context.values().length];

    public NightFuryAmbientMotion(UUID identity) {
        seed = identity.getMostSignificantBits()
                ^ Long.rotateLeft(identity.getLeastSignificantBits(), 23);
    }

    public Frame sample(double time, Context requested) {
        if (!Double.isFinite(time)) { reset(); return null; }
        boolean firstOrRewind = !Double.isFinite(lastTime) || time < lastTime;
        if (firstOrRewind) {
            clip = null; fadeStart = Double.NaN; nextStart = time + initialDelay();
            eligibleSince = time; context = requested;
            java.util.Arrays.fill(choices, 0);
        } else if (time - lastTime > SETTLE_TICKS) {
            if (clip != null) nextStart = time + delay();
            clip = null; fadeStart = Double.NaN; eligibleSince = time;
        }
        lastTime = time;

        if (requested == Context.BLOCKED) {
            if (clip != null) nextStart = time + delay();
            clip = null; fadeStart = Double.NaN; context = requested; return null;
        }
        if (requested != context) {
            eligibleSince = time;
            // Only a clip not already fading starts a fade, with its clip time frozen at the
            // change and capped at its duration.
            if (clip != null && !Double.isFinite(fadeStart)) {
                frozenTicks = Math.min(time - start, duration(clip));
                fadeStart = time;
                nextStart = time + delay();
            }
            context = requested;
        }
        if (clip != null && Double.isFinite(fadeStart)) {
            double progress = Math.clamp((time - fadeStart) / 6.0, 0.0, 1.0);
            if (progress < 1.0) {
                // Weight is one minus smoothstep: three ticks in, progress is 0.5, smoothstep 0.5
                // and weight 0.5; at six ticks the clip is cleared.
                return new Frame(clip, frozenTicks, 1.0 - progress * progress * (3.0 - 2.0 * progress));
            }
            clip = null; fadeStart = Double.NaN;
        }
        if (clip != null && time - start >= duration(clip)) { clip = null; nextStart = time + delay(); }
        // A new gesture needs the scheduled start reached and 20 ticks since eligibility last
        // restarted.
        if (clip == null && time >= nextStart && time - eligibleSince >= SETTLE_TICKS) {
            int choice = choices[context.ordinal()]++;
            clip = switch (context) {
                case CALM, SITTING -> REST_GESTURES[choice % REST_GESTURES.length];
                case SLEEPING -> SLEEP;
                case BLOCKED -> throw new IllegalStateException("Blocked quirk");
            };
            start = time;
        }
        return clip == null ? null : new Frame(clip, time - start, 1.0);
    }

    /** Tick at which the next gesture may start. */
    public double nextStartTick() { return nextStart; }

    public static double duration(String clip) {
        return switch (clip) {
            case SEATED -> 76;
            case CALM, SLEEP -> 108;
            default -> throw new IllegalArgumentException("Unknown quirk " + clip);
        };
    }

    /**
     * Gives 160 to 280 inclusive: floorMod by 121 yields 0 to 120 even for a negative hash.
     */
    private double initialDelay() {
        return INITIAL_MINIMUM_TICKS + Math.floorMod(mix(seed + sequence++),
                INITIAL_MAXIMUM_TICKS - INITIAL_MINIMUM_TICKS + 1);
    }

    /**
     * Same scheme with modulus 301, giving 300 to 600 ticks.
     */
    private double delay() {
        return QUIET_MINIMUM_TICKS + Math.floorMod(mix(seed + sequence++),
                QUIET_MAXIMUM_TICKS - QUIET_MINIMUM_TICKS + 1);
    }

    /**
     * Leaves nextStart, sequence and choices alone; the next finite time sees lastTime as NaN and
     * takes the first-call path, which reschedules and clears choices.
     */
    private void reset() {
        lastTime = Double.NaN; clip = null; context = Context.BLOCKED; fadeStart = Double.NaN;
    }

    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
