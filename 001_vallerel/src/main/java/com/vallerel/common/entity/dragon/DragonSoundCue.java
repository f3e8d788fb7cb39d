package com.vallerel.common.entity.dragon;

/** Sound cues a dragon can request. */
public enum DragonSoundCue {
  AMBIENT,
  HURT,
  DEATH,
  BARREL_ROLL,
  DIVE_RECOVERY,
  MOUNTED_SPOOL,
  MOUNTED_HIGH_G
}
