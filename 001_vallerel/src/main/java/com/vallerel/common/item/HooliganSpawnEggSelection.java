/*
 * Picks the hooligan entity type for a spawn egg: the age group is fixed at construction, and the
 * sex comes from an explicit id in the stack's entity data or is chosen at random.
 */
package com.vallerel.common.item;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.hooligan.HooliganEntity;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class HooliganSpawnEggSelection {
    private final boolean child;

    public HooliganSpawnEggSelection(boolean child) {
        this.child = child;
    }

    public class_1299<HooliganEntity> maleType() {
        return child ? BDAEntities.HOOLIGAN_CHILD_MALE.get() : BDAEntities.HOOLIGAN_ADULT_MALE.get();
    }

    public class_1299<HooliganEntity> femaleType() {
        return child ? BDAEntities.HOOLIGAN_CHILD_FEMALE.get() : BDAEntities.HOOLIGAN_ADULT_FEMALE.get();
    }

    /**
     * Compares by reference against this age group's two types, so types of the other age group
     * never match.
     */
    public boolean contains(class_1299<?> type) {
        return type == maleType() || type == femaleType();
    }

    public class_1299<?> getType(class_1799 stack) {
        class_9279 data = stack.method_57825(class_9334.field_49609, class_9279.field_49302);
        // A missing or unparseable id gives null and skips the lookup; an id for any type outside
        // this pair is ignored as well.
        class_2960 id = class_2960.method_12829(data.method_57461().method_10558("id"));
        if (id != null) {
            class_1299<?> explicitType = class_7923.field_41177.method_10223(id);
            if (contains(explicitType))
                return explicitType;
        }
        // The fallback is an even coin flip on every call, drawn from the calling thread's random
        // source.
        return ThreadLocalRandom.current().nextBoolean() ? femaleType() : maleType();
    }
}
