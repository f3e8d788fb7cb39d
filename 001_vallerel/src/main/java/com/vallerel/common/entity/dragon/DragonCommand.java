/*
 * Cycles and persists the follow, sit and wander modes, parsing stored names with FOLLOW as the
 * fallback.
 */
package com.vallerel.common.entity.dragon;

import java.util.Locale;

/** Persisted guidance mode. */
public enum DragonCommand {
	FOLLOW("follow"),
	SIT("sit"),
	WANDER("wander");

	public final String serializedName;

	DragonCommand(String pSerializedName) {
		this.serializedName = pSerializedName;
	}

	public DragonCommand next() {
		// Wraps after the last constant, so WANDER.next() is FOLLOW.
		return values()[(ordinal() + 1) % values().length];
	}

	public String translationKey() {
		return "bda.gui.dragon_profile.command." + serializedName;
	}

	public String serializedName() {
		return serializedName;
	}

	public static DragonCommand parse(String pName) {
		// Lower-cases without trimming, so null, " sit" or any unknown name yields FOLLOW.
		String normalized = pName == null ? "" : pName.toLowerCase(java.util.Locale.ROOT);
		for (DragonCommand command : values()) {
			if (command.serializedName.equals(normalized)) {
				return command;
			}
		}
		return FOLLOW;
	}
}
