/*
 * Turns a mob's movement-speed attribute into horizontal, climb and descent speeds, then prices
 * route edges as travel time. Construction rejects non-finite or non-positive speeds and a
 * negative margin.
 */
package com.vallerel.common.entity.dragon.navigation;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.GronckleEntity;

import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_5134;

record DragonRouteCost(double speed, double climbSpeed, double descentSpeed,
                       double margin) {
  DragonRouteCost {
    if (!Double.isFinite(speed)
        || !Double.isFinite(climbSpeed)
        || !Double.isFinite(descentSpeed)
        || !Double.isFinite(margin)
        || speed <= 0.0D
        || climbSpeed <= 0.0D
        || descentSpeed <= 0.0D
        || margin < 0.0D) {
      throw new IllegalArgumentException("Route costs require finite positive movement limits");
    }
  }

  static DragonRouteCost forMob(class_1308 pMob) {
    // A default dragon at attribute 0.3 gets 1.55 × 0.3 / 1.65 ≈ 0.282, climbing at 0.282 × sin
    // 32° ≈ 0.149.
    double attribute = Math.max(0.05D, pMob.method_45325(class_5134.field_23720));
    double speed, climb, descent;
    if (pMob instanceof GronckleEntity) { speed = 1.15D * attribute / 0.34D; climb = 35.0D; descent = 40.0D; }
    else if (pMob instanceof RedDeathEntity) { speed = attribute * 0.42F; climb = 45.0D; descent = 45.0D; }
    else { speed = (pMob instanceof DeadlyNadderEntity ? 1.35D : 1.55D) * attribute / 1.65D; climb = 32.0D; descent = 60.0D; }
    speed = Math.clamp(speed, 0.05D, 8.0D);
    // The margin is a tenth of the mob's width, clamped to the range 0.2 to 0.6.
    return new DragonRouteCost(speed, speed * Math.sin(Math.toRadians(climb)),
        speed * Math.sin(Math.toRadians(descent)),
        Math.clamp(pMob.method_17681() * 0.1D, 0.2D, 0.6D));
  }

  double edge(class_243 pDisplacement, boolean pTight, double pHazard) {
    // Time is the larger of path length over speed and rise or drop over the vertical speed: at
    // 0.282 and 0.149, a 5-block edge rising 4 costs 4 / 0.149 ≈ 26.8, not 17.7.
    double travel = Math.max(pDisplacement.method_1033() / speed,
        Math.abs(pDisplacement.field_1351)
            / (pDisplacement.field_1351 >= 0.0D ? climbSpeed : descentSpeed));
    // Tight edges cost 35% more and negative hazards add nothing, so lowerBound never exceeds edge
    // for the same displacement.
    return travel * (pTight ? 1.35D : 1.0D) + Math.max(0.0D, pHazard);
  }

  double lowerBound(class_243 pDisplacement) {
    return edge(pDisplacement, false, 0.0D);
  }
}
