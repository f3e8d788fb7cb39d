/*
 * Supplies client-side living entities used as posed previews of dragon profiles, reusing one
 * entity per profile id from a map the caller owns. When the cached entity's type still matches
 * the requested id, it is returned. Otherwise a fresh one is built from the entity registry
 * against the current client world and stored. Every resolve, cached or new, reapplies name, life
 * stage, appearance, saddle and a fixed seated, motionless pose facing 180 degrees. Callers
 * advance the previews' age counters separately through advanceAnimations.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.client.render.entity.DragonPreviewAppearanceIdentity;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.DragonLifeStageHost;
import com.vallerel.common.entity.dragon.DragonProfileHost;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class DragonPreviewEntityCache {
    private DragonPreviewEntityCache() {
    }

    public static void advanceAnimations(Map<UUID, class_1309> previewCache) {
        for (class_1309 preview : previewCache.values()) {
            // Each call bumps every cached preview's age counter by one; nothing else on the
            // entity is advanced here.
            preview.field_6012++;
        }
    }

    @Nullable
    public static class_1309 resolve(class_310 minecraft, UUID profileId, int ownerEntityId,
                                     class_2960 entityTypeId, boolean baby, boolean saddled,
                                     String displayName, Map<UUID, class_1309> previewCache) {
        // The baby flag becomes a life stage by parsing with no stage name. The profile id's hash
        // serves as the appearance identity, so a profile keeps the same look across calls.
        return resolve(minecraft, profileId, ownerEntityId, entityTypeId,
                DragonLifeStage.parse(null, baby), profileId.hashCode(),
                saddled, displayName, previewCache);
    }

    @Nullable
    public static class_1309 resolve(class_310 minecraft, UUID profileId, int ownerEntityId,
                                     class_2960 entityTypeId, DragonLifeStage lifeStage,
                                     boolean saddled, String displayName,
                                     Map<UUID, class_1309> previewCache) {
        return resolve(minecraft, profileId, ownerEntityId, entityTypeId, lifeStage,
                profileId.hashCode(), saddled, displayName, previewCache);
    }

    @Nullable
    public static class_1309 resolve(class_310 minecraft, UUID profileId, int ownerEntityId,
                                     class_2960 entityTypeId, DragonLifeStage lifeStage,
                                     int appearanceIdentityHash, boolean saddled,
                                     String displayName, Map<UUID, class_1309> previewCache) {
        // Without a client world nothing is created, and a cached entity is not returned either.
        if (minecraft.field_1687 == null) return null;
        class_1309 cached = previewCache.get(profileId);
        // On a type mismatch the code falls through, and the new entity replaces the cache entry
        // for this profile.
        if (cached != null && class_7923.field_41177.method_10221(cached.method_5864()).equals(entityTypeId)) {
            applyRenderState(cached, profileId, lifeStage, appearanceIdentityHash, saddled, displayName);
            return cached;
        }
        class_1299<?> type = class_7923.field_41177.method_17966(entityTypeId).orElse(null);
        class_1297 entity = type == null ? null : type.method_5883(minecraft.field_1687);
        // Types that are not living or not profile hosts yield null and are never cached, so they
        // are looked up again on every call.
        if (!(entity instanceof class_1309 living) || !(entity instanceof DragonProfileHost)) return null;
        applyRenderState(living, profileId, lifeStage, appearanceIdentityHash, saddled, displayName);
        previewCache.put(profileId, living);
        return living;
    }

    private static void applyRenderState(class_1309 entity, UUID profileId,
                                         DragonLifeStage lifeStage,
                                         int appearanceIdentityHash,
                                         boolean saddled, String displayName) {
        entity.method_5826(profileId);
        entity.method_5665(class_2561.method_43470(displayName));
        if (entity instanceof DragonLifeStageHost lifecycle) {
            lifecycle.setDragonLifeStage(lifeStage);
        } else if (entity instanceof class_1296 ageable) {
            ageable.method_7217(lifeStage.juvenile());
        }
        if (entity instanceof DragonProfileHost dragon) {
            DragonPreviewAppearanceIdentity.apply(dragon, appearanceIdentityHash);
            dragon.setSaddled(saddled);
            dragon.setCommand(DragonCommand.SIT);
            dragon.setProfilePreviewMode(true);
        }
        // AI is switched off on mobs so nothing the entity runs can move it out of the pose.
        if (entity instanceof class_1308 mob) mob.method_5977(true);
        entity.method_5814(0.0, 0.0, 0.0);
        entity.method_18799(class_243.field_1353);
        entity.method_5875(true);
        entity.method_24830(true);
        // Current and previous yaw, body and head rotations are all set to 180, so interpolated
        // rendering shows no turn between frames.
        entity.method_36456(180.0F);
        entity.method_36457(0.0F);
        entity.field_5982 = 180.0F;
        entity.field_6004 = 0.0F;
        entity.field_6220 = 180.0F;
        entity.field_6283 = 180.0F;
        entity.field_6259 = 180.0F;
        entity.field_6241 = 180.0F;
    }
}
