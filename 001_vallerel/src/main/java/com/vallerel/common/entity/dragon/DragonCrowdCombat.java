/*
 * Helpers decide which living entities count as attackers of a dragon and whether a breath shot
 * would hit only them. closeAttackers gathers up to eight attackers near the dragon, nearest
 * first. isAttacker is the shared filter for this. hasSafeShot rejects a shot when blocks lie
 * along the path or a non-attacker is near it. Both helpers use isAttacker, so the same entities
 * count as attackers in each.
 */
package com.vallerel.common.entity.dragon;

import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;

import org.jetbrains.annotations.Nullable;

/** Shared spatial rules for recognizing multiple hostile participants around a defending dragon. */
public final class DragonCrowdCombat {
    private DragonCrowdCombat() {}

    public static List<class_1309> closeAttackers(class_1308 dragon,
            class_1309 primary, double range) {
        // The box query is only a coarse filter. The predicate then keeps candidates whose box
        // centre lies within range of the dragon's box, e.g. range 6 compares against 36.
        return dragon.method_37908().method_8390(class_1309.class,
                        dragon.method_5829().method_1014(range),
                        candidate -> isAttacker(dragon, primary, candidate)
                                && dragon.method_5829().method_49271(candidate.method_5829().method_1005()) <= range * range
                                && dragon.method_6057(candidate))
                .stream()
                .sorted(Comparator.comparingDouble(dragon::method_5858))
                .limit(8L)
                .toList();
    }

    public static boolean isAttacker(class_1308 dragon, @Nullable class_1309 primary,
            class_1309 candidate) {
        return candidate != dragon
                && candidate.method_5805()
                && !candidate.method_7325()
                && (!(candidate instanceof class_1657 player) || !player.method_7337())
                && !dragon.method_5722(candidate)
                && dragon.method_18395(candidate)
                && !candidate.method_5816()
                && !candidate.method_5771()
                && (candidate == primary
                || candidate instanceof class_1308 mob && mob.method_5968() == dragon
                || dragon.method_6065() == candidate && dragon.field_6012 - dragon.method_6117() <= 100);
    }

    /** Checks that the shot path is clear of blocks and of bystanders along the path or near the splash point. */
    public static boolean hasSafeShot(class_1308 dragon, class_1309 primary,
            class_243 mouth, class_243 aim, double splashRadius) {
        // Both segments are checked: from method_33571 to the mouth, then from the mouth to the
        // aim point. Either one blocked fails the shot at once.
        if (!clearBlocks(dragon, dragon.method_33571(), mouth) || !clearBlocks(dragon, mouth, aim)) return false;
        // The search box spans the whole path, padded by the splash radius but never by less than
        // 0.5.
        class_238 bounds = new class_238(mouth, aim).method_1014(Math.max(0.5, splashRadius));
        for (class_1309 other : dragon.method_37908().method_8390(class_1309.class, bounds,
                candidate -> candidate != dragon && candidate.method_5805() && !candidate.method_7325())) {
            // Attackers are skipped, so only bystanders can veto the shot.
            if (isAttacker(dragon, primary, other)) continue;
            class_238 body = other.method_5829().method_1014(0.35D);
            // A bystander, with its box padded by 0.35, blocks the shot if it holds the mouth,
            // crosses the mouth-to-aim segment, or lies within splashRadius of the aim point.
            if (body.method_1006(mouth) || body.method_992(mouth, aim).isPresent()
                    || body.method_49271(aim) <= splashRadius * splashRadius) {
                return false;
            }
        }
        return true;
    }

    private static boolean clearBlocks(class_1308 dragon, class_243 start, class_243 end) {
        // The path is clear only when the raycast result type is field_1333.
        return dragon.method_37908().method_17742(new class_3959(start, end,
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, dragon))
                .method_17783() == class_239.class_240.field_1333;
    }
}
