/*
 * Runs one fear pulse around a dragon. It gives golems a defender target goal and sends every mob
 * that passes DragonFearRules away from the dragon. The pulse does nothing unless the dragon
 * implements DragonThreat, is alive, and its level's field_9236 flag is false.
 */
package com.vallerel.common.entity.dragon;

import java.util.List;

import com.vallerel.common.entity.animal.BDASheep;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.mixin.server.MobTargetSelectorAccessor;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1355;
import net.minecraft.class_1439;
import net.minecraft.class_1472;
import net.minecraft.class_1569;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3988;
import net.minecraft.class_4135;
import net.minecraft.class_5532;

public final class DragonFearSystem {

	private DragonFearSystem() {}

	public static void pulse(class_1314 dragon) {
		if (dragon.method_37908().field_9236 || !dragon.method_5805()) return;
		if (!(dragon instanceof DragonThreat)) return;

		// The box is inflated by the larger sheep radius so a single query covers both radii.
		// shouldFlee then applies each mob's own radius.
		double maxRadius = DragonFearRules.SHEEP_FEAR_RADIUS;
		class_238 area = dragon.method_5829().method_1014(maxRadius);
		List<class_1314> nearby = dragon.method_37908().method_8390(class_1314.class,
				area,
				mob -> mob != dragon);

		for (class_1314 mob : nearby) {
			boolean sheep = mob instanceof class_1472;
			boolean dragonDefender = mob instanceof class_1439 || mob instanceof HooliganEntity hooligan
					&& hooligan.isAdultHooligan();
			if (mob instanceof class_1439 golem && golem.method_5805() && !golem.method_5987()
					&& !golem.method_5722(dragon) && threatensDefenders(dragon) && golem.method_6057(dragon)) {
				class_1355 targetSelector = ((MobTargetSelectorAccessor) golem).bda$targetSelector();
				// An existing DragonDefenderTargetGoal is reused, and a new one is registered at
				// priority 2 only when none is found, so repeated pulses never give a golem a
				// second goal.
				var allocatedTargetGoal = targetSelector.method_35115()
						.stream().map(class_4135::method_19058).filter(DragonDefenderTargetGoal.class::isInstance)
						.map(DragonDefenderTargetGoal.class::cast).findFirst().orElse(null);
				DragonDefenderTargetGoal chaseReason = allocatedTargetGoal != null ? allocatedTargetGoal
						: new DragonDefenderTargetGoal(golem);
				if (allocatedTargetGoal == null) targetSelector.method_6277(2, chaseReason);
				chaseReason.observe(dragon);
			}
			// Golems and adult hooligans stop here as defenders and never flee. An owned dragon
			// frightens only the mob it currently targets.
			boolean defendedThreat = DragonFearRules.hasFearContext(dragonDefender, BdaDragonTargeting.isTamedOrOwned(dragon),
					dragon.method_5968() == mob);
			if (!defendedThreat) continue;

			if (!DragonFearRules.shouldFlee(mob.method_5805(), mob instanceof class_1569, mob instanceof DragonThreat,
					mob.method_5722(dragon), mob.method_5987(), dragon.method_5739(mob), sheep)) continue;

			if (mob instanceof BDASheep bdaSheep) bdaSheep.wakeFromDragonThreat();
			fleeFrom(dragon, mob, sheep);
		}
	}

	private static void fleeFrom(class_1314 dragon, class_1314 mob, boolean sheep) {
		class_243 escapePos = class_5532.method_31511(mob,
				DragonFearRules.escapeDistance(sheep),
				DragonFearRules.ESCAPE_VERTICAL_DISTANCE,
				dragon.method_19538());

		class_243 away = mob.method_19538().method_1020(dragon.method_19538()).method_18805(1, 0, 1);
		// When the mob stands almost exactly on the dragon's column, a random horizontal direction
		// replaces the vector, since a zero vector cannot be normalized.
		if (away.method_1027() < 1e-6) {
			double angle = mob.method_59922().method_43058() * Math.PI * 2.0;
			away = new class_243(Math.cos(angle), 0, Math.sin(angle));
		} else {
			away = away.method_1029();
		}

		// If method_31511 finds no position, the mob runs straight away for escapeDistance blocks,
		// which is 15 for a sheep.
		if (escapePos == null) {
			escapePos = mob.method_19538().method_1019(away.method_1021(DragonFearRules.escapeDistance(sheep)));
		}

		mob.method_5942().method_6340();
		mob.method_5942().method_6337(escapePos.field_1352, escapePos.field_1351, escapePos.field_1350,
				DragonFearRules.fleeSpeed(sheep));
	}

	/**
	 * Golems react only when the dragon's target is one of these three kinds, and a dragon with no
	 * target threatens none of them.
	 */
	public static boolean threatensDefenders(class_1308 dragon) {
		class_1309 target = dragon.method_5968();
		return target instanceof class_3988 || target instanceof HooliganEntity || target instanceof class_1439;
	}
}
