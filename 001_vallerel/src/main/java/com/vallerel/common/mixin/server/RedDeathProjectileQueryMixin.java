/*
 * Wraps both getEntityHitResult overloads of class_1675 so that the boss is found by
 * RedDeathCombatVolume rather than by the original entity search. Each wrapper first runs the
 * original with a predicate that rejects RedDeathEntity and RedDeathHitboxEntity. It then derives
 * a limiting distance from that result and asks RedDeathCombatVolume.pick for a boss hit within
 * it. The boss hit is returned when present, and the vanilla hit otherwise.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.entity.boss.RedDeathCombatVolume;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.boss.RedDeathHitboxEntity;
import com.vallerel.common.entity.projectile.GronckleLavaCollision;
import com.vallerel.common.entity.projectile.GronckleLavaProjectile;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_1675.class)
public abstract class RedDeathProjectileQueryMixin {
	// Vanilla queries skip the boss; its hits are resolved separately by RedDeathCombatVolume.
	private static Predicate<class_1297> withoutBoss(Predicate<class_1297> predicate) {
		// The boss checks come first, so the caller's predicate is never evaluated on a boss or
		// hitbox entity.
		return entity -> !(entity instanceof RedDeathEntity) && !(entity instanceof RedDeathHitboxEntity)
				&& predicate.test(entity);
	}

	@WrapMethod(method = "getEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;"
			+ "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;"
			+ "Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;F)"
			+ "Lnet/minecraft/world/phys/EntityHitResult;")
	private static class_3966 bda$posedProjectileHit(class_1937 level, class_1297 projectile, class_243 start,
			class_243 end, class_238 searchBounds, Predicate<class_1297> predicate, float pickInflation,
			Operation<class_3966> original) {
		class_3966 vanilla = original.call(level, projectile, start, end, searchBounds,
				withoutBoss(predicate), pickInflation);
		// The limit starts as method_1025 over the full segment from start to end, and it is only
		// narrowed when the original search found an entity.
		double vanillaDistance = start.method_1025(end);
		if (vanilla != null) {
			// The hit entity's box is enlarged by pickInflation, and method_992 is evaluated on
			// the segment. includeCurrentOverlap receives that result, the box, the start and
			// whether the projectile is a GronckleLavaProjectile, and may return a point that
			// stands in for the hit location.
			class_238 vanillaBounds = vanilla.method_17782().method_5829().method_1014(pickInflation);
			Optional<class_243> vanillaStart = GronckleLavaCollision.includeCurrentOverlap(
					projectile instanceof GronckleLavaProjectile, vanillaBounds, start,
					vanillaBounds.method_992(start, end));
			// The smaller distance wins. An empty Optional falls back to the vanilla hit location
			// from method_17784.
			vanillaDistance = Math.min(vanillaDistance, start.method_1025(
					vanillaStart.orElse(vanilla.method_17784())));
		}
		// pick receives the caller's unfiltered predicate and a fixed 1.0f as its last argument.
		class_3966 boss = RedDeathCombatVolume.pick(level, projectile, start, end, predicate,
				vanillaDistance, 1.0f);
		// A boss hit takes precedence whenever pick returns one. Otherwise the vanilla result is
		// returned, which may be null.
		return boss != null ? boss : vanilla;
	}

	@WrapMethod(method = "getEntityHitResult(Lnet/minecraft/world/entity/Entity;"
			+ "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;"
			+ "Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)"
			+ "Lnet/minecraft/world/phys/EntityHitResult;")
	private static class_3966 bda$posedCursorHit(class_1297 shooter, class_243 shooterPosition, class_243 look,
			class_238 searchBounds, Predicate<class_1297> predicate, double maximumDistance,
			Operation<class_3966> original) {
		class_3966 vanilla = original.call(shooter, shooterPosition, look, searchBounds,
				withoutBoss(predicate), maximumDistance);
		// With no vanilla hit, the limit is maximumDistance. Otherwise it is the smaller of
		// maximumDistance and method_1025 from shooterPosition to the hit location, so 100 and 36
		// give 36.
		double vanillaDistance = vanilla == null ? maximumDistance :
				Math.min(maximumDistance, shooterPosition.method_1025(vanilla.method_17784()));
		// The level comes from the shooter, and the last argument is
		// RedDeathCombatVolume.pickPartialTick instead of the projectile overload's fixed 1.0f.
		class_3966 boss = RedDeathCombatVolume.pick(shooter.method_37908(), shooter, shooterPosition, look,
				predicate, vanillaDistance, RedDeathCombatVolume.pickPartialTick());
		return boss != null ? boss : vanilla;
	}
}
