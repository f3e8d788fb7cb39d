/*
 * Implements a throwable item that must be held for a charge period before release throws a
 * projectile, and applies an entrapment effect to targets by category. Starting use clears a
 * charge flag kept in the stack's custom data. Each server-side use tick compares elapsed ticks
 * with BolasRules and sets the flag once, with a sound and particles. Release throws only if the
 * flag is set. The inventory tick drops a stale flag whenever this stack is not the one being
 * actively used. Entrapment sorts a target into a BolasRules.TargetType and applies the duration
 * BolasRules gives, skipping types that have none.
 */
package com.vallerel.common.item;

import com.vallerel.common.BDAEffects;
import com.vallerel.common.entity.dragon.BdaDragonTargeting;
import com.vallerel.common.entity.projectile.BolasProjectile;

import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1834;
import net.minecraft.class_1839;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3468;
import net.minecraft.class_5321;
import net.minecraft.class_5712;
import net.minecraft.class_6025;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class BolasItem extends class_1792 implements BDAEnchantmentRestrictedItem {

    /**
     * Key in the stack's custom data: charged means present and true; uncharging removes the key
     * rather than writing false.
     */
    private static final String CHARGED_TAG = "bda_bolas_charged";

    /**
     * Immutable set returned as this item's permitted enchantments.
     */
    public static final Set<class_5321<class_1887>> ALLOWED_ENCHANTMENTS = Set.of(
            class_1893.field_9119,
            class_1893.field_9101
    );

    public BolasItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public Set<class_5321<class_1887>> allowedEnchantments() {
        return ALLOWED_ENCHANTMENTS;
    }

    // ---------- Use / draw ----------

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8953;
    }

    @Override
    public int method_7881(class_1799 stack, class_1309 entity) {
        // The use duration is large, so use continues while held and the per-tick charge check has
        // time to fire.
        return BolasRules.USE_DURATION;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Clears any flag left from an earlier draw, so each new draw must earn the full
        // CHARGE_TICKS again.
        setCharged(stack, false);
        player.method_6019(hand);
        return class_1271.method_22428(stack);
    }

    @Override
    public void method_7852(class_1937 level, class_1309 user, class_1799 stack, int remainingUseDuration) {
        if (!(level instanceof class_3218 serverLevel)) {
            return;
        }
        if (isCharged(stack)) {
            return; // already in the charged-and-waiting windup state
        }
        // remainingUseDuration counts down from USE_DURATION, so 71970 remaining gives 30 elapsed.
        // That is the first tick where BolasRules.isCharged (>= 30) is true.
        int elapsedTicks = BolasRules.USE_DURATION - remainingUseDuration;
        // Because of the early return above, the flag is set, and the sound and particles play,
        // only once per draw.
        if (BolasRules.isCharged(elapsedTicks)) {
            setCharged(stack, true);
            serverLevel.method_43128(null, user.method_23317(), user.method_23318(), user.method_23321(),
                    class_3417.field_14627, class_3419.field_15248, 0.8f, 1.4f);
            serverLevel.method_14199(class_2398.field_11207, user.method_23317(), user.method_23320(), user.method_23321(),
                    4, 0.2, 0.2, 0.2, 0.02);
        }
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 level, class_1309 user, int timeLeft) {
        // Client-side calls and non-player users throw nothing and leave the flag alone; the
        // inventory tick clears it later.
        if (!(user instanceof class_1657 player) || !(level instanceof class_3218 serverLevel)) {
            return;
        }
        if (!isCharged(stack)) {
            return; // released early - nothing is thrown.
        }
        // The flag is cleared before the throw, so the stack is uncharged afterwards even if
        // spawning fails.
        setCharged(stack, false);
        throwBolas(stack, serverLevel, player);
    }

    @Override
    public void method_7888(class_1799 stack, class_1937 level, class_1297 entity, int slotId, boolean isSelected) {
        super.method_7888(stack, level, entity, slotId, isSelected);
        // Runs only when field_9236 is false. It clears the flag unless the holder is living,
        // method_6115 is true and method_6030 returns this exact stack by reference. Switching
        // away mid-draw therefore loses the charge.
        if (!level.field_9236
                && isCharged(stack)
                && (!(entity instanceof class_1309 living) || !living.method_6115() || living.method_6030() != stack)) {
            setCharged(stack, false);
        }
    }

    /**
     * The projectile carries a one-item copy of the stack and is aimed from the player's
     * method_36455 and method_36454 values. The event, sound (pitch 0.9 to 1.1), particles, one
     * point of stack damage and the stat increment all happen only if method_8649 accepts the
     * spawn.
     */
    private void throwBolas(class_1799 stack, class_3218 level, class_1657 player) {
        BolasProjectile projectile = new BolasProjectile(level, player);
        projectile.method_16940(stack.method_46651(1));
        projectile.method_24919(player, player.method_36455(), player.method_36454(), 0f, 1f, 0f);
        if (level.method_8649(projectile)) {
            level.method_43275(player, class_5712.field_28161, player.method_19538());
            level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_14873, class_3419.field_15248,
                    0.9f, 0.9f + level.field_9229.method_43057() * 0.2f);
            level.method_14199(new class_2392(class_2398.field_11218, projectile.method_7495()),
                    projectile.method_23317(), projectile.method_23318(), projectile.method_23321(), 5, 0.1, 0.1, 0.1, 0.02);
            stack.method_7970(1, player, class_1309.method_56079(player.method_6058()));
            player.method_7259(class_3468.field_15372.method_14956(this));
        }
    }

    // ---------- Charge flag (stored in the stack's custom data) ----------

    private static boolean isCharged(class_1799 stack) {
        // With no custom data the empty default is read, so a fresh stack counts as uncharged; the
        // key must exist and hold true.
        class_9279 data = stack.method_57825(class_9334.field_49628, class_9279.field_49302);
        return data.method_57450(CHARGED_TAG) && data.method_57461().method_10577(CHARGED_TAG);
    }

    private static void setCharged(class_1799 stack, boolean charged) {
        // The lambda edits the stack's custom data tag; removing the key keeps uncharged stacks
        // free of it.
        class_9279.method_57452(class_9334.field_49628, stack, tag -> {
            if (charged) {
                tag.method_10556(CHARGED_TAG, true);
            } else {
                tag.method_10551(CHARGED_TAG);
            }
        });
    }

    // ---------- Entrapment ----------

    public static boolean applyEntrapment(class_1309 target, class_1309 source) {
        // Returns false and applies nothing for types with no duration (TAMED_MOB, OTHER);
        // otherwise returns method_37222's result. The effect has amplifier 0 and its three flags
        // set false.
        OptionalInt duration = BolasRules.entrapmentDuration(classifyTarget(target));
        if (duration.isEmpty()) {
            return false;
        }
        return target.method_37222(
                new class_1293(class_7923.field_41174.method_47983(BDAEffects.ENTRAPMENT.get()),
                        duration.getAsInt(), 0, false, false, false),
                source
        );
    }

    private static BolasRules.TargetType classifyTarget(class_1309 target) {
        // The dragon check comes first, so a tamed dragon becomes TAMED_MOB (never entrapped) and
        // a wild one DRAGON (160 ticks), ahead of the generic mob checks.
        if (BdaDragonTargeting.isBdaDragon(target)) {
            return BdaDragonTargeting.isTamedOrOwned(target)
                    ? BolasRules.TargetType.TAMED_MOB
                    : BolasRules.TargetType.DRAGON;
        }
        if (target instanceof class_1657) {
            return BolasRules.TargetType.PLAYER;
        }
        if (target instanceof class_1308) {
            // A class_1308 that is a class_6025 with non-null method_6139 counts as tamed; other
            // class_1308 are WILD_MOB (160 ticks), and anything else except players is OTHER.
            if (target instanceof class_6025 ownable && ownable.method_6139() != null) {
                return BolasRules.TargetType.TAMED_MOB;
            }
            return BolasRules.TargetType.WILD_MOB;
        }
        return BolasRules.TargetType.OTHER;
    }

    // ---------- Enchantability ----------

    @Override
    public int method_7837() {
        // Enchantability comes from the class_1834.field_8923 tier instead of a literal.
        return class_1834.field_8923.method_8026();
    }

    /**
     * Both hooks ignore the stack and defer to allowsEnchantment, so one rule decides both.
     */
    public boolean supportsEnchantment(class_1799 stack, class_6880<class_1887> enchantment) {
        return allowsEnchantment(enchantment);
    }

    public boolean isPrimaryItemFor(class_1799 stack, class_6880<class_1887> enchantment) {
        return allowsEnchantment(enchantment);
    }
}
