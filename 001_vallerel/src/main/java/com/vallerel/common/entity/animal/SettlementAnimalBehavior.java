/*
 * Assigns settlement roles to mobs and moves those assignments to and from tag data. assign checks
 * the mob and the role, then hands villageCenter.method_10062() to the mob. save writes the role
 * name and the center as a long, but only for a real assignment. load reverses this, and any
 * missing, wrongly typed or unknown entry becomes a NONE assignment with a null center.
 */
package com.vallerel.common.entity.animal;

import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

public final class SettlementAnimalBehavior {
    static final String ROLE_TAG = "BdaSettlementRole";
    static final String CENTER_TAG = "BdaSettlementCenter";

    private SettlementAnimalBehavior() {
    }

    public static boolean assign(class_1308 mob, class_2338 villageCenter, SettlementAnimalRole role) {
        // Rejects mobs that are not SettlementAnimal, null arguments, NONE, and any role the mob
        // does not support; a false result means nothing was stored.
        if (!(mob instanceof SettlementAnimal assignableAnimal)
                || villageCenter == null
                || role == null
                || role == SettlementAnimalRole.NONE
                || !assignableAnimal.bda$supportsSettlementRole(role)) {
            return false;
        }

        assignableAnimal.bda$setSettlementAssignment(role, villageCenter.method_10062());
        return true;
    }

    static void save(class_2487 tag, SettlementAnimalRole role, @Nullable class_2338 center) {
        if (role == null || role == SettlementAnimalRole.NONE || center == null) {
            return;
        }

        tag.method_10582(ROLE_TAG, role.serializedName());
        tag.method_10544(CENTER_TAG, center.method_10063());
    }

    static Assignment load(class_2487 tag) {
        // 8 = string tag type, 4 = long tag type
        if (!tag.method_10573(ROLE_TAG, 8) || !tag.method_10573(CENTER_TAG, 4)) {
            return Assignment.NONE;
        }

        SettlementAnimalRole role = SettlementAnimalRole.fromSerializedName(tag.method_10558(ROLE_TAG));
        // An unknown stored name also maps to NONE, so a bad role string never produces an
        // assignment with a center.
        if (role == SettlementAnimalRole.NONE) {
            return Assignment.NONE;
        }

        return new Assignment(role, class_2338.method_10092(tag.method_10537(CENTER_TAG)));
    }

    record Assignment(SettlementAnimalRole role, @Nullable class_2338 center) {
        private static final Assignment NONE = new Assignment(SettlementAnimalRole.NONE, null);
    }
}
