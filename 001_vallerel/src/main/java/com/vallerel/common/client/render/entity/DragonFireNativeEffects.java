/*
 * Simulates and draws fire-breath particles on the client. Emitters turn rate curves into
 * fractional spawn credit and add Flame particles to one shared list. tick advances that list once
 * per level time and render draws it as camera-relative quads. origin, trail and impact create
 * emitters for projectile fire. Held Nadder breath is emitted either per rendered frame through
 * renderedNadderFire or by tick's fallback, both gated by a per-dragon emission clock. All state
 * is static and belongs to the current client level; ready and tick clear it whenever that level
 * changes, and audit counters are kept only when the bda.clientAudit property is set.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonBreathSource;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DragonFireNativeEffects {
    /**
     * Fixed sub-step in seconds. emit and advance split each interval into pieces no longer than
     * this, so a 0.05 s tick becomes 6 sub-steps (0.05 × 120 = 6).
     */
    private static final double STEP = 1.0 / 120.0;
    /**
     * Global cap across all emitters. spawn drops new flames once PARTICLES holds this many,
     * regardless of each spec's own maxParticles.
     */
    private static final int MAX_PARTICLES = 8192;
    /**
     * Read once from a JVM system property at class load. When false, the audit maps and lists are
     * never filled and auditSnapshot returns an empty map.
     */
    private static final boolean AUDIT = Boolean.getBoolean("bda.clientAudit");

    /**
     * Per-effect-id counts of spawned flames and drawn quads, kept in first-seen order and updated
     * only when AUDIT is set.
     */
    private static final Map<String, Long> EMITTED = new LinkedHashMap<>();
    private static final Map<String, Long> RENDERED = new LinkedHashMap<>();
    /**
     * Bounded logs of recent events. auditEmission and auditImpact drop the oldest entry past 256
     * and 128 entries respectively.
     */
    private static final List<Map<String, Object>> EMISSION_EVENTS =
            new ArrayList<>();
    private static final List<Map<String, Object>> IMPACT_EVENTS =
            new ArrayList<>();

    /**
     * Every live flame of every emitter. When a flame is removed, tick decrements its emitter's
     * live count, so live matches that emitter's flames in this list.
     */
    private static final List<Flame> PARTICLES = new ArrayList<>();
    /**
     * Free-running emitters, ticked each game tick until their age reaches the spec duration.
     * Flames they spawned outlive them in PARTICLES.
     */
    private static final List<Emitter> EMITTERS = new ArrayList<>();
    /**
     * One trail emitter per projectile, so age and fractional credit carry over between trail
     * calls. The weak keys let an unreferenced projectile drop out, and tick also purges removed
     * ones.
     */
    private static final Map<class_1676, Emitter> TRAILS =
            new WeakHashMap<>();
    /**
     * Held-breath state per Nadder, created lazily by tick or renderedNadderFire and dropped once
     * the dragon stops breathing fire.
     */
    private static final Map<DeadlyNadderEntity, HeldBreath> HELD =
            new WeakHashMap<>();

    /**
     * Level that all static state belongs to. Any mismatch with the client's level triggers reset.
     */
    private static class_638 currentLevel;
    /**
     * Last level time processed by tick. Long.MIN_VALUE makes the next tick run whatever the time
     * is.
     */
    private static long lastTick = Long.MIN_VALUE;

    private DragonFireNativeEffects() {
    }

    /**
     * Registers a gronckle origin emitter at the mouth but spawns nothing yet; its first emission
     * happens on the next tick. A living owner becomes mouthOwner, so tick re-anchors the emitter
     * to that owner's mouth each tick.
     */
    public static void origin(
            class_1676 projectile, class_243 mouth,
            class_243 forward) {
        // Ignores projectiles outside the client's current level, and calls while ready rejects
        // the level.
        if (!(projectile.method_37908()
                instanceof class_638 level) || !ready(level)) {
            return;
        }
        Emitter emitter = new Emitter(
                DragonFireSpec.get("gronckle_origin"),
                mouth, forward);
        emitter.mouthOwner = projectile.method_24921()
                instanceof class_1309 living
                ? living : null;
        emitter.owner = projectile.method_24921();
        EMITTERS.add(emitter);
    }

    /**
     * Spreads the trail emitter's spawns along the segment from previous to current over a 0.05 s
     * interval. It then stores current as the position, so the next call continues from there.
     */
    public static void trail(
            class_1676 projectile, class_243 previous,
            class_243 current) {
        if (!(projectile.method_37908()
                instanceof class_638 level) || !ready(level)) {
            return;
        }
        // Direction comes from the movement segment, or from velocity when the projectile did not
        // move. If both are near zero the call is skipped, because there is no direction to orient
        // flames with.
        class_243 forward = current.method_1020(previous);
        if (forward.method_1027() < 1.0E-10) {
            forward = projectile.method_18798();
        }
        if (forward.method_1027() < 1.0E-10) {
            return;
        }

        Emitter emitter = TRAILS.get(projectile);
        if (emitter == null) {
            emitter = new Emitter(
                    DragonFireSpec.get("gronckle_trail"),
                    previous, forward);
            emitter.owner = projectile.method_24921();
            TRAILS.put(projectile, emitter);
        }
        // Flames copy the emitter's forward when constructed, so it must be updated before emit
        // spawns them.
        emitter.forward = forward.method_1029();
        emitter.emit(previous, current, 0.05, false);
        emitter.position = current;
    }

    /**
     * Builds a nadder or gronckle impact emitter. A spec with a non-zero burst spawns that many
     * flames at once and the emitter is not kept; a spec with burst 0 goes into EMITTERS and emits
     * by its rate curve until its duration ends.
     */
    public static void impact(
            class_638 level, class_243 position,
            class_243 directionIntoSurface, boolean nadder) {
        if (!ready(level)) {
            return;
        }
        Emitter emitter = new Emitter(
                DragonFireSpec.get(nadder
                        ? "deadly_nadder_impact"
                        : "gronckle_impact"),
                position, directionIntoSurface);
        auditImpact(emitter);
        emitter.burst();
        if (emitter.spec.burst == 0) {
            EMITTERS.add(emitter);
        }
    }

    /**
     * Checks for a level change first, resetting to the new level, which may be null. It then does
     * nothing when there is no level or when method_1493 is true.
     */
    public static void tick(class_310 minecraft) {
        if (minecraft.field_1687 != currentLevel) {
            reset(minecraft.field_1687);
        }
        if (currentLevel == null || minecraft.method_1493()) {
            return;
        }

        long now = currentLevel.method_8510();
        // Runs at most once per level time value, even if called repeatedly during the same game
        // time.
        if (now == lastTick) {
            return;
        }
        lastTick = now;

        Iterator<Flame> particles =
                PARTICLES.iterator();
        // Stores the previous position and age before advancing, so render can interpolate between
        // them with partialTick. Dead flames release a slot in their emitter's maxParticles
        // budget.
        while (particles.hasNext()) {
            Flame flame = particles.next();
            flame.previous = flame.position;
            flame.previousAge = flame.age;
            flame.advance(0.05);
            if (flame.dead()) {
                flame.emitter.live--;
                particles.remove();
            }
        }

        Iterator<Emitter> emitters =
                EMITTERS.iterator();
        // An emitter follows its mouthOwner until method_31481 reports the owner gone, spreading
        // spawns from the old anchor to the new one. It is dropped once its age reaches the spec
        // duration.
        while (emitters.hasNext()) {
            Emitter emitter = emitters.next();
            class_243 next = emitter.position;
            if (emitter.mouthOwner != null
                    && !emitter.mouthOwner.method_31481()) {
                next = mouth(emitter.mouthOwner);
            }
            emitter.emit(emitter.position, next, 0.05, false);
            emitter.position = next;
            if (emitter.age >= emitter.spec.duration) {
                emitters.remove();
            }
        }

        // Drops held state for dragons that are gone or no longer breathing. Every breathing
        // Nadder in the level is then given state and offered a fallback emission, which emits
        // only if the clock permits.
        HELD.entrySet().removeIf(entry -> entry.getKey()
                .method_31481()
                || !entry.getKey().isBreathingFire());
        for (net.minecraft.class_1297 entity
                : currentLevel.method_18112()) {
            if (entity instanceof DeadlyNadderEntity nadder
                    && nadder.isBreathingFire()) {
                HELD.computeIfAbsent(nadder, HeldBreath::new)
                        .fallback(nadder);
            }
        }
        // Purges trails of removed projectiles now, rather than waiting for garbage collection to
        // clear the weak keys.
        TRAILS.entrySet().removeIf(entry -> entry.getKey()
                .method_31481());
    }

    /**
     * Called during rendering with interpolated throat and front positions. Emission happens only
     * when clock.rendered accepts the current level time. The FireMouth carries level time plus
     * partialTick, which the audit records as mouthTime.
     */
    static void renderedNadderFire(
            DeadlyNadderEntity dragon, float partialTick,
            class_243 throat, class_243 front) {
        if (!dragon.isBreathingFire()
            || !(dragon.method_37908()
                    instanceof class_638 level)
                || !ready(level)) {
            return;
        }
        HeldBreath held = HELD.computeIfAbsent(
                dragon, HeldBreath::new);
        if (held.clock.rendered(level.method_8510())) {
            held.emit(dragon, new FireMouth(throat, front,
                    (double) level.method_8510() + partialTick));
        }
    }

    /**
     * Accepts only the client's current level, and only while method_1493 is false. A first call
     * for a new level clears all state, so nothing from a previous level keeps simulating.
     */
    private static boolean ready(class_638 level) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 != level
                || minecraft.method_1493()) {
            return false;
        }
        if (level != currentLevel) {
            reset(level);
        }
        return true;
    }

    /**
     * Clears simulation and audit state together. Resetting lastTick lets the next tick run at any
     * level time.
     */
    private static void reset(class_638 level) {
        currentLevel = level;
        lastTick = Long.MIN_VALUE;
        PARTICLES.clear();
        EMITTERS.clear();
        TRAILS.clear();
        HELD.clear();
        EMITTED.clear();
        RENDERED.clear();
        EMISSION_EVENTS.clear();
        IMPACT_EVENTS.clear();
    }

    /**
     * Returns copies of the counters and logs, so later mutation does not affect the caller. Live
     * counts are recomputed from PARTICLES on each call.
     */
    public static Map<String, Object> auditSnapshot() {
        if (!AUDIT) {
            return Map.of();
        }
        Map<String, Integer> live = new LinkedHashMap<>();
        for (Flame flame : PARTICLES) {
            live.merge(flame.spec.id, 1, Integer::sum);
        }
        return Map.of(
                "emittedByEffect", Map.copyOf(EMITTED),
                "renderedByEffect", Map.copyOf(RENDERED),
                "liveByEffect", live,
                "recentEmissions", List.copyOf(EMISSION_EVENTS),
                "recentImpacts", List.copyOf(IMPACT_EVENTS));
    }

    /**
     * Converts a vector to a three-element list in the order field_1352, field_1351, field_1350
     * for audit output.
     */
    private static List<Double> coordinates(class_243 value) {
        return List.of(value.field_1352, value.field_1351,
                value.field_1350);
    }

    /**
     * Builds one audit record. The actual mouth is the held FireMouth throat when present,
     * otherwise the living owner's mouth, otherwise the event position. An owner-less emitter logs
     * an empty owner string. For Nadders, renderedFireFrame is true only when the mouth came from
     * a rendered frame, because fallback passes a null time.
     */
    private static Map<String, Object> auditEvent(
            Emitter emitter, class_243 position) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("effect", emitter.spec.id);
        event.put("position", coordinates(position));
        event.put("direction", coordinates(emitter.forward));
        event.put("tick", currentLevel.method_8510());
        event.put("owner", emitter.owner == null
                ? "" : emitter.owner.method_5845());
        class_243 actual = emitter.fireMouth != null
                ? emitter.fireMouth.throat()
                : emitter.owner instanceof class_1309 living
                        ? mouth(living) : position;
        event.put("actualMouth", coordinates(actual));
        if (emitter.owner instanceof DeadlyNadderEntity nadder) {
            event.put("attachment", "fire_throat");
            event.put("frontMouth", coordinates(
                    emitter.fireMouth != null
                    ? emitter.fireMouth.front() : frontMouth(nadder)));
            event.put("mouthTime", emitter.fireMouth != null
                    ? emitter.fireMouth.time()
                    : DragonBreathClientState
                            .renderedNadderThroatTime(nadder));
            event.put("renderedFireFrame",
                    emitter.fireMouth != null
                    && emitter.fireMouth.time() != null);
        } else {
            event.put("attachment", "locator_mouth");
            event.put("mouthTime", emitter.owner == null
                    ? null : DragonBreathClientState
                            .renderedMouthTime(emitter.owner));
        }
        return event;
    }

    private static void auditEmission(Emitter emitter, class_243 position) {
        if (!AUDIT) {
            return;
        }
        EMISSION_EVENTS.add(auditEvent(emitter, position));
        if (EMISSION_EVENTS.size() > 256) {
            EMISSION_EVENTS.removeFirst();
        }
    }

    private static void auditImpact(Emitter emitter) {
        if (!AUDIT) {
            return;
        }
        Map<String, Object> event =
                auditEvent(emitter, emitter.position);
        event.put("normal", coordinates(emitter.forward));
        event.put("directionIntoSurface",
                coordinates(emitter.forward));
        IMPACT_EVENTS.add(event);
        if (IMPACT_EVENTS.size() > 128) {
            IMPACT_EVENTS.removeFirst();
        }
    }

    /**
     * For a Nadder, uses the rendered throat sampled at partial tick 1.0, and falls back to
     * getFireBreathOrigin when none has been recorded. Other living owners go through frontMouth.
     */
    private static class_243 mouth(class_1309 owner) {
        if (owner instanceof DeadlyNadderEntity nadder) {
            class_243 throat = DragonBreathClientState
                    .renderedNadderThroat(nadder, 1.0F);
            return throat != null
                    ? throat : nadder.getFireBreathOrigin();
        }
        return frontMouth(owner);
    }

    /**
     * Resolves the mouth in this order: the rendered mouth, then a DragonBreathSource breath
     * origin, then method_33571.
     */
    private static class_243 frontMouth(
            class_1309 owner) {
        class_243 rendered = DragonBreathClientState
                .renderedMouth(owner, 1.0F);
        if (rendered != null) {
            return rendered;
        }
        return owner instanceof DragonBreathSource source
                ? source.getBreathOrigin()
                : owner.method_33571();
    }

    /**
     * Vectors with squared length below 1e-12 become +Z instead of being normalized. For example,
     * (0,0,0) yields (0,0,1), so rotations always get a defined direction.
     */
    private static class_243 normalized(class_243 value) {
        return value.method_1027() < 1.0E-12
                ? new class_243(0.0, 0.0, 1.0)
                : value.method_1029();
    }

    /**
     * Maps local space, where +Z means forward, onto the given world forward using the
     * shortest-arc rotation. Example: with forward (1,0,0), the local point (0,0,2) becomes
     * (2,0,0).
     */
    private static class_243 rotate(
            class_243 local, class_243 forward) {
        Quaternionf rotation = new Quaternionf()
                .rotationTo(new Vector3f(0, 0, 1),
                        normalized(forward).method_46409());
        return new class_243(local.method_46409()
                .rotate(rotation));
    }

    /**
     * Sorts flames far to near by squared distance from the camera, so blended quads composite
     * back to front. Depth testing stays on but depth writes are off, so flames never hide each
     * other. The model-view stack is set to identity because vertices are camera-relative and
     * already go through the pose matrix.
     */
    public static void render(
            class_4184 camera, float partialTick,
            class_4587 poseStack) {
        if (currentLevel == null
                || currentLevel != class_310.method_1551()
                        .field_1687
                || PARTICLES.isEmpty()) {
            return;
        }
        class_243 eye = camera.method_19326();
        List<Flame> sorted = new ArrayList<>(PARTICLES);
        sorted.sort(Comparator.comparingDouble((Flame flame)
                -> flame.position.method_1025(eye)).reversed());
        Matrix4f matrix = poseStack.method_23760().method_23761();
        Matrix4fStack modelView =
                RenderSystem.getModelViewStack();
        modelView.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        // Shader color, shader and texture 0 are captured here so the finally block can restore
        // them.
        float[] oldColor =
                RenderSystem.getShaderColor().clone();
        class_5944 oldShader = RenderSystem.getShader();
        int oldTexture = RenderSystem.getShaderTexture(0);

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34543);
        try {
            // Builds one batch per texture, looked up from the two trail specs. Each batch draws
            // every flame whose spec uses that texture, whatever its effect id.
            for (String name : List.of(
                    "gronckle_trail", "deadly_nadder_trail")) {
                DragonFireSpec spec =
                        DragonFireSpec.get(name);
                class_2960 texture = spec.texture;
                // The shader color is scaled by this multiplier, while Flame.render divides vertex
                // colors by it, so the product equals the spec color. Example: a red of 2.0 is
                // stored as 0.5 and multiplied back by 4.0.
                float multiplier = spec.nadder ? 4.0F : 1.0F;
                RenderSystem.setShaderColor(multiplier,
                        multiplier, multiplier, 1.0F);
                RenderSystem.setShaderTexture(0, texture);
                class_287 buffer =
                        class_289.method_1348().method_60827(
                                class_293.class_5596.field_27382,
                                class_290.field_1575);
                int quads = 0;
                for (Flame flame : sorted) {
                    if (flame.spec.texture.equals(texture)
                            && flame.render(buffer, matrix,
                                    camera, partialTick,
                                    multiplier)) {
                        quads++;
                    }
                }
                // Draws only when at least one quad was written; otherwise method_60794 is called
                // instead of drawing an empty buffer.
                if (quads > 0) {
                    class_286.method_43433(
                            buffer.method_60800());
                } else {
                    buffer.method_60794();
                }
            }
        } finally {
            // Runs even if building a batch throws, so render state, the shader, the texture and
            // the model-view stack are always put back.
            RenderSystem.setShaderColor(oldColor[0],
                    oldColor[1], oldColor[2], oldColor[3]);
            RenderSystem.setShader(() -> oldShader);
            RenderSystem.setShaderTexture(0, oldTexture);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * throat is where held particles spawn and front is used only by the audit. A null time marks
     * a fallback emission that is not tied to a rendered frame.
     */
    private record FireMouth(
            class_243 throat, class_243 front, Double time) {
    }

    /**
     * Holds the origin and trail emitters for one dragon across calls, so their age and credit
     * continue. heldAge grows by 0.05 per emit call. impact exists only while the breath reports
     * an impact.
     */
    private static final class HeldBreath {
        final Emitter origin;
        final Emitter trail;
        final NadderFireEmissionClock clock;
        Emitter impact;
        double heldAge;

        /**
         * The emission clock starts at the dragon's level time when this state is created.
         */
        HeldBreath(DeadlyNadderEntity dragon) {
            clock = new NadderFireEmissionClock(
                    dragon.method_37908().method_8510());
            class_243 position = mouth(dragon);
            class_243 forward =
                    dragon.getFireBreathDirection();
            origin = new Emitter(DragonFireSpec.get(
                    "deadly_nadder_origin"), position,
                    forward);
            trail = new Emitter(DragonFireSpec.get(
                    "deadly_nadder_trail"), position,
                    forward);
            origin.owner = dragon;
            trail.owner = dragon;
        }

        /**
         * Emits from getFireBreathOrigin, with a front point one unit along the breath direction,
         * whenever clock.fallback allows it.
         */
        void fallback(DeadlyNadderEntity dragon) {
            if (!clock.fallback(
                    dragon.method_37908().method_8510())) {
                return;
            }
            class_243 throat = dragon.getFireBreathOrigin();
            emit(dragon, new FireMouth(throat,
                    throat.method_1019(normalized(
                            dragon.getFireBreathDirection())),
                    null));
        }

        /**
         * Raycasts from the throat to DeadlyNadderFireThroat.endpoint, excluding the dragon. Any
         * result other than field_1333 shortens the endpoint to the hit and marks the breath as
         * clipped. A throat that coincides with the endpoint emits nothing.
         */
        void emit(
                DeadlyNadderEntity dragon,
                FireMouth mouth) {
            class_243 position = mouth.throat();
            double range = Math.max(0.0F,
                    dragon.getFireBreathLength());
            boolean clipped = dragon.isFireBreathImpact();
            class_243 endpoint =
                    DeadlyNadderFireThroat.endpoint(dragon);
            class_3965 clip = currentLevel.method_17742(
                    new class_3959(position, endpoint,
                            class_3959.class_3960.field_17558,
                            class_3959.class_242.field_1348,
                            dragon));
            if (clip.method_17783()
                    != class_239.class_240.field_1333) {
                endpoint = clip.method_17784();
                clipped = true;
            }
            if (position.method_1025(endpoint) < 1.0E-10) {
                return;
            }
            // Both emitters aim at the clipped endpoint rather than the raw breath direction, so
            // flames point where they visibly end.
            class_243 visualDirection = normalized(
                    endpoint.method_1020(position));
            origin.forward = visualDirection;
            trail.forward = visualDirection;
            origin.fireMouth = mouth;
            trail.fireMouth = mouth;
            // A finite range makes nadder trail flames compute their lifetime from that distance
            // in Flame's constructor; an unclipped breath passes infinity.
            trail.range = clipped
                    ? position.method_1022(endpoint)
                    : Double.POSITIVE_INFINITY;
            // On the first call (heldAge 0) each segment starts at the throat itself, so spawns
            // are not smeared from the constructor's position. Later calls interpolate from the
            // previous throat to the current one.
            origin.emit(heldAge == 0.0
                    ? position : origin.position,
                    position, 0.05, true);
            trail.emit(heldAge == 0.0
                    ? position : trail.position,
                    position, 0.05, true);
            origin.position = position;
            trail.position = position;
            heldAge += 0.05;
            // The impact waits until heldAge reaches range / 88. For a length of 22, that is 0.25
            // s, or 5 calls. The trigger uses isFireBreathImpact, so a raycast hit alone does not
            // start an impact.
            if (dragon.isFireBreathImpact()
                    && heldAge >= range / 88.0) {
                // A new impact emitter starts when there is none or the hit point moved more than
                // 2 units (squared distance > 4). Smaller moves keep the same emitter and its
                // accumulated credit.
                if (impact == null
                        || impact.position
                                .method_1025(endpoint) > 4.0) {
                    impact = new Emitter(DragonFireSpec.get(
                            "deadly_nadder_impact"), endpoint,
                            dragon.getFireBreathImpactNormal()
                                    .method_1021(-1.0));
                    impact.owner = dragon;
                    auditImpact(impact);
                }
                impact.forward = normalized(dragon
                        .getFireBreathImpactNormal()
                        .method_1021(-1.0));
                impact.emit(endpoint, endpoint, 0.05,
                        true);
                impact.position = endpoint;
            } else {
                // Dropping the emitter makes the next impact start fresh, with its own audit
                // record.
                impact = null;
            }
        }
    }

    /**
     * credit holds fractional spawns carried between calls, and live counts this emitter's flames
     * in PARTICLES. range limits nadder trail lifetimes. mouthOwner drives re-anchoring in tick,
     * while owner is used for audit and mouth lookup.
     */
    private static final class Emitter {
        final DragonFireSpec spec;
        class_243 position;
        class_243 forward;
        class_1309 mouthOwner;
        net.minecraft.class_1297 owner;
        FireMouth fireMouth;
        double age;
        double credit;
        double range = Double.POSITIVE_INFINITY;
        int live;

        Emitter(
                DragonFireSpec spec, class_243 position,
                class_243 forward) {
            this.spec = spec;
            this.position = position;
            this.forward = normalized(forward);
        }

        /**
         * Spawns spec.burst flames at the current position with no pre-advance. Each one can still
         * be refused by the caps in spawn.
         */
        void burst() {
            for (int i = 0; i < spec.burst; i++) {
                spawn(position, 0.0);
            }
            auditEmission(this, position);
        }

        void emit(
                class_243 from, class_243 to, double dt,
                boolean held) {
            // The live count before emitting lets the audit record only calls that actually added
            // flames.
            int before = live;
            // Sub-steps the interval, accumulating fractional spawn credit from the rate curve.
            for (double elapsed = 0.0; elapsed < dt
                    - 1.0E-9; elapsed += STEP) {
                double step =
                        Math.min(STEP, dt - elapsed);
                // Held effects other than trails evaluate the rate curve with age clamped at 1.09
                // s, so a long hold keeps the rate reached at that age. Trails and non-held
                // effects use their real age.
                double emissionAge = held
                        && !spec.id.endsWith("_trail")
                        ? Math.min(age, 1.09) : age;
                DragonFireExpression.Context context =
                        new DragonFireExpression.Context(
                                emissionAge, 0.0, 1.0,
                                0.0, 0.0, 0.0, 0.0);
                // Credit accrues only before the spec duration, unless the emission is held.
                // Example: a rate of 200/s adds 1.667 per 1/120 s step, which gives 10 spawns per
                // 0.05 s.
                if (held || age < spec.duration) {
                    credit += Math.max(0.0,
                            spec.rate.at(context)) * step;
                }
                // Each spawn lands at the fraction of the segment reached by the end of this
                // sub-step. It is pre-advanced by the rest of the interval: with dt 0.05, the
                // first step spawns at 1/6 of the way and ages the flame by about 0.0417 s.
                while (credit >= 1.0 - 1.0E-9) {
                    credit -= 1.0;
                    spawn(from.method_35590(to,
                            Math.min(1.0, (elapsed + step)
                                    / dt)),
                            dt - elapsed - step);
                }
                age += step;
            }
            if (live > before) {
                auditEmission(this, to);
            }
        }

        /**
         * Refuses the spawn when either the per-emitter cap or the global cap is full.
         */
        void spawn(class_243 at, double subTickAge) {
            if (live >= spec.maxParticles
                    || PARTICLES.size()
                            >= MAX_PARTICLES) {
                return;
            }
            Flame flame = new Flame(this, at);
            flame.advance(subTickAge);
            // previous is reset after the pre-advance, so the first rendered frame does not
            // interpolate back to the spawn source.
            flame.previous = flame.position;
            flame.previousAge = flame.age;
            // A flame that is already dead, from a short lifetime or a collision during
            // pre-advance, is discarded without being counted.
            if (flame.dead()) {
                return;
            }
            live++;
            PARTICLES.add(flame);
            if (AUDIT) {
                EMITTED.merge(spec.id, 1L,
                        Long::sum);
            }
        }
    }

    /**
     * random holds four uniform draws made at spawn, so every curve evaluated later for this flame
     * reuses the same values. forward is captured from the emitter at spawn and does not follow
     * later changes.
     */
    private static final class Flame {
        final Emitter emitter;
        final DragonFireSpec spec;
        final DragonFireExpression.Context random;
        final class_243 forward;
        final double lifetime;
        final double spin;
        final double spinRate;
        class_243 position;
        class_243 previous;
        class_243 velocity;
        double age;
        double previousAge;
        boolean collided;

        Flame(Emitter emitter, class_243 source) {
            this.emitter = emitter;
            this.spec = emitter.spec;
            this.forward = emitter.forward;
            class_5819 rng =
                    currentLevel.field_9229;
            this.random = new DragonFireExpression.Context(
                    emitter.age, 0.0, 1.0,
                    rng.method_43058(),
                    rng.method_43058(),
                    rng.method_43058(),
                    rng.method_43058());
            // The bda:deadly_nadder_trail effect derives its lifetime from trailLifetime, using
            // the emitter's range and whether it is finite; other effects use the sampled lifetime
            // curve.
            double seconds = spec.lifetime.at(random);
            this.lifetime = spec.id.equals(
                    "bda:deadly_nadder_trail")
                    ? spec.trailLifetime(random,
                            emitter.range,
                            Double.isFinite(emitter.range))
                    : seconds;
            // Spec offsets and launch directions are local, with +Z as forward, and are rotated
            // into world space by the flame's forward.
            this.position = source.method_1019(rotate(
                    DragonFireSpec.at(spec.offset, random),
                    forward));
            this.previous = position;
            this.velocity = rotate(
                    normalized(spec.launchDirection(random)),
                    forward).method_1021(
                    spec.travelSpeed(random));
            this.spin = spec.rotation.at(random);
            this.spinRate = spec.rotationRate.at(random);
        }

        /**
         * A non-finite lifetime counts as dead, so a NaN or infinite curve result cannot keep a
         * flame alive.
         */
        boolean dead() {
            return collided || age >= lifetime
                    || !Double.isFinite(lifetime);
        }

        void advance(double seconds) {
            class_243 start = position;
            for (double elapsed = 0.0; elapsed < seconds
                    - 1.0E-9 && !dead();
                    elapsed += STEP) {
                double dt = Math.min(STEP,
                        seconds - elapsed);
                // Acceleration curves are sampled at the midpoint of each sub-step.
                DragonFireExpression.Context context =
                        random.particle(
                                age + dt * 0.5, lifetime);
                class_243 acceleration =
                        spec.localAcceleration(context);
                // Only directional specs rotate acceleration into forward space; others apply it
                // in world axes as given.
                if (spec.directional) {
                    acceleration = rotate(acceleration,
                            forward);
                }
                // Closed-form integration of velocity under linear drag toward the terminal velocity.
                double decay =
                        Math.exp(-spec.drag * dt);
                class_243 movement;
                // Example with drag 2, zero acceleration, velocity 4 and dt 0.5: decay is e^-1 ≈
                // 0.368, movement is 4 × 0.632 / 2 ≈ 1.26, and the new velocity is ≈ 1.47. Without
                // drag, this is plain constant-acceleration motion.
                if (spec.drag > 0.0) {
                    class_243 terminal =
                            acceleration.method_1021(
                                    1.0 / spec.drag);
                    class_243 difference =
                            velocity.method_1020(terminal);
                    movement = terminal.method_1021(dt)
                            .method_1019(difference
                                    .method_1021((1.0 - decay)
                                            / spec.drag));
                    velocity = terminal.method_1019(
                            difference.method_1021(decay));
                } else {
                    movement = velocity.method_1021(dt)
                            .method_1019(acceleration
                                    .method_1021(
                                            0.5 * dt * dt));
                    velocity = velocity.method_1019(
                            acceleration.method_1021(dt));
                }
                class_243 next =
                        position.method_1019(movement);
                position = next;
                age += dt;
            }

            // Only bda:deadly_nadder_trail flames collide, using one raycast over the whole path
            // of this advance call. Any hit marks the flame collided, and dead() then removes it.
            if (spec.id.equals("bda:deadly_nadder_trail")
                    && start.method_1025(position)
                    > 1.0E-12) {
                class_3965 hit = currentLevel.method_17742(
                        new class_3959(start, position,
                                class_3959.class_3960.field_17558,
                                class_3959.class_242.field_1348,
                                class_3726.method_16194()));
                if (hit.method_17783()
                        != class_239.class_240.field_1333) {
                    collided = true;
                }
            }
        }

        boolean render(
                class_287 buffer, Matrix4f matrix,
                class_4184 camera, float partialTick,
                float multiplier) {
            // Age and position are interpolated with partialTick. A flame that is past its
            // lifetime, has collided, has a non-positive lifetime or has zero size draws nothing
            // and returns false.
            double renderAge = previousAge
                    + (age - previousAge) * partialTick;
            if (renderAge >= lifetime || collided
                    || lifetime <= 0.0) {
                return false;
            }
            DragonFireExpression.Context context =
                    random.particle(renderAge, lifetime);
            float width = (float) Math.max(0.0,
                    spec.width.at(context));
            float height = (float) Math.max(0.0,
                    spec.height.at(context));
            if (width < 1.0E-6 || height < 1.0E-6) {
                return false;
            }

            class_243 point = previous.method_35590(
                    position, partialTick);
            class_243 relative = point.method_1020(
                    camera.method_19326());
            Vector3f right;
            Vector3f up;
            // Directional flames align the quad's right axis with their forward projected onto the
            // view. A flame at the camera position uses the camera's rotated +Z as its facing.
            if (spec.directional) {
                Vector3f facing = relative.method_1027()
                        < 1.0E-8
                        ? new Vector3f(0, 0, 1).rotate(
                                camera.method_23767())
                        : relative.method_1021(-1.0)
                                .method_1029()
                                .method_46409();
                right = DragonFireBillboardAxes
                        .projectedDirection(
                        forward.method_46409(), facing,
                        new Vector3f(1, 0, 0).rotate(
                                camera.method_23767()));
                up = new Vector3f(facing)
                        .cross(right).normalize();
            } else {
                // Other flames use world up crossed with facing as the right axis, falling back to
                // the camera's right when looking straight up or down.
                Vector3f facing = relative.method_1021(-1.0)
                        .method_1029().method_46409();
                right = new Vector3f(0, 1, 0)
                        .cross(facing);
                if (right.lengthSquared() < 1.0E-8) {
                    right = new Vector3f(1, 0, 0).rotate(
                            camera.method_23767());
                }
                right.normalize();
                up = new Vector3f(facing).cross(right)
                        .normalize();
            }

            // Spin turns both axes within the quad plane by spin + spinRate × age, in degrees.
            // Example: spin 30 and rate 90 at age 0.5 gives 75°.
            float angle = (float) Math.toRadians(
                    spin + spinRate * renderAge);
            Vector3f turnedRight = new Vector3f(right)
                    .mul((float) Math.cos(angle))
                    .fma((float) Math.sin(angle), up);
            Vector3f turnedUp = new Vector3f(up)
                    .mul((float) Math.cos(angle))
                    .fma(-(float) Math.sin(angle), right);
            // The corners sit at ±1 along each axis, so the drawn quad is twice the width and
            // twice the height.
            turnedRight.mul(width);
            turnedUp.mul(height);

            float red = (float) (spec.color[0]
                    .at(context) / multiplier);
            float green = (float) (spec.color[1]
                    .at(context) / multiplier);
            float blue = (float) (spec.color[2]
                    .at(context) / multiplier);
            float alpha = (float)
                    spec.color[3].at(context);
            // The atlas is a vertical strip of 16-pixel frames. With atlasHeight 128, frame 3 maps
            // to v from 0.375 to 0.5.
            float v0 = spec.frame(renderAge) * 16.0F
                    / spec.atlasHeight;
            float v1 = v0 + 16.0F / spec.atlasHeight;
            // Corners go bottom-left, bottom-right, top-right, top-left, with u running 0 to 1
            // left to right and v1 at the bottom.
            vertex(buffer, matrix, relative, turnedRight,
                    turnedUp, -1, -1, 0, v1, red, green,
                    blue, alpha);
            vertex(buffer, matrix, relative, turnedRight,
                    turnedUp, 1, -1, 1, v1, red, green,
                    blue, alpha);
            vertex(buffer, matrix, relative, turnedRight,
                    turnedUp, 1, 1, 1, v0, red, green,
                    blue, alpha);
            vertex(buffer, matrix, relative, turnedRight,
                    turnedUp, -1, 1, 0, v0, red, green,
                    blue, alpha);
            if (AUDIT) {
                RENDERED.merge(spec.id, 1L,
                        Long::sum);
            }
            return true;
        }

        private static void vertex(
                class_287 buffer, Matrix4f matrix,
                class_243 center, Vector3f right,
                Vector3f up, float x, float y, float u,
                float v, float r, float g, float b,
                float a) {
            // Each corner is center + x·right + y·up, still camera-relative, and is then
            // transformed by the pose matrix.
            Vector3f point = center.method_46409()
                    .fma(x, right).fma(y, up);
            buffer.method_22918(matrix, point.x,
                    point.y, point.z)
                    .method_22913(u, v)
                    .method_22915(r, g, b, a);
        }
    }
}
