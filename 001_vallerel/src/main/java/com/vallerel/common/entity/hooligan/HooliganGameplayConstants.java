/*
 * Fixed values for hooligan greetings, defence, trading, health, regeneration and bola throwing;
 * tick counts assume 20 ticks per second, as the once-per-second note shows. These are
 * compile-time constants, so they are inlined into the classes that read them, and those classes
 * must be recompiled after a change.
 */
package com.vallerel.common.entity.hooligan;

/**
 * Fixed gameplay tunables for hooligans.
 */
public final class HooliganGameplayConstants {
    public static final boolean GREETINGS_ENABLED = true;
    /** A considered visit leads to a greeting with a 1 in 12 chance. */
    public static final int GREETING_CHANCE_DENOMINATOR = 12;
    /** Five minutes between greetings, plus up to the jitter below. */
    public static final int GREETING_COOLDOWN_TICKS = 6000;
    /**
     * Up to two more minutes; HooliganGreetingMemory clamps the jitter it receives to the range 0
     * through this value.
     */
    public static final int GREETING_COOLDOWN_JITTER_TICKS = 2400;
    /**
     * Ten minutes before the same visitor can be greeted again.
     */
    public static final int GREETING_VISITOR_COOLDOWN_TICKS = 12000;
    /**
     * Thirty seconds unseen, after its own cooldown has run out, before a visitor is forgotten.
     */
    public static final int GREETING_DEPARTURE_TICKS = 600;
    public static final double GREETING_DEPARTURE_RADIUS = 12.0D;

    /** Once per second. */
    public static final int DEFENSE_REVIEW_TICKS = 20;
    /**
     * Five seconds.
     */
    public static final int RETALIATION_FOCUS_TICKS = 100;

    public static final boolean TRADING_ENABLED = true;
    public static final int OFFERS_MINIMUM = 5;
    public static final int OFFERS_MAXIMUM = 7;
    public static final int RESTOCKS_PER_DAY = 1;
    public static final int TRADE_PRICE_PERCENT = 100;
    public static final int RARE_TRADE_WEIGHT_PERCENT = 100;
    public static final boolean DRAGON_SADDLE_TRADE_ENABLED = true;
    public static final boolean HICCUP_DAGGER_TRADE_ENABLED = true;
    public static final double ADULT_HEALTH = 40.0D;

    public static final float REGENERATION_AMOUNT = 1.0F;
    public static final int REGENERATION_DELAY_TICKS = 100;

    public static final boolean DEFENSE_ENABLED = true;
    public static final boolean CHILDREN_FLEE = true;
    public static final boolean HOSTILE_PLAYER_DEFENSE = true;
    /**
     * The radii grow from detection (16) through assistance (24) and pursuit (28) to disengagement
     * (36).
     */
    public static final int DETECT_RADIUS = 16;

    public static final int ASSIST_RADIUS = 24;

    public static final int PURSUIT_RADIUS = 28;
    public static final int DISENGAGE_RADIUS = 36;

    /**
     * A 0.6 second windup; the re-aim timeout and the miss retry each wait 1.5 seconds.
     */
    public static final int BOLA_WINDUP_TICKS = 12;
    public static final int BOLA_REAIM_TIMEOUT_TICKS = 30;
    public static final int BOLA_MISS_RETRY_TICKS = 30;
    /** Eight seconds. */
    public static final int BOLA_COOLDOWN_TICKS = 160;
    /** Ten seconds. */
    public static final int BOLA_HIT_MEMORY_TICKS = 200;
    /**
     * Throws are limited to 4 to 32 blocks, while the projectile itself may travel up to 36.
     */
    public static final double BOLA_MINIMUM_THROW_DISTANCE = 4.0D;
    public static final double BOLA_MAXIMUM_THROW_DISTANCE = 32.0D;
    public static final double BOLA_PROJECTILE_MAXIMUM_RANGE = 36.0D;
    public static final float BOLA_PROJECTILE_SPEED = 2.0F;
    public static final double BOLA_PROJECTILE_GRAVITY = 0.03D;
    public static final float BOLA_THROW_INACCURACY = 0.0F;

    private HooliganGameplayConstants() {}
}
