/*
 * Builds a fixed set of clips for each archetype once, in a static block, and wires them into one
 * controller named "main" whose handler, select, picks a clip each time it is polled. Clip names
 * are the archetype's model key plus a suffix. Children get run_flee instead of run and have no
 * block, greet or attack clip, so those stay null. The attack clip is played only as a trigger,
 * registered by register and fired by attack.
 */
package com.vallerel.common.entity.hooligan;

import com.vallerel.common.internal.BDAResource;

import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.class_2960;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

/** Hooligan-only animation clips and controller registration. */
public final class HooliganAnimations {
    /**
     * Filled for every archetype in the static block, so a lookup by any archetype finds a Clips
     * entry.
     */
    private static final EnumMap<HooliganArchetype, Clips> CLIPS =
            new EnumMap<>(HooliganArchetype.class);

    private HooliganAnimations() {}

    public static final int GREETING_DURATION_TICKS = 51;

    static {
        for (final HooliganArchetype archetype : HooliganArchetype.values()) {
            // For ADULT_MALE the prefix is "animation.bda.hooligan_adult_male.", so its idle clip
            // is "animation.bda.hooligan_adult_male.idle".
            final String p = "animation.bda." + modelKey(archetype) + ".";
            CLIPS.put(archetype, new Clips(
                    loop(p + "idle"), loop(p + "walk"),
                    loop(p + (archetype.isChild() ? "run_flee" : "run")),
                    loop(p + "sleep"),
                    archetype.isAdult() ? loop(p + "shield_block") : null,
                    archetype.isAdult()
                            ? Animation.begin().thenPlay(p + "wave_greet") : null,
                    archetype.isAdult()
                            ? Animation.begin().thenPlay(p + "melee_attack") : null));
        }
    }

    public static String modelKey(final HooliganArchetype type) {
        // Locale.ROOT keeps the lowercase key the same whatever the default locale is.
        return "hooligan_" + type.name().toLowerCase(Locale.ROOT);
    }

    public static class_2960 controllerResource(final HooliganEntity entity) {
        // For a CHILD_FEMALE entity this gives "controller/hooligan_child_female.controller.json".
        return BDAResource.resource("controller/" + modelKey(entity.archetype()) + ".controller.json");
    }

    public static <T extends BlueAnimatable> void register(
            final HooliganEntity entity,
            final AnimatableManager.ControllerRegistrar<T> controllers
    ) {
        final Clips clips = CLIPS.get(entity.archetype());
        // The handler captures this entity and its Clips, so each registration gets its own
        // selection state; blends last 3 ticks.
        final AnimationController<HooliganEntity> controller =
                new HooliganAnimationController<>(entity, "main", 3,
                        state -> select(entity, state, clips));
        if (entity.isAdultHooligan()) {
            // Only adults get the trigger, since a child's attack clip is null.
            controller.triggerableAnim("attack", clips.attack()).receiveTriggeredAnimations();
        }
        // Replace any controller already registered under the same name.
        controllers.remove("main");
        controllers.add(controller);
    }

    public static void attack(final HooliganEntity entity) {
        // Fires only when field_9236 of the entity's world is false and the entity is an adult.
        if (!entity.method_37908().field_9236 && entity.isAdultHooligan()) {
            entity.triggerAnim("main", "attack");
        }
    }

    /**
     * Priority order: resting, then block, then a running triggered clip, then greeting, then run,
     * then walk or idle.
     */
    private static PlayState select(
            final HooliganEntity entity,
            final AnimationState<HooliganEntity> state,
            final Clips clips
    ) {
        if (entity.isVisuallyResting()) {
            // Sleep and block cancel a triggered attack. Any other triggered clip keeps playing
            // with PLAY, which holds off greeting and movement clips.
            state.getController().stopTriggeredAnimation();
            return state.setAndContinue(clips.sleep());
        }
        if (clips.block() != null && entity.method_6039()) {
            state.getController().stopTriggeredAnimation();
            return state.setAndContinue(clips.block());
        }
        if (state.getController().isPlayingTriggeredAnimation()) return PlayState.PLAY;
        if (clips.greet() != null && entity.isGreeting()) {
            return state.setAndContinue(clips.greet());
        }
        final double horizontalSpeedSquared = entity.method_18798().method_37268();
        // A squared value of 0.035 is a speed of about 0.187. method_5624 forces the run clip at
        // any speed.
        if (horizontalSpeedSquared > 0.035D || entity.method_5624()) {
            return state.setAndContinue(clips.run());
        }
        return state.setAndContinue(state.isMoving() ? clips.walk() : clips.idle());
    }

    private static Animation loop(final String name) {
        return Animation.begin().thenLoop(name);
    }

    private record Clips(Animation idle, Animation walk, Animation run, Animation sleep,
            Animation block, Animation greet, Animation attack) {}
}
