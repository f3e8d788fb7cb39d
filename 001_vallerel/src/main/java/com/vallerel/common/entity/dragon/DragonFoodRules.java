/*
 * Decides from a species and an item stack whether the stack is a wild Gronckle offering, breeding
 * food, or food an owned dragon accepts. Owned food covers breeding food plus one further item
 * constant per species.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1799;
import net.minecraft.class_1802;

/**
 * Pure food decisions for dragons.
 */
public final class DragonFoodRules {
	private DragonFoodRules() {
	}

	public static boolean isWildGronckleOffering(class_1799 stack) {
		return stack.method_31574(class_1802.field_33400) || stack.method_31574(class_1802.field_20412);
	}

	public static boolean isBreedingFood(DragonBreedingRules.Species species, class_1799 stack) {
		// These switch expressions over the species enum have no default, so adding a species
		// breaks compilation until each switch handles it.
		return switch (species) {
			case NIGHT_FURY -> stack.method_31574(class_1802.field_8209);
			case DEADLY_NADDER -> stack.method_31574(class_1802.field_8504);
			case GRONCKLE -> stack.method_31574(class_1802.field_33401);
		};
	}

	public static boolean isOwnedFood(DragonBreedingRules.Species species, class_1799 stack) {
		if (isBreedingFood(species, stack)) return true;
		return switch (species) {
			case NIGHT_FURY -> stack.method_31574(class_1802.field_8429);
			case DEADLY_NADDER -> stack.method_31574(class_1802.field_8726);
			case GRONCKLE -> stack.method_31574(class_1802.field_33400);
		};
	}
}
