/*
 * Turns server impact messages into client-side particles and a positional sound. Messages for
 * another dimension are ignored, as are repeats of a shot already handled in the current world.
 * Deduplication keys live in a bounded, insertion-ordered map that is reset whenever the client
 * world object changes. One distance-based gain decides whether a sound is played and also scales
 * its volume, so anything 128 blocks or more from the camera stays silent.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.client.render.entity.DragonFireNativeEffects;
import com.vallerel.common.client.render.entity.NadderNativeEffects;
import com.vallerel.common.entity.projectile.NightFuryPlasmaEffects;
import com.vallerel.common.entity.projectile.RedDeathLavaEffects;
import com.vallerel.common.network.dragon.DragonImpactPayload;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_638;

public final class DragonImpactClient {
    public static final double AUDIBLE_RADIUS = 128.0;
    /**
     * Maps a shot id to the world tick when it was first seen. Insertion order lets the oldest
     * entry be evicted first once the map grows past 512.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * Held weakly so a world the client has left can be collected. Comparing identity against the
     * current world detects a world change.
     */
    private static WeakReference<class_638> lastLevel = new WeakReference<>(null);
    private DragonImpactClient() {}

    public static void accept(DragonImpactPayload payload) {
        class_310 minecraft = class_310.method_1551(); class_638 level = minecraft.field_1687;
        if (level == null || !level.method_27983().method_29177().equals(payload.dimension())) return;
        if (lastLevel.get() != level) { SEEN.clear(); lastLevel = new WeakReference<>(level); }
        // putIfAbsent returns the earlier value for a shot already recorded, so a duplicate stops
        // here before any effect plays.
        if (SEEN.putIfAbsent(payload.shot(), level.method_8510()) != null) return;
        while (SEEN.size() > 512) SEEN.remove(SEEN.keySet().iterator().next());
        class_243 point = new class_243(payload.x(), payload.y(), payload.z());
        // Kind 3 and the final branch take the surface normal; the final branch flips it and
        // passes a flag for kind 2. Kind 4 takes only the point, and kind 0 also gets the world
        // random and the strength.
        if (payload.kind() == 3) NadderNativeEffects.impact(level, point, new class_243(payload.normalX(), payload.normalY(), payload.normalZ()));
        else if (payload.kind() == 4) RedDeathLavaEffects.spawnImpact(level, point);
        else if (payload.kind() == 0) NightFuryPlasmaEffects.spawnImpact(level, point, level.field_9229, payload.strength());
        else DragonFireNativeEffects.impact(level, point, new class_243(payload.normalX(), payload.normalY(), payload.normalZ()).method_1021(-1), payload.kind() == 2);
        double distance = minecraft.field_1773.method_19418().method_19326().method_1022(point);
        if (gain(distance) > 0.0F) minecraft.method_1483().method_4873(new ImpactSound(point, distance, payload.kind(), payload.strength(), payload.blockContact()));
    }

    /**
     * A linear fade to zero at 128 blocks, divided by a further 1 + d/64 falloff. At 64 blocks
     * this gives 0.5 / 2 = 0.25. Non-finite or out-of-range distances return 0, and negative ones
     * count as 0.
     */
    public static float gain(double distance) { if (!Double.isFinite(distance) || distance >= AUDIBLE_RADIUS) return 0.0F; double clipped = 1.0 - Math.max(0.0, distance) / AUDIBLE_RADIUS; return (float) (clipped / (1.0 + Math.max(0.0, distance) / 64.0)); }

    private static final class ImpactSound extends class_1102 {
        ImpactSound(class_243 point,double distance,int kind,float strength,boolean blockContact) {
            super(kind==3?blockContact?class_3417.field_15104:class_3417.field_15213:(class_3414)class_3417.field_15152.comp_349(),class_3419.field_15251,class_5819.method_43047());
            // Volume is the gain times a per-kind factor, and kinds other than 2, 3 and 4 grow
            // with strength. For example, strength 1 at 64 blocks gives 0.25 × 1.75 ≈ 0.44.
            field_5439=point.field_1352; field_5450=point.field_1351; field_5449=point.field_1350; field_18936=false; field_5440=class_1113.class_1114.field_5478; field_5442=gain(distance) * (kind==4?2.8F:kind==3?0.9F:kind==2?0.35F:1.15F+strength*0.6F);
            // Pitch drops with distance, and the divisor is capped at 1.64 from 512 blocks on.
            // Kind 1 at 400 blocks gives 0.8 / 1.5 ≈ 0.53.
            field_5441=(float)((kind==4?0.58+field_38800.method_43057()*0.08:kind==3?1.3+field_38800.method_43057()*0.1:kind==1?0.8:1.2)/(1.0+Math.min(distance,512.0)/800.0));
        }
    }
}
