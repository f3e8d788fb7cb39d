/*
 * Makes a TINY_TOOTH dragon flee for up to 100 ticks from the position of the entity returned by
 * method_6065. method_6264 starts the goal on a method_6117 tick that has not been handled yet.
 * method_6269 then records the threat, clears the target, begins the Movement and picks a
 * destination. Each method_6268 call refreshes the threat when a newer tick appears and re-picks
 * the destination every 20 ticks, on a grounded/airborne switch or on arrival, then steers. The
 * running flag pairs each Movement.begin with exactly one end.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.server.dragon.DragonRecallServerService;

import java.util.EnumSet;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class DragonJuvenilePanicGoal extends class_1352 {
    /**
     * Supplied by the owning dragon. grounded is sampled when a destination is chosen and compared
     * on every tick to decide whether to repath.
     */
    public interface Movement {
        boolean available();

        boolean grounded();

        void begin();

        void steer(class_243 destination, boolean grounded);

        void end();
    }

    private final class_1308 dragon;
    private final Movement movement;
    private class_243 threat;
    private class_243 destination;
    /**
     * Starts at Integer.MIN_VALUE, so any real method_6117 value is treated as new.
     */
    private int observedHurtTick = Integer.MIN_VALUE;
    /**
     * Absolute field_6012 tick at which the goal stops. Every newly recorded tick resets it to 100
     * ticks ahead.
     */
    private int expires;
    /**
     * Countdown until the next destination choice; 0 or less forces a re-pick.
     */
    private int repath;
    private boolean running;
    /**
     * Whether the current destination was picked for ground or for air movement.
     */
    private boolean ground;

    public DragonJuvenilePanicGoal(class_1308 dragon, Movement movement) {
        this.dragon = dragon;
        this.movement = movement;
        method_6265(EnumSet.of(
                class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18405,
                class_1352.class_4134.field_18407));
    }

    private boolean eligible() {
        // The cast requires the mob to implement DragonLifeStageHost. Recalling dragons, dragons
        // failing method_5805 or passing method_5782, and an unavailable Movement are all
        // ineligible.
        return ((DragonLifeStageHost) dragon).getDragonLifeStage()
                == DragonLifeStage.TINY_TOOTH
                && dragon.method_5805()
                && !dragon.method_5782()
                && (!(dragon instanceof DragonProfileHost profile)
                || !DragonRecallServerService.isRecalling(profile))
                && movement.available();
    }

    @Override
    public boolean method_6264() {
        // Example: a tick recorded at 500 still starts the goal at field_6012 599, but not at 600.
        return eligible() && dragon.method_6065() != null
                && dragon.method_6117() != observedHurtTick
                && dragon.field_6012 - dragon.method_6117() < 100;
    }

    @Override
    public boolean method_6266() {
        // Continues only until the expiry tick, which fresh damage seen in method_6268 pushes
        // back.
        return eligible() && dragon.field_6012 < expires;
    }

    @Override
    public void method_6269() {
        running = true;
        rememberDamage();
        // The target is cleared here and again on every tick while the goal runs.
        dragon.method_5980(null);
        movement.begin();
        chooseDestination();
    }

    private void rememberDamage() {
        if (dragon.method_6065() == null) {
            return;
        }
        observedHurtTick = dragon.method_6117();
        threat = dragon.method_6065().method_19538();
        expires = dragon.field_6012 + 100;
    }

    private void chooseDestination() {
        ground = movement.grounded();
        destination = null;
        repath = 20;
        // Without a threat position, destination stays null and nothing is steered until the next
        // re-pick 20 ticks later.
        if (threat == null) {
            return;
        }
        // Horizontal vector from the threat to the dragon. If the two overlap, the method_5720
        // vector is reversed and flattened instead.
        class_243 away = dragon.method_19538().method_1020(threat).method_18805(1, 0, 1);
        if (away.method_1027() < 1.0E-6) {
            away = dragon.method_5720().method_18805(-1, 0, -1);
        }
        away = away.method_1029();
        // Try farther points first, fanning out from the direction away from the threat.
        for (double distance : new double[] {12, 8, 5}) {
            for (float degrees : new float[] {0, 0.55F, -0.55F, 1.05F, -1.05F}) {
                class_243 point = dragon.method_19538().method_1019(away.method_1024(degrees).method_1021(distance));
                class_2338 block = class_2338.method_49638(point);
                // A candidate is skipped unless the area from -3 to +3 horizontally and -6 to +5
                // vertically around it passes method_22343; this runs before any block queries
                // there.
                if (!dragon.method_37908().method_22343(block.method_10069(-3, -6, -3), block.method_10069(3, 5, 3))) {
                    continue;
                }
                // Ground candidates snap to the hit of a ray from 3 above to 6 below. They are
                // rejected unless the hit type is field_1332 and the hit block's fluid state
                // reports method_15769. Air candidates are lifted by 2.
                if (ground) {
                    class_3965 floor = dragon.method_37908().method_17742(new class_3959(
                            point.method_1031(0, 3, 0),
                            point.method_1031(0, -6, 0),
                            class_3959.class_3960.field_17558,
                            class_3959.class_242.field_1348,
                            dragon));
                    if (floor.method_17783() != class_239.class_240.field_1332
                            || !dragon.method_37908().method_8316(floor.method_17777()).method_15769()) {
                        continue;
                    }
                    point = floor.method_17784();
                } else {
                    point = point.method_1031(0, 2, 0);
                }
                // The dragon's box moved to the candidate must pass method_8587 and fail
                // method_22345. The candidate must also gain more than 9 in squared distance from
                // the threat: at 4 blocks (16), it needs more than 25, so over 5 blocks.
                class_238 body = dragon.method_5829().method_997(point.method_1020(dragon.method_19538()));
                if (!dragon.method_37908().method_8587(dragon, body)
                        || dragon.method_37908().method_22345(body)
                        || point.method_1025(threat)
                        <= dragon.method_19538().method_1025(threat) + 9.0) {
                    continue;
                }
                destination = point;
                return;
            }
        }
    }

    @Override
    public void method_6268() {
        // A newer damage tick refreshes the threat and expiry, and zeroes repath so the decrement
        // below forces an immediate re-pick.
        if (dragon.method_6065() != null
                && dragon.method_6117() != observedHurtTick) {
            rememberDamage();
            repath = 0;
        }
        dragon.method_5980(null);
        // 2.25 is 1.5 squared, so coming within 1.5 blocks of the destination picks a new point.
        if (--repath <= 0 || ground != movement.grounded()
                || destination != null && dragon.method_19538().method_1025(destination) < 2.25) {
            chooseDestination();
        }
        if (destination != null) {
            movement.steer(destination, ground);
        }
    }

    @Override
    public void method_6270() {
        // Prevents Movement.end from running without a matching begin.
        if (!running) {
            return;
        }
        running = false;
        destination = null;
        movement.end();
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    /**
     * True between start and stop, so other code can check whether the fleeing movement is active.
     */
    public boolean running() {
        return running;
    }
}
