/*
 * Lists the three growth stages in the order they are reached. Each stage carries a saved name, a
 * label, its length in ticks, render and hitbox scales, and multipliers. DragonLifeStageAttributes
 * turns the health, attack and movement multipliers into attribute modifiers. DragonLifeStageRules
 * counts ticks against the duration to move to the next constant. Only BROAD_WING is rideable and
 * not juvenile, and parse restores a stage from saved text.
 */
package com.vallerel.common.entity.dragon;

import java.util.Locale;

public enum DragonLifeStage {
    /**
     * Grows into SHORT_WING after 24000 ticks. Its 0.45 health and 0.30 attack multipliers become
     * modifier amounts of -0.55 and -0.70.
     */
    TINY_TOOTH(
            "tiny_tooth",
            "Tiny Tooth",
            24000,
            0.40f,
            0.40f,
            0.36f,
            0.48f,
            0.45d,
            0.30d,
            0.90d,
            1.20d,
            false
    ),
    SHORT_WING(
            "short_wing",
            "Short Wing",
            48000,
            0.68f,
            0.68f,
            0.66f,
            0.72f,
            0.70d,
            0.65d,
            1.05d,
            1.10d,
            false
    ),
    /**
     * tick, normalizeTicks and authoritativeVanillaAge all return for this stage before reading
     * the -1 duration. Because every factor is 1.0, applyMultiplier adds no modifier for it.
     */
    BROAD_WING(
            "broad_wing",
            "Broad Wing",
            -1,
            1.00f,
            1.00f,
            1.00f,
            1.00f,
            1.00d,
            1.00d,
            1.00d,
            1.00d,
            true
    );

    private final String serializedName;
    private final String displayName;
    private final int durationTicks;
    private final float renderWidthScale;
    private final float renderHeightScale;
    private final float hitboxWidthScale;
    private final float hitboxHeightScale;
    private final double healthMultiplier;
    private final double attackMultiplier;
    private final double movementMultiplier;
    private final double animationCadence;
    private final boolean rideable;

    DragonLifeStage(
            String pSerializedName,
            String pDisplayName,
            int pDurationTicks,
            float pRenderWidthScale,
            float pRenderHeightScale,
            float pHitboxWidthScale,
            float pHitboxHeightScale,
            double pHealthMultiplier,
            double pAttackMultiplier,
            double pMovementMultiplier,
            double pAnimationCadence,
            boolean pRideable
    ) {
        this.serializedName = pSerializedName;
        this.displayName = pDisplayName;
        this.durationTicks = pDurationTicks;
        this.renderWidthScale = pRenderWidthScale;
        this.renderHeightScale = pRenderHeightScale;
        this.hitboxWidthScale = pHitboxWidthScale;
        this.hitboxHeightScale = pHitboxHeightScale;
        this.healthMultiplier = pHealthMultiplier;
        this.attackMultiplier = pAttackMultiplier;
        this.movementMultiplier = pMovementMultiplier;
        this.animationCadence = pAnimationCadence;
        this.rideable = pRideable;
    }

    public String serializedName() {
        return this.serializedName;
    }

    public String displayName() {
        return this.displayName;
    }

    public int durationTicks() {
        return this.durationTicks;
    }

    public float renderWidthScale() {
        return this.renderWidthScale;
    }

    public float renderHeightScale() {
        return this.renderHeightScale;
    }

    public float hitboxWidthScale() {
        return this.hitboxWidthScale;
    }

    public float hitboxHeightScale() {
        return this.hitboxHeightScale;
    }

    public double healthMultiplier() {
        return this.healthMultiplier;
    }

    public double attackMultiplier() {
        return this.attackMultiplier;
    }

    public double movementMultiplier() {
        return this.movementMultiplier;
    }

    public double animationCadence() {
        return this.animationCadence;
    }

    public boolean rideable() {
        return this.rideable;
    }

    public boolean juvenile() {
        return this != BROAD_WING;
    }

    /**
     * Null means no stage was saved, so the legacy baby flag chooses between the first and last
     * stage. Other text is trimmed, lower-cased with the root locale, and has its spaces turned
     * into underscores, so ' Short Wing ' matches short_wing.
     */
    public static DragonLifeStage parse(String pName, boolean pLegacyBaby) {
        if (pName == null) {
            return pLegacyBaby ? TINY_TOOTH : BROAD_WING;
        }
        String normalized = pName.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        for (DragonLifeStage stage : values()) {
            if (stage.serializedName.equals(normalized)
                    || stage.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return stage;
            }
        }
        // 'adult' is accepted as an extra name for the last stage.
        if (normalized.equals("adult")) {
            return BROAD_WING;
        }
        // Any other text, including 'young', 'hatchling' and empty text, falls back to TINY_TOOTH.
        return normalized.equals("young") || normalized.equals("hatchling")
                ? TINY_TOOTH
                : TINY_TOOTH;
    }
}
