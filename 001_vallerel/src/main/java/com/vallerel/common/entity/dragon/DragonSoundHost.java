/*
 * Lets a dragon map a sound cue to a sound, or to empty when it has none.
 */
package com.vallerel.common.entity.dragon;

import java.util.Optional;

import net.minecraft.class_3414;

public interface DragonSoundHost {
  Optional<class_3414> soundFor(DragonSoundCue cue);
}
