/*
 * receive reads the load state of the current and target chunks from the level's chunk source,
 * passes both with the squared distance to shouldPlaceImmediately, and on a match moves the dragon
 * at once.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1297;
import net.minecraft.class_2338;

/** Places a dragon immediately when it moves from an unloaded chunk to a distant loaded one on the client. */
final class DragonClientRelocation {
	private DragonClientRelocation() {}

	static void receive(class_1297 pDragon, double pX, double pY, double pZ, float pYaw, float pPitch) {
		// Block coordinates shifted right by 4 give chunk coordinates, 16 blocks per chunk.
		if (pDragon.method_37908().field_9236 && shouldPlaceImmediately(
			pDragon.method_37908().method_8398().method_12123(
				pDragon.method_24515().method_10263() >> 4,
				pDragon.method_24515().method_10260() >> 4),
			pDragon.method_37908().method_8398().method_12123(
				class_2338.method_49637(pX, pY, pZ).method_10263() >> 4,
				class_2338.method_49637(pX, pY, pZ).method_10260() >> 4),
			pDragon.method_5649(pX, pY, pZ))) {
			pDragon.method_5808(pX, pY, pZ, pYaw, pPitch);
		}
	}

	static boolean shouldPlaceImmediately(boolean pSourceLoaded, boolean pDestinationLoaded, double pDistanceSquared) {
		// 64 is eight blocks squared, so a 10-block jump (100) places at once while a 6-block one
		// (36) does not; non-finite distances never do.
		return !pSourceLoaded && pDestinationLoaded && Double.isFinite(pDistanceSquared) && pDistanceSquared > 64D;
	}
}
