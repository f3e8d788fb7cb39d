/*
 * Helpers that decide when bolas can restrain a wild dragon, and that drive the restraint and the
 * payback afterwards. applyBolasControl runs at the moment of the throw and may call begin on the
 * target's DragonBolaRecovery with the thrower's id. tickBolaRecovery runs each tick, passes the
 * current restraint to tick, and turns any thrower id it returns into retaliation. DragonEntity
 * handles its own knockdown and retaliation. Other mobs get generic stopping and motion damping.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEffects;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.item.BolasItem;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_6025;
import net.minecraft.class_7923;

public final class BdaDragonTargeting {
    private BdaDragonTargeting() {
    }

    /**
     * The entity must be both a class_1309 and a DragonThreat.
     */
    public static boolean isBdaDragon(class_1297 pEntity) {
        return pEntity instanceof class_1309 && pEntity instanceof DragonThreat;
    }

    /**
     * Either condition is enough: a class_1321 whose method_6181 is true, or a class_6025 with a
     * non-null method_6139.
     */
    public static boolean isTamedOrOwned(class_1297 pEntity) {
        return pEntity instanceof class_1321 tamable && tamable.method_6181()
            || pEntity instanceof class_6025 ownable && ownable.method_6139() != null;
    }

    public static boolean isWildBdaDragon(class_1297 pEntity) {
        return isBdaDragon(pEntity) && !isTamedOrOwned(pEntity);
    }

    /** Checks the entrapment effect and the dragon's own restraint state. */
    public static boolean isBolaRestrained(class_1309 pTarget) {
        // The GronckleEntity's own flag is consulted only when the level's field_9236 is set.
        return pTarget.method_6059(class_7923.field_41174.method_47983(BDAEffects.ENTRAPMENT.get()))
            || pTarget instanceof DragonEntity dragon && dragon.isBolaRestrained()
            || pTarget.method_37908().field_9236 && pTarget instanceof GronckleEntity gronckle && gronckle.isBolaRestrained();
    }

    /**
     * Entities that are not BolaRecoveryHost skip the last test. Hosts are refused while their
     * recovery reports that it cannot restrain.
     */
    public static boolean canApplyBolas(class_1309 pTarget) {
        return isWildBdaDragon(pTarget)
            && pTarget.method_5805()
            && !isBolaRestrained(pTarget)
            && (!(pTarget instanceof BolaRecoveryHost host) || host.bolaRecovery().canRestrain());
    }

    public static void tickBolaRecovery(class_1308 pDragon) {
        // Nothing happens unless the level is a class_3218 and the mob is a BolaRecoveryHost.
        if (!(pDragon.method_37908() instanceof class_3218 level) || !(pDragon instanceof BolaRecoveryHost host)) {
            return;
        }
        boolean restrained = isBolaRestrained(pDragon);
        // begin gets null here, whereas applyBolasControl passes the thrower's method_5667.
        if (restrained && host.bolaRecovery().canRestrain()) {
            host.bolaRecovery().begin(null);
        }
        // tick always runs, even when the mob is not restrained. A null result ends the method
        // before retaliation.
        UUID thrower = host.bolaRecovery().tick(restrained);
        // Horizontal motion is scaled by 0.2 and vertical motion is forced down. For example,
        // (1.0, 0.3, -0.5) becomes (0.2, -0.12, -0.1) when method_24828 is false, or (0.2, 0.0,
        // -0.1) when it is true.
        if (restrained && !(pDragon instanceof DragonEntity)) {
            pDragon.method_5980(null);
            pDragon.method_5942().method_6340();
            pDragon.method_5875(false);
            class_243 motion = pDragon.method_18798();
            pDragon.method_18800(
                motion.field_1352 * 0.2,
                pDragon.method_24828() ? 0.0 : Math.min(motion.field_1351, -0.12),
                motion.field_1350 * 0.2
            );
        }

        // Retaliation happens only while the dragon is still alive and still wild.
        if (thrower == null || !isWildBdaDragon(pDragon) || !pDragon.method_5805()) {
            return;
        }

        class_1297 source = level.method_14190(thrower);
        // Retaliation is skipped for a missing or dead source, one beyond the 4096.0 limit, or one
        // that fails the method_5722 or method_18395 tests.
        if (!(source instanceof class_1309 attacker)
            || !attacker.method_5805()
            || pDragon.method_5858(attacker) > 4096.0
            || pDragon.method_5722(attacker)
            || !pDragon.method_18395(attacker)) {
            return;
        }
        if (pDragon instanceof DragonEntity dragon) {
            dragon.retaliateAfterBolas(attacker);
        } else if (pDragon instanceof GronckleEntity gronckle) {
            gronckle.retaliateAfterBolas(attacker);
        } else {
            pDragon.method_6015(attacker);
            pDragon.method_5980(attacker);
        }
    }

    /**
     * The method returns false with no side effects when field_9236 is set or canApplyBolas
     * rejects the target.
     */
    public static boolean applyBolasControl(class_1309 pTarget, class_1309 pSource) {
        if (pTarget.method_37908().field_9236 || !canApplyBolas(pTarget)) {
            return false;
        }

        // The knockdown and the entrapment are both attempted, knockdown first. Either succeeding
        // makes the result true.
        boolean specializedControl = pTarget instanceof DragonEntity dragon && dragon.knockDownByBolas(pSource);
        boolean movementControl = BolasItem.applyEntrapment(pTarget, pSource);
        // DragonEntity is left out here, so only other hosts start recovery with the thrower's id
        // and notice the hit.
        if (movementControl && !(pTarget instanceof DragonEntity) && pTarget instanceof BolaRecoveryHost host) {
            host.bolaRecovery().begin(pSource.method_5667());
            if (pTarget instanceof class_1308 mob && mob instanceof DragonAwarenessAccess aware) {
                aware.dragonAwareness().noticeProjectileHit(mob, pSource);
            }
        }

        // The same damping as the tick, but with a stronger downward floor of -0.16.
        if (!(pTarget instanceof DragonEntity)) {
            if (pTarget instanceof class_1308 mob) {
                mob.method_5942().method_6340();
            }
            pTarget.method_5875(false);
            class_243 motion = pTarget.method_18798();
            pTarget.method_18800(
                motion.field_1352 * 0.2,
                pTarget.method_24828() ? 0.0 : Math.min(motion.field_1351, -0.16),
                motion.field_1350 * 0.2
            );
        }
        return specializedControl || movementControl;
    }
}
