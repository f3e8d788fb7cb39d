/*
 * Picks a hooligan's primary weapon and round-shield variant purely from its UUID halves, so
 * repeated calls give the same result. Each pick combines the halves with a rotation and its own
 * salt, spreads the bits with mix64 and reduces them to an index with boundedSelection. The weapon
 * pool is the tag's items that also appear in the fallback list, sorted by registry id, or the
 * whole fallback list when none of them do.
 */
package com.vallerel.common.entity.hooligan;

import com.vallerel.common.BDAItems;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.item.RoundShieldVariants;

import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Equipment rules for hooligans.
 *
 * Every random choice is derived from the hooligan's UUID bits, so the same hooligan always
 * receives the same equipment.
 */
public final class HooliganEquipmentRules {
    /**
     * Tag contents can vary with loaded data; mayBePrimaryWeapon drops any tagged entry that is
     * not in the fallback list.
     */
    public static final class_6862<class_1792> ALLOWED_PRIMARY_WEAPONS = class_6862.method_40092(
            class_7924.field_41197,
            BDAResource.resource("hooligan_primary_weapons"));

    /**
     * Different salts and different rotations keep the weapon pick and the shield pick from
     * reading the same mixed value.
     */
    private static final long PRIMARY_SALT = 0x30D59C7AB42E118FL;
    private static final long SHIELD_SALT = 0x7A116E5DC0934B2DL;

    private HooliganEquipmentRules() {}

    public static class_1799 selectPrimaryWeapon(long uuidMost, long uuidLeast) {
        List<class_1792> allowed = class_7923.field_41178.method_40266(ALLOWED_PRIMARY_WEAPONS)
                .stream()
                .flatMap(class_6885::method_40239)
                .map(class_6880::comp_349)
                .filter(HooliganEquipmentRules::mayBePrimaryWeapon)
                .distinct()
                .sorted(Comparator.comparing(item -> class_7923.field_41178.method_10221(item).toString()))
                .toList();
        // The fallback list has seven entries, so the pool is never empty and boundedSelection
        // cannot throw here.
        if (allowed.isEmpty()) {
            allowed = fallbackWeapons();
        }
        long mixed = mix64(uuidMost ^ Long.rotateLeft(uuidLeast, 23) ^ PRIMARY_SALT);
        return new class_1799(allowed.get(boundedSelection(mixed, allowed.size())));
    }

    /** Only fallback weapons qualify; air, bolas and shields never do. */
    public static boolean mayBePrimaryWeapon(class_1792 item) {
        return item != class_1802.field_8162
                && item != BDAItems.HOOLIGAN_BOLAS.get()
                && !RoundShieldVariants.isShield(item)
                && fallbackWeapons().contains(item);
    }

    /** Picks one of the shield variants 1 to 13. */
    public static int selectShieldVariant(long uuidMost, long uuidLeast) {
        long mixed = mix64(uuidLeast ^ Long.rotateLeft(uuidMost, 17) ^ SHIELD_SALT);
        return 1 + boundedSelection(mixed, 13);
    }

    public static int boundedSelection(long mixed, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Equipment pool must not be empty");
        }
        // floorMod keeps negative inputs in range: mixed = -3 with size 7 gives 4, where the %
        // operator would give -3.
        return Math.floorMod(mixed, size);
    }

    /**
     * Xor-shift and multiply rounds spread the input bits over the whole result, so UUIDs that
     * differ only slightly still pick unrelated indexes.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    private static List<class_1792> fallbackWeapons() {
        return List.of(
                BDAItems.IRON_DAGGER.get(),
                BDAItems.IRON_SWORD.get(),
                BDAItems.BATTLE_AXE.get(),
                BDAItems.MACE.get(),
                BDAItems.WAR_HAMMER.get(),
                BDAItems.HOOLIGAN_DOUBLE_AXE.get(),
                BDAItems.HOOLIGAN_PIKE.get());
    }
}
