/*
 * Decides whether a swimming mob can climb onto a bank, and whether water keeps it supported along
 * a segment, returning null when passable and a Rejection otherwise. bankExit bounds the bank
 * against the water surface, checks footing there, then sweeps the body straight up to a crest and
 * across onto the bank. support samples the segment, and each sample counts as supported by water
 * at or just under the body before falling back to ground support. Samples charge the shared probe
 * budget.
 */
package com.vallerel.common.entity.dragon.navigation;

import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;

/** Checks the transition from swimming onto a bank and water-supported travel. */
final class DragonSwimmingPassage {
  private DragonSwimmingPassage() {
  }

  static DragonNavigationSnapshot.Rejection bankExit(
      class_1308 pMob, class_238 pBody, class_243 pFrom, class_243 pBank,
      double pWaterSurface, DragonBodyPassage.ProbeBudget pBudget) {
    // The bank must sit between 0.35 below the surface and one step height above it, lie within 8
    // blocks horizontally, and be no more than 0.5 below the starting height.
    if (!Double.isFinite(pWaterSurface)
        || pBank.field_1351 < pWaterSurface - 0.35D
        || pBank.field_1351 > pWaterSurface + pMob.method_49476()
        || pBank.method_1020(pFrom).method_37268() > 64.0D
        || pFrom.field_1351 > pBank.field_1351 + 0.5D) return DragonNavigationSnapshot.Rejection.UNSUPPORTED;
    DragonNavigationSnapshot.Rejection support =
        DragonBodyPassage.support(pMob, pBody, pBank, 0.1D, pBudget);
    if (support != null) return support;

    // The crest keeps the start's horizontal position and rises to 0.04 above the bank unless
    // already higher, so the lift is purely vertical.
    class_243 crest = new class_243(pFrom.field_1352,
        Math.max(pFrom.field_1351, pBank.field_1351 + 0.04D), pFrom.field_1350);
    DragonNavigationSnapshot.Rejection lift =
        DragonBodyPassage.sweep(pMob, pBody, pFrom, crest, pBudget);
    if (lift != null) return lift;
    // Sweep the body from the crest onto the bank.
    return DragonBodyPassage.sweep(pMob, pBody, crest, pBank.method_1031(0.0D, 0.04D, 0.0D), pBudget);
  }

  static DragonNavigationSnapshot.Rejection support(
      class_1308 pMob, class_238 pBody, class_243 pFrom, class_243 pTo,
      DragonBodyPassage.ProbeBudget pBudget) {
    // Samples exclude the start and include the end: a 2-block segment checks 1/3, 2/3 and the
    // end, and a zero-length segment checks only the end.
    int samples = Math.max(1, (int) Math.ceil(pFrom.method_1022(pTo) / 0.75D));
    for (int index = 1; index <= samples; index++) {
      DragonNavigationSnapshot.Rejection support = supportAt(pMob, pBody,
          pFrom.method_35590(pTo, (double) index / samples), pBudget);
      if (support != null) return support;
    }
    return null;
  }

  private static DragonNavigationSnapshot.Rejection supportAt(
      class_1308 pMob, class_238 pBody, class_243 pPoint,
      DragonBodyPassage.ProbeBudget pBudget) {
    class_2338 point = class_2338.method_49638(pPoint);
    if (!pMob.method_37908().method_22340(point)) {
      return DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN;
    }
    if (!pBudget.consume(2L)) return DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;

    // Water in the point's own block supports it outright; next, water in the block 0.25 below
    // counts if the point sits no more than 0.25 above its surface.
    if (pMob.method_37908().method_8316(point).method_15767(class_3486.field_15517)) return null;
    class_2338 below = class_2338.method_49637(pPoint.field_1352, pPoint.field_1351 - 0.25D,
        pPoint.field_1350);
    class_3610 fluid = pMob.method_37908().method_8316(below);
    if (fluid.method_15767(class_3486.field_15517)
        && pPoint.field_1351 <= below.method_10264()
            + fluid.method_15763(pMob.method_37908(), below) + 0.25D) return null;

    // Shrinking by 1e-6 keeps a face lying exactly on a block boundary from pulling in the
    // neighbouring column; the band spans from 0.25 below the body's bottom to 0.01 above it.
    class_238 footprint = pBody.method_997(pPoint).method_1011(1.0E-6D);
    class_238 waterBand = new class_238(footprint.field_1323, footprint.field_1322 - 0.25D,
        footprint.field_1321, footprint.field_1320, footprint.field_1322 + 0.01D, footprint.field_1324);
    if (!DragonBodyPassage.loaded(pMob, waterBand)) {
      return DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN;
    }
    // Charge the budget for every cell in the band before enumerating it.
    long cells = (long) (class_3532.method_15357(waterBand.field_1320)
                - class_3532.method_15357(waterBand.field_1323) + 1)
            * (class_3532.method_15357(waterBand.field_1325)
                - class_3532.method_15357(waterBand.field_1322) + 1)
            * (class_3532.method_15357(waterBand.field_1324)
                - class_3532.method_15357(waterBand.field_1321) + 1);
    // For example, a footprint from 10.2 to 12.8 in x and 5.2 to 6.8 in z, with its bottom at
    // 64.0, charges 3 × 2 × 2 = 12 cells.
    if (!pBudget.consume(cells)) return DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
    for (class_2338 sample : class_2338.method_10097(
        class_2338.method_49637(waterBand.field_1323, waterBand.field_1322, waterBand.field_1321),
        class_2338.method_49637(waterBand.field_1320, waterBand.field_1325, waterBand.field_1324))) {
      class_3610 contact = pMob.method_37908().method_8316(sample);
      // Water whose surface reaches the band's bottom supports the body; an exactly
      // aligned surface counts as contact.
      if (contact.method_15767(class_3486.field_15517)
          && sample.method_10264() + contact.method_15763(pMob.method_37908(), sample)
              >= waterBand.field_1322) return null;
    }
    // No water reached the band, so DragonBodyPassage.support decides, as it does for the bank in
    // bankExit.
    return DragonBodyPassage.support(pMob, pBody, pPoint, 0.1D, pBudget);
  }
}
