package com.vallerel.common.entity.dragon.perception;

/** Accessor for a mob's dragon awareness. */
public interface DragonAwarenessAccess {
	/**
	 * Returns the awareness that belongs to this mob.
	 */
	DragonAwareness dragonAwareness();
}
