package com.vallerel.common.entity.dragon;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_3414;

import org.jetbrains.annotations.Nullable;

/**
 * Per-species sound overrides for the shared Strike Dragon audio cues.
 *
 * <p>The entity chooses semantic {@link DragonSoundCue cues}; a profile supplies the sound for a
 * cue, or nothing when the species has no explicit sound for it.</p>
 */
public record StrikeDragonSoundProfile(
    @Nullable class_3414 ambient,
    @Nullable class_3414 hurt,
    @Nullable class_3414 death,
    @Nullable class_3414 barrelRoll,
    @Nullable class_3414 diveRecovery,
    @Nullable class_3414 mountedSpool,
    @Nullable class_3414 mountedHighG
) {
    /**
     * All cues are null, so every lookup for this species returns empty.
     */
    public static final StrikeDragonSoundProfile NIGHT_FURY = new StrikeDragonSoundProfile(
        null,
        null,
        null,
        null,
        null,
        null,
        null
    );

    public static final StrikeDragonSoundProfile DEADLY_NADDER = new StrikeDragonSoundProfile(
        null,
        null,
        null,
        null,
        null,
        null,
        null
    );

    public Optional<class_3414> soundFor(DragonSoundCue cue) {
        Objects.requireNonNull(cue, "cue");
        // The switch covers every cue without a default, so adding a cue requires adding a
        // component and a case here.
        return Optional.ofNullable(switch (cue) {
            case AMBIENT -> ambient;
            case HURT -> hurt;
            case DEATH -> death;
            case BARREL_ROLL -> barrelRoll;
            case DIVE_RECOVERY -> diveRecovery;
            case MOUNTED_SPOOL -> mountedSpool;
            case MOUNTED_HIGH_G -> mountedHighG;
        });
    }
}
