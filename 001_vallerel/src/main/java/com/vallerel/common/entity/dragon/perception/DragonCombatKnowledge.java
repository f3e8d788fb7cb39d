/*
 * Answers attack-goal questions from a dragon's DragonAwareness at the current world time. A null
 * target or a dragon without DragonAwarenessAccess yields empty or false.
 */
package com.vallerel.common.entity.dragon.perception;

import java.util.Optional;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;

/** Shared targeting predicates for dragon attack goals. */
public final class DragonCombatKnowledge {
	private DragonCombatKnowledge() {
	}

	public static Optional<class_243> position(class_1308 dragon, class_1309 target) {
		return target == null || !(dragon instanceof DragonAwarenessAccess access) ? Optional.empty()
			: access.dragonAwareness().knownPosition(target, dragon.method_37908().method_8510());
	}

	/** The target's remembered position, or the dragon's own position when none is known. */
	public static class_243 positionOrHold(class_1308 dragon, class_1309 target) {
		return position(dragon, target).orElse(dragon.method_19538());
	}

	public static boolean visible(class_1308 dragon, class_1309 target) {
		return target != null && dragon instanceof DragonAwarenessAccess access
			&& access.dragonAwareness().visible(target, dragon.method_37908().method_8510());
	}

	/**
	 * Aiming needs both remembered visibility and the mob's own method_6369 sensing check.
	 */
	public static boolean canAim(class_1308 dragon, class_1309 target) {
		return visible(dragon, target) && dragon.method_5985().method_6369(target);
	}
}
