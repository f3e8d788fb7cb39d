/*
 * Builds a hooligan target goal that targets only while the dragon's own state checks pass and the
 * caller's eligibility test accepts.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;
import com.vallerel.common.entity.hooligan.HooliganEntity;

import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_1321;

/** Hooligan target selection for an untamed, ownerless dragon. */
final class WildHooliganTargetGoal extends PerceivedDragonTargetGoal<HooliganEntity> {
    WildHooliganTargetGoal(class_1321 dragon, Predicate<class_1309> eligibility) {
        // The lambda reads the dragon's state on every test. The last argument is 120.0 only for
        // the NIGHT_FURY profile, and 64.0 for any other dragon.
        super(dragon, HooliganEntity.class,
                target -> !dragon.method_6181() && dragon.method_6139() == null
                        && eligibility.test(target), 24.0,
                dragon instanceof DragonEntity strike
                        && strike.strikeProfile()
                                == StrikeDragonSpeciesProfile.NIGHT_FURY ? 120.0 : 64.0);
    }
}
