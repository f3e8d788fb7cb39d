/*
 * Decorates the verges beside village roads with lamp posts or training props, up to three small
 * crop fields, and scattered single blocks or plants, all chosen from column maps whose keys hold
 * an x and a z (built by pack, read with VillagePathRaster.unpackX and unpackZ). pRoads marks road
 * columns and pGround gives each column's ground height. decorate first adds coastal columns to
 * the protected set, then picks lamps, then crop fields that avoid lamp columns, then verge
 * details that avoid roads, fields and lamps. Every choice comes from variation, a hash of x and
 * z, so the same inputs always give the same layout.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.internal.BDAResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2344;
import net.minecraft.class_2350;
import net.minecraft.class_2465;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_3341;
import net.minecraft.class_3481;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_5281;
import net.minecraft.class_5819;

final class VillagePathDecoration {
	private VillagePathDecoration() {}

	/**
	 * Lamps must be picked first because cropFields excludes lamp columns, and vergeDetails
	 * recomputes both lamps and fields from the same inputs to skip them again. A missing lamp
	 * template leaves every lamp spot empty, though training props can still be placed.
	 */
	static void decorate(class_5281 pLevel, Map<Long, Integer> pRoads, Map<Long, Integer> pGround, Set<Long> pProtected, class_3341 pBounds) {
		Set<Long> protectedColumns = withCoastalProtection(pGround, pProtected, HooliganVillageVegetationGuard.coastalProtection(pLevel));
		Map<Long, Long> lamps = lampColumns(pRoads, pGround, protectedColumns);
		// The lookup runs once, and the result is shared by every lamp spot in the loop below.
		Optional<class_3499> lampTemplate = pLevel.method_8410().method_14183().method_15094(BDAResource.resource("hooligan_village/props/21_torch_post"));
		for(long column : lamps.values()) {
			// Every key in lamps.values() comes from pGround's keys, so the height lookup finds a
			// value.
			int x = VillagePathRaster.unpackX(column), z = VillagePathRaster.unpackZ(column), y = pGround.get(column);
			class_2338 base = new class_2338(x, y, z);
			// Every fourth lamp spot tries a training prop first and falls back to the lamp post
			if(pBounds.method_14662(base) && clearVerge(pLevel, base, 6)
					&& (Math.floorMod(variation(x, z), 4) != 0 || !placeTrainingProp(pLevel, base, pGround, pBounds)))
				lampTemplate.ifPresent(template -> template.method_15172(pLevel, base.method_10084(), base.method_10084(),
						new class_3492().method_15123(class_2470.field_11467).method_15126(pBounds).method_15133(false),
						class_5819.method_43049(variation(x, z)), 2));
		}
		// The lamp set passed here is the same one used above, so fields never cover a lamp
		// column.
		for(long column : cropFields(pRoads, pGround, protectedColumns, Set.copyOf(lamps.values())))
			placeCropField(pLevel, column, pGround.get(column), pBounds);
		for(Map.Entry<class_2338, class_2680> detail : vergeDetails(pRoads, pGround, protectedColumns).entrySet()) {
			class_2338 position = detail.getKey();
			// A detail whose value matches field_9989 replaces the ground block itself. Any other
			// detail was stored one block above the ground, so its base is the block below, and it
			// must also pass method_26184 at its own position.
			boolean plant = !detail.getValue().method_27852(class_2246.field_9989);
			class_2338 base = plant ? position.method_10074() : position;
			if(pBounds.method_14662(base) && clearVerge(pLevel, base, 1)
					&& (!plant || detail.getValue().method_26184(pLevel, position)))
				pLevel.method_8652(position, detail.getValue(), 2);
		}
	}

	/**
	 * A column is protected when the predicate matches any of the seven positions from its ground
	 * height up to six blocks above it. The loop stops at the first match.
	 */
	static Set<Long> withCoastalProtection(Map<Long, Integer> pGround, Set<Long> pProtected, Predicate<class_2338> pCoastal) {
		Set<Long> result = new HashSet<>(pProtected);
		for(Map.Entry<Long, Integer> entry : pGround.entrySet()) {
			int x = VillagePathRaster.unpackX(entry.getKey()), z = VillagePathRaster.unpackZ(entry.getKey());
			for(int y = entry.getValue(); y <= entry.getValue() + 6; ++y)
				if(pCoastal.test(new class_2338(x, y, z))) {
					result.add(entry.getKey());
					break;
				}
		}
		return Set.copyOf(result);
	}

	/**
	 * A free column gets a detail only if its variation is a multiple of 29, it is a verge, and no
	 * lamp lies within 2 blocks on both axes. For example, variation 87 gives 87 mod 3 = 0, so
	 * field_9989 goes at ground level. Variation 58 gives 58 mod 3 = 1 and 58 mod 2 = 0, so
	 * field_10112 goes one block up.
	 */
	static Map<class_2338, class_2680> vergeDetails(Map<Long, Integer> pRoads, Map<Long, Integer> pGround, Set<Long> pProtected) {
		Map<class_2338, class_2680> details = new HashMap<>();
		Map<Long, Long> lamps = lampColumns(pRoads, pGround, pProtected);
		Set<Long> fields = cropColumns(cropFields(pRoads, pGround, pProtected, Set.copyOf(lamps.values())));
		for(Map.Entry<Long, Integer> entry : pGround.entrySet()) {
			long column = entry.getKey();
			if(pProtected.contains(column) || pRoads.containsKey(column) || fields.contains(column)) continue;
			int x = VillagePathRaster.unpackX(column), z = VillagePathRaster.unpackZ(column);
			long variation = variation(x, z);
			if(Math.floorMod(variation, 29) != 0 || !isVerge(x, z, pRoads)) continue;
			class_2338 base = new class_2338(x, entry.getValue(), z);
			boolean nearLamp = lamps.values().stream().anyMatch(pLamp -> Math.abs(VillagePathRaster.unpackX(pLamp) - x) <= 2 && Math.abs(VillagePathRaster.unpackZ(pLamp) - z) <= 2);
			if(nearLamp) continue;
			if(Math.floorMod(variation, 3) == 0) details.put(base, class_2246.field_9989.method_9564());
			else {
				class_2680 plant = Math.floorMod(variation, 2) == 0 ? class_2246.field_10112.method_9564() : class_2246.field_10479.method_9564();
				details.put(base.method_10084(), plant);
			}
		}
		return Map.copyOf(details);
	}

	/**
	 * Returns false without placing anything when a footprint cell is outside pBounds, is not
	 * clear for four blocks, or has a ground height other than the base's. A column missing from
	 * pGround reads as Integer.MIN_VALUE, so it always fails the height check. Otherwise it
	 * returns the result of the template placement.
	 */
	private static boolean placeTrainingProp(class_5281 pLevel, class_2338 pBase, Map<Long, Integer> pGround, class_3341 pBounds) {
		// The 3x3 footprint must be level, inside the bounds and free
		for(int dx = -1; dx <= 1; ++dx)
			for(int dz = -1; dz <= 1; ++dz) {
				class_2338 position = pBase.method_10069(dx, 0, dz);
				if(!pBounds.method_14662(position) || pGround.getOrDefault(pack(position.method_10263(), position.method_10260()), Integer.MIN_VALUE) != pBase.method_10264() || !clearVerge(pLevel, position, 4))
					return false;
			}
		String[] names = {"23_target_small", "25_training_dummy_01", "26_training_dummy_02"};
		// The prop name comes from the same hash that chose this spot, reduced mod 3.
		String name = names[Math.floorMod(variation(pBase.method_10263(), pBase.method_10260()), names.length)];
		Optional<class_3499> template = pLevel.method_8410().method_14183().method_15094(BDAResource.resource("hooligan_village/props/" + name));
		if(template.isEmpty()) return false;
		// The template origin is shifted one block west and one up so the prop, 3 blocks wide and
		// 1 deep, sits on top of the footprint centered on the base.
		class_2338 origin = pBase.method_10069(-1, 1, 0);
		return template.orElseThrow().method_15172(pLevel, origin, origin,
				new class_3492().method_15123(class_2470.field_11467).method_15126(pBounds).method_15133(false),
				class_5819.method_43049(variation(pBase.method_10263(), pBase.method_10260())), 2);
	}

	/**
	 * Columns are visited in unsigned variation order, so the result does not depend on the
	 * iteration order of pGround. A centre needs a road 3 to 6 blocks straight away along x or z.
	 * It must be at least 18 blocks (Manhattan) from every centre already chosen. Its 5 by 7
	 * rectangle must be level at the centre's height and free of protected, road and lamp columns.
	 */
	static List<Long> cropFields(Map<Long, Integer> pRoads, Map<Long, Integer> pGround, Set<Long> pProtected, Set<Long> pLamps) {
		List<Long> chosen = new ArrayList<>();
		for(long center : pGround.keySet().stream().sorted((first, second) -> Long.compareUnsigned(
				variation(VillagePathRaster.unpackX(first), VillagePathRaster.unpackZ(first)),
				variation(VillagePathRaster.unpackX(second), VillagePathRaster.unpackZ(second)))).toList()) {
			int x = VillagePathRaster.unpackX(center), z = VillagePathRaster.unpackZ(center), y = pGround.get(center);
			boolean besideStreet = false;
			for(int distance = 3; distance <= 6 && !besideStreet; ++distance)
				besideStreet = pRoads.containsKey(pack(x + distance, z)) || pRoads.containsKey(pack(x - distance, z))
						|| pRoads.containsKey(pack(x, z + distance)) || pRoads.containsKey(pack(x, z - distance));
			if(!besideStreet || chosen.stream().anyMatch(other -> Math.abs(VillagePathRaster.unpackX(other) - x) + Math.abs(VillagePathRaster.unpackZ(other) - z) < 18))
				continue;
			boolean valid = true;
			// The break only leaves the dz loop; the valid test in this loop's condition then
			// stops dx.
			for(int dx = -2; dx <= 2 && valid; ++dx)
				for(int dz = -3; dz <= 3; ++dz) {
					long cell = pack(x + dx, z + dz);
					if(pProtected.contains(cell) || pRoads.containsKey(cell) || pLamps.contains(cell)
							|| pGround.getOrDefault(cell, Integer.MIN_VALUE) != y) {
						valid = false;
						break;
					}
				}
			if(valid) chosen.add(center);
			// This is checked after each addition, so the list never holds more than three
			// centres.
			if(chosen.size() == 3) break;
		}
		return List.copyOf(chosen);
	}

	/**
	 * Expands each centre into the same 5 by 7 rectangle, dx -2..2 and dz -3..3, that cropFields
	 * checks and placeCropField fills, giving 35 columns per centre.
	 */
	static Set<Long> cropColumns(List<Long> pCenters) {
		Set<Long> result = new HashSet<>();
		for(long center : pCenters) {
			int x = VillagePathRaster.unpackX(center), z = VillagePathRaster.unpackZ(center);
			for(int dx = -2; dx <= 2; ++dx)
				for(int dz = -3; dz <= 3; ++dz)
					result.add(pack(x + dx, z + dz));
		}
		return Set.copyOf(result);
	}

	/**
	 * Cells outside pBounds or without two clear blocks above are skipped, and their neighbours
	 * are still placed.
	 */
	private static void placeCropField(class_5281 pLevel, long pCenter, int pY, class_3341 pBounds) {
		int x = VillagePathRaster.unpackX(pCenter), z = VillagePathRaster.unpackZ(pCenter);
		for(int dx = -2; dx <= 2; ++dx)
			for(int dz = -3; dz <= 3; ++dz) {
				class_2338 base = new class_2338(x + dx, pY, z + dz);
				if(!pBounds.method_14662(base) || !clearVerge(pLevel, base, 2)) continue;
				for(int height = 1; height <= 2; ++height) {
					class_2338 clear = base.method_10086(height);
					if(pBounds.method_14662(clear) && pLevel.method_8320(clear).method_45474())
						pLevel.method_8652(clear, class_2246.field_10124.method_9564(), 2);
				}
				// Border ring, a water source in the middle, crops on farmland elsewhere
				if(Math.abs(dx) == 2 || Math.abs(dz) == 3)
					pLevel.method_8652(base, class_2246.field_10436.method_9564().method_11657(class_2465.field_11459,
							Math.abs(dx) == 2 ? class_2350.class_2351.field_11051 : class_2350.class_2351.field_11048), 2);
				else if(dx == 0 && dz == 0) {
					pLevel.method_8652(base, class_2246.field_10382.method_9564(), 2);
					pLevel.method_8652(base.method_10084(), class_2246.field_10071.method_9564(), 2);
				} else {
					pLevel.method_8652(base, class_2246.field_10362.method_9564().method_11657(class_2344.field_11009, 7), 2);
					// The crop type comes from the centre's hash, so it is the same across one
					// field. The growth value, from each cell's own hash, ranges from 3 to 7.
					class_2302 crop = Math.floorMod(variation(x, z), 2) == 0 ? (class_2302) class_2246.field_10293 : (class_2302) class_2246.field_10609;
					pLevel.method_8652(base.method_10084(), crop.method_9828(3 + Math.floorMod(variation(x + dx, z + dz), 5)), 2);
				}
			}
	}

	/**
	 * A candidate must lie in the inner 8 by 8 window of its 18 by 18 cell, meaning floorMod of x
	 * and of z is between 5 and 12. It must be a verge, and all nine columns of its 3 by 3
	 * neighbourhood must exist, be neither road nor protected, and lie within 1 block of its
	 * height. For example, x = 23 gives floorMod 5 and cell 1, while x = -3 gives floorMod 15 and
	 * is rejected.
	 */
	static Map<Long, Long> lampColumns(Map<Long, Integer> pRoads, Map<Long, Integer> pGround, Set<Long> pProtected) {
		Map<Long, Long> selected = new HashMap<>();
		for(Map.Entry<Long, Integer> entry : pGround.entrySet()) {
			long column = entry.getKey();
			int x = VillagePathRaster.unpackX(column), z = VillagePathRaster.unpackZ(column);
			if(Math.floorMod(x, 18) < 5 || Math.floorMod(x, 18) > 12
					|| Math.floorMod(z, 18) < 5 || Math.floorMod(z, 18) > 12 || !isVerge(x, z, pRoads))
				continue;
			boolean clear = true;
			for(int dx = -1; dx <= 1 && clear; ++dx)
				for(int dz = -1; dz <= 1; ++dz) {
					long neighbor = pack(x + dx, z + dz);
					Integer height = pGround.get(neighbor);
					if(pProtected.contains(neighbor) || pRoads.containsKey(neighbor) || height == null
							|| Math.abs(height - entry.getValue()) > 1) {
						clear = false;
						break;
					}
				}
			if(!clear) continue;
			// At most one lamp per 18x18 cell, picked by the lowest variation
			long cell = pack(Math.floorDiv(x, 18), Math.floorDiv(z, 18));
			// Variations are compared as unsigned values, and a tie keeps the entry already
			// stored.
			selected.merge(cell, column, (first, second) -> Long.compareUnsigned(
					variation(VillagePathRaster.unpackX(first), VillagePathRaster.unpackZ(first)),
					variation(VillagePathRaster.unpackX(second), VillagePathRaster.unpackZ(second))) <= 0 ? first : second);
		}
		return selected;
	}

	/**
	 * A verge is a non-road column with a road exactly two blocks away along x or z. A column that
	 * only touches a road one block away does not count.
	 */
	private static boolean isVerge(int pX, int pZ, Map<Long, Integer> pRoads) {
		if(pRoads.containsKey(pack(pX, pZ))) return false;
		return pRoads.containsKey(pack(pX - 2, pZ)) || pRoads.containsKey(pack(pX + 2, pZ))
				|| pRoads.containsKey(pack(pX, pZ - 2)) || pRoads.containsKey(pack(pX, pZ + 2));
	}

	/**
	 * The ground must carry tag field_29822 or be one of two listed blocks. Each of the pHeight
	 * blocks above must hold no fluid and either pass method_26215 or be one of the two plants
	 * that vergeDetails places, so earlier verge plants do not block later placements.
	 */
	private static boolean clearVerge(class_5281 pLevel, class_2338 pBase, int pHeight) {
		class_2680 ground = pLevel.method_8320(pBase);
		if(!ground.method_26164(class_3481.field_29822) && !ground.method_27852(class_2246.field_10340) && !ground.method_27852(class_2246.field_10255))
			return false;
		for(int y = 1; y <= pHeight; ++y) {
			class_2680 state = pLevel.method_8320(pBase.method_10086(y));
			if(!state.method_26227().method_15769() || (!state.method_26215() && !state.method_27852(class_2246.field_10479) && !state.method_27852(class_2246.field_10112)))
				return false;
		}
		return true;
	}

	/**
	 * The mask stops a negative z from spreading its sign into the x half. For example, pack(1,
	 * -1) is 0x00000001FFFFFFFF. lampColumns also uses this to key 18 by 18 cells by their cell
	 * indices.
	 */
	private static long pack(int pX, int pZ) { return ((long) pX << 32) | (pZ & 0xffffffffL); }

	// Deterministic per-column hash used for all pseudo-random choices
	private static long variation(int pX, int pZ) {
		// The multiplications overflow and wrap in 64 bits. Callers only reduce the result with
		// floorMod or compare it unsigned, so negative values are fine.
		long value = (pX * 341873128712L) ^ (pZ * 132897987541L);
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}
}
