/*
 * Chooses a mob to invite for taming on the client and keeps the server informed while the active
 * condition holds. Each clientTick first releases the current target when the condition fails, the
 * level changes or the host refuses contact, sending a false NaturalTamingInvitationPayload. It
 * then searches for a new target, but only if none is held and usedThisHold is clear. While a
 * target is held it sends a true payload every fourth tick. The three static fields carry this
 * state across ticks, and reset() clears all of them.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.DragonSnoutLocator;
import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;
import com.vallerel.common.network.dragon.NaturalTamingInvitationPayload;

import java.util.Comparator;

import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class NaturalTamingClientControls {
    /**
     * Only ever set from the search filter, which requires NaturalDragonTamingHost, so the
     * unchecked cast in the release check holds.
     */
    private static class_1308 target;
    /**
     * Tested before incrementing, so a true payload goes out on the tick the target is picked
     * (value 0) and then at 4, 8 and so on.
     */
    private static int ticks;
    /**
     * Set when a target is lost during a hold, so no replacement is searched for until an inactive
     * tick clears it.
     */
    private static boolean usedThisHold;

    private NaturalTamingClientControls() {
    }

    public static void reset() {
        target = null;
        ticks = 0;
        usedThisHold = false;
    }

    public static void clientTick(class_310 client) {
        class_746 player = client.field_1724;
        boolean active = player != null && client.field_1687 != null && client.field_1755 == null
                && client.field_1690.field_1904.method_1434() && player.method_6047().method_7960()
                && !player.method_5765() && !player.method_5715();
        if (target != null && (!active || target.method_37908() != client.field_1687
                || !((NaturalDragonTamingHost) target).canInviteTamingContact(player))) {
            // The release payload is sent only while the target still belongs to the client's
            // current level.
            if (player != null && target.method_37908() == client.field_1687) {
                BDANetwork.sendToServer(new NaturalTamingInvitationPayload(target.method_5628(), false));
            }
            target = null;
            ticks = 0;
            usedThisHold = true;
        }
        if (!active) {
            usedThisHold = false;
            return;
        }
        if (target == null && !usedThisHold) {
            class_243 eye = player.method_33571();
            class_243 aim = player.method_5720();
            // Candidates come from the player's box grown by 12 in every direction. The one with
            // the lowest player.method_5858 value wins, and no candidate gives null.
            target = client.field_1687.method_8390(class_1308.class,
                            player.method_5829().method_1014(12.0),
                            dragon -> dragon instanceof NaturalDragonTamingHost host
                                    && host.canInviteTamingContact(player)
                                    && aimed(eye, aim, dragon))
                    .stream()
                    .min(Comparator.comparingDouble(player::method_5858))
                    .orElse(null);
        }
        // Refresh the invitation every 4 ticks while the hold lasts.
        if (target != null && ticks++ % 4 == 0) {
            BDANetwork.sendToServer(new NaturalTamingInvitationPayload(target.method_5628(), true));
        }
    }

    private static boolean aimed(class_243 eye, class_243 aim, class_1308 dragon) {
        if (dragon.method_5829().method_1014(1.0).method_992(eye, eye.method_1019(aim.method_1021(8.0))).isPresent()) {
            return true;
        }
        // Otherwise accept a look ray passing within 2 blocks of the snout, up to 8 blocks ahead.
        class_243 delta = DragonSnoutLocator.neutralPosition(dragon).method_1020(eye);
        // Example: a snout 5 ahead and 1.5 to the side gives forward 5 and a squared remainder of
        // 2.25, which passes. A negative forward means the snout is behind the eye and is
        // rejected.
        double forward = delta.method_1026(aim);
        return forward >= 0.0 && forward <= 8.0
                && delta.method_1020(aim.method_1021(forward)).method_1027() <= 4.0;
    }
}
