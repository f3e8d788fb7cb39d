/*
 * Extends class_1335 with three cases checked before the inherited tick. While
 * HooliganGroundNavigation.ladderTravelFacing is non-null, movement inputs are zeroed and only the
 * facing is set. While HooliganDoorwayTraffic gives a yield position, the entity halts within
 * squared distance 0.025 (about 0.16 blocks) of it, or otherwise retargets there at speed 0.60 and
 * carries on. When method_6101 is true and the target is in another column no more than 0.15 above
 * the entity's y, the entity steers horizontally; all other cases run the inherited method_6240.
 */
package com.vallerel.common.entity.hooligan;

import net.minecraft.class_1308;
import net.minecraft.class_1335;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

final class HooliganMoveControl extends class_1335 {
	final HooliganDoorwayTraffic doorwayTraffic;

	HooliganMoveControl(class_1308 pMob) {
		super(pMob);
		this.doorwayTraffic = new HooliganDoorwayTraffic((HooliganEntity) pMob);
	}

	@Override
	public void method_6240() {
		if (isTravellingOnLadder()) {
			field_6374 = class_1335.class_1336.field_6377;
			field_6371.method_6100(false);
			field_6371.method_6125(0.0F);
			field_6371.method_5930(0.0F);
			field_6371.method_5938(0.0F);
			// Navigation drives the climb; only the facing is set here.
			applyLadderFacing();
			return;
		}
		class_243 doorwayYield = doorwayTraffic.yieldPosition();
		if (doorwayYield != null) {
			if (doorwayYield.method_1020(field_6371.method_19538()).method_37268() <= 0.025) {
				field_6374 = class_1335.class_1336.field_6377;
				field_6371.method_6125(0.0F);
				field_6371.method_5930(0.0F);
				field_6371.method_5938(0.0F);
				// While the entity waits, horizontal velocity is multiplied by 0.4 each tick, so
				// 0.5 becomes 0.2 and then 0.08; vertical velocity is left as it is.
				class_243 velocity = field_6371.method_18798();
				field_6371.method_18800(velocity.field_1352 * 0.4, velocity.field_1351, velocity.field_1350 * 0.4);
				return;
			}
			method_6239(
					doorwayYield.field_1352, doorwayYield.field_1351, doorwayYield.field_1350,
					0.60);
		}
		// With method_6101 true and state field_6379, the state becomes field_6377 when the
		// navigation's method_6357 is true and field_6378 otherwise.
		if (field_6371.method_6101() && field_6374 == class_1335.class_1336.field_6379) {
			field_6374 = field_6371.method_5942().method_6357()
					? class_1335.class_1336.field_6377
					: class_1335.class_1336.field_6378;
		}
		// The target may lie up to 0.15 above the entity's y; at y 64.0, a target at 64.1 in a
		// neighbouring column triggers horizontal steering.
		if (field_6371.method_6101() && field_6374 == class_1335.class_1336.field_6378
				&& field_6369 <= field_6371.method_23318() + 0.15) {
			class_2338 target = class_2338.method_49637(field_6370, field_6369, field_6367);
			class_2338 feet = field_6371.method_24515();
			if (target.method_10263() != feet.method_10263() || target.method_10260() != feet.method_10260()) {
				// The target lies in another column at or below the feet: steer
				// horizontally instead of running the climbing movement.
				field_6374 = class_1335.class_1336.field_6377;
				field_6371.method_6100(false);
				double dx = field_6370 - field_6371.method_23317();
				double dz = field_6367 - field_6371.method_23321();
				// The angle from method_15349(dz, dx) is converted from radians to degrees and
				// shifted by -90, then approached by at most 90 degrees per tick through
				// method_6238; speed is field_6372 times the class_5134.field_23719 attribute
				// value.
				float yaw = (float) (class_3532.method_15349(dz, dx) * 180.0 / Math.PI) - 90.0F;
				field_6371.method_36456(method_6238(field_6371.method_36454(), yaw, 90.0F));
				field_6371.method_6125((float) (field_6372
						* field_6371.method_45325(class_5134.field_23719)));
				return;
			}
		}
		super.method_6240();
	}

	private class_2350 currentLadderFacing() {
		return field_6371.method_5942() instanceof HooliganGroundNavigation navigation
				? navigation.ladderTravelFacing() : null;
	}

	boolean isTravellingOnLadder() {
		return currentLadderFacing() != null;
	}

	/**
	 * All three yaw setters receive the facing's method_10144 and pitch is set to 0 so every
	 * rotation matches; nothing changes when no facing is available.
	 */
	void applyLadderFacing() {
		class_2350 facing = currentLadderFacing();
		if (facing == null) {
			return;
		}
		float yaw = facing.method_10144();
		field_6371.method_36456(yaw);
		field_6371.method_5636(yaw);
		field_6371.method_5847(yaw);
		field_6371.method_36457(0.0F);
	}
}
