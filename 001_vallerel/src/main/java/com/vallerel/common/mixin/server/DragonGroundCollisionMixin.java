/*
 * Changes two movement paths on class_1297 for dragons. When one entity pushes another, the
 * impulse given to the receiver's push(DDD) is scaled by the receiver's life stage if it is a
 * DragonLifeStageHost. Collision for entities that DragonGroundCollision.applies accepts is
 * replaced. Candidate shapes are gathered for the swept bounds, and DragonGroundCollision.collide
 * resolves the movement against the lower body boxes. A step-up attempt follows when horizontal
 * motion was blocked while the dragon was supported. Other entities, and movement with no length,
 * fall through to the original collide.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.entity.dragon.DragonBodyCombat;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonGroundCollision;
import com.vallerel.common.entity.dragon.DragonLifeStageHost;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class DragonGroundCollisionMixin {
	@Redirect(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/Entity;push(DDD)V"))
	private void bda$scaleCrowdImpulse(class_1297 receiver, double x, double y, double z) {
		// Receivers that are not dragons keep a scale of 1.0, so their push is unchanged. For
		// example, a crowdPushScale of 0.5 turns an impulse of (0.2, 0, 0.1) into (0.1, 0, 0.05).
		double scale = receiver instanceof DragonLifeStageHost dragon
				? DragonBodyCombat.crowdPushScale(dragon.getDragonLifeStage()) : 1.0;
		receiver.method_5762(x * scale, y * scale, z * scale);
	}

	/**
	 * Binds to the private static method_59920 of class_1297 so it can be called from this mixin.
	 * The AssertionError body is replaced by that binding.
	 */
	@Shadow
	private static List<class_265> method_59920(class_1297 pEntity, class_1937 pLevel,
			List<class_265> pCollisions, class_238 pBounds) {
		throw new AssertionError();
	}

	// Dragons collide with terrain through their lower body boxes and still step up walls when
	// supported; every other entity keeps vanilla collision.
	@Inject(method = "collide", at = @At("HEAD"), cancellable = true)
	private void bda$resolveAnatomicalGroundSupport(class_243 pMovement, CallbackInfoReturnable<class_243> pCallback) {
		class_1297 entity = (class_1297)(Object)this;
		// A movement whose method_1027 is 0.0, or an entity that applies rejects, returns without
		// setting a value, so the original collide body runs.
		if (pMovement.method_1027() == 0.0 || !DragonGroundCollision.applies(entity)) return;
		// The cast relies on applies returning true only for DragonEntity instances.
		DragonEntity dragon = (DragonEntity)entity;
		class_238 body = dragon.method_5829();
		class_1937 level = dragon.method_37908();
		List<class_265> potentialHits = level.method_20743(dragon, body.method_18804(pMovement));
		// The lower boxes come from the body box and field_6283, with method_55693 multiplied by
		// the life stage's render width and height scales. They therefore change with both that
		// value and the life stage.
		List<class_238> lower = DragonGroundCollision.lowerBody(body, dragon.field_6283,
				dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
				dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale());
		List<class_265> shapes = method_59920(entity, level, potentialHits, body.method_18804(pMovement));
		class_243 direct = DragonGroundCollision.collide(pMovement, body, lower, shapes);
		// Blocked means either horizontal component was altered by collision, while vertical
		// changes alone do not count. For example, (0.3, -0.1, 0) resolved to (0, -0.1, 0) is
		// blocked.
		boolean blocked = pMovement.field_1352 != direct.field_1352 || pMovement.field_1350 != direct.field_1350;
		// Support is either method_24828, or a downward y that collision cut short, so a dragon
		// landing in this same move can also step. For example, a y of -0.5 resolved to -0.2
		// counts as supported.
		boolean supported = dragon.method_24828()
				|| pMovement.field_1351 < 0.0 && pMovement.field_1351 != direct.field_1351;
		// A method_49476 of zero or less disables stepping. The step bounds add the horizontal
		// movement and that height, then the vertical movement, and fresh shapes are queried for
		// them. step also receives the unstepped result.
		if (blocked && supported && dragon.method_49476() > 0.0F) {
			class_238 stepBounds = body.method_1012(pMovement.field_1352, dragon.method_49476(), pMovement.field_1350)
					.method_1012(0.0, pMovement.field_1351, 0.0);
			List<class_265> stepShapes = method_59920(dragon, level,
					level.method_20743(dragon, stepBounds), stepBounds);
			direct = DragonGroundCollision.step(pMovement, body, lower, stepShapes,
					dragon.method_49476(), direct);
		}
		// The returned vector replaces the original collide for dragons.
		pCallback.setReturnValue(direct);
	}
}
