/*
 * Describes one stuck spine and the geometry around it. A spine is pinned either to a block, using
 * world-space contact and direction, or to an entity. For an entity, the contact offset and
 * direction are stored in the target's yaw-relative frame so they can be rebuilt from the body's
 * position and yaw. Static helpers place the sprite centre, tip and lighting sample along the
 * shaft and find where a moving point meets a box. Attachments round-trip through NBT, and loading
 * returns null for incomplete or inconsistent data.
 */
package com.vallerel.common.entity.projectile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

/** One stuck spine, pinned to a block or stored relative to its target's body while entity-bound. */
public record NadderSpineAttachment(class_243 contact, class_243 direction, class_243 normal, @Nullable class_2338 block,
                                    @Nullable UUID target, class_243 localOffset, class_243 localDirection) {
    public static final int LIFETIME_TICKS = 600;
    public static final double SPRITE_HALF_SIZE = 0.28;
    public static final double INSERTION = 0.07;
    // Exact distance from an oriented quad centre to its pierced tip.
    public static final double TIP_REACH = 0.24500000000000002 * Math.sqrt(2.0);
    /**
     * Backs the sprite centre off the contact by TIP_REACH minus INSERTION, about 0.2765. tipAt
     * from that centre then lands 0.07 past the contact.
     */
    public static class_243 centerAt(class_243 contact, class_243 direction) { return contact.method_1019(direction.method_1029().method_1021(INSERTION - TIP_REACH)); }
    public static class_243 tipAt(class_243 center, class_243 direction) { return center.method_1019(direction.method_1029().method_1021(TIP_REACH)); }
    /**
     * The subtracted offset is negative (0.07 - 0.3465 + 0.15 ≈ -0.1265). From a centre made by
     * centerAt, the probe therefore sits 0.15 back from the contact along the shaft.
     */
    public static class_243 lightProbe(class_243 renderedPosition, class_243 direction) { return renderedPosition.method_1020(direction.method_1029().method_1021(INSERTION - TIP_REACH + 0.15)); }
    /**
     * First clips this tick's move, extended 0.301 past both ends, against the box. If that
     * misses, it clips the plain move against the box grown by 0.30, or falls back to the position
     * itself, and clamps the result onto the original box. Zero motion is treated as travel along
     * +Z.
     */
    public static class_243 surfaceContact(class_238 box, class_243 position, class_243 motion) {
        class_243 travel = motion.method_1027() < 1.0E-9 ? new class_243(0.0, 0.0, 1.0) : motion.method_1029();
        class_243 seed = position.method_1020(travel.method_1021(0.301));
        class_243 next = position.method_1019(motion).method_1019(travel.method_1021(0.301));
        Optional<class_243> exact = box.method_992(seed, next);
        if (exact.isPresent()) return exact.get();
        class_243 nearest = box.method_1014(0.30).method_992(position, position.method_1019(motion)).orElse(position);
        return new class_243(Math.clamp(nearest.field_1352, box.field_1323, box.field_1320), Math.clamp(nearest.field_1351, box.field_1322, box.field_1325),
                Math.clamp(nearest.field_1350, box.field_1321, box.field_1324));
    }
    /**
     * Block pins use world space only. The local vectors are zero, and the block position is
     * stored in immutable form.
     */
    public static NadderSpineAttachment block(class_243 contact, class_243 direction, class_243 normal, class_2338 block) { return new NadderSpineAttachment(contact, direction.method_1029(), normal, block.method_10062(), null, class_243.field_1353, class_243.field_1353); }
    /**
     * Entity pins store a normal facing back along the shot. The contact offset from the body
     * position and the direction are both expressed relative to the body's yaw.
     */
    public static NadderSpineAttachment entity(class_243 contact, class_243 direction, UUID target, class_243 bodyPosition, float bodyYaw) { return new NadderSpineAttachment(contact, direction.method_1029(), direction.method_1029().method_1021(-1.0), null, target, toLocal(contact.method_1020(bodyPosition), bodyYaw), toLocal(direction.method_1029(), bodyYaw)); }
    /**
     * toLocal and toWorld rotate about the vertical axis by opposite angles, so toWorld(toLocal(v,
     * yaw), yaw) gives back v up to rounding.
     */
    public static class_243 toLocal(class_243 vector, float bodyYaw) { return vector.method_1024((float) Math.toRadians(bodyYaw)); }
    public static class_243 toWorld(class_243 vector, float bodyYaw) { return vector.method_1024((float) Math.toRadians(-bodyYaw)); }
    public class_243 contactAt(class_243 bodyPosition, float bodyYaw) { return bodyPosition.method_1019(toWorld(localOffset, bodyYaw)); }
    public class_243 directionAt(float bodyYaw) { return toWorld(localDirection, bodyYaw); }
    /**
     * Target and block are written only when present. load requires exactly one of them to exist.
     */
    public void save(class_2487 tag) { put(tag, "Contact", contact); put(tag, "Direction", direction); put(tag, "Normal", normal); put(tag, "Offset", localOffset); put(tag, "LocalDirection", localDirection); if (target != null) tag.method_25927("Target", target); if (block != null) tag.method_10544("Block", block.method_10063()); }
    public static @Nullable NadderSpineAttachment load(class_2487 tag) {
        class_243 contact = get(tag, "Contact"), direction = get(tag, "Direction"), normal = get(tag, "Normal"), offset = get(tag, "Offset"), local = get(tag, "LocalDirection");
        UUID target = tag.method_25928("Target") ? tag.method_25926("Target") : null; class_2338 block = tag.method_10545("Block") ? class_2338.method_10092(tag.method_10537("Block")) : null;
        // Loading fails when a vector is missing or non-finite, the direction is near zero, or
        // both or neither of target and block are present. An entity pin also fails with a
        // near-zero local direction or an offset longer than 64 blocks, which is a squared length
        // over 4096.
        if (contact == null || direction == null || normal == null || offset == null || local == null || direction.method_1027() < 1.0E-8
                || (target == null) == (block == null) || (target != null && (local.method_1027() < 1.0E-8 || offset.method_1027() > 4096.0))) return null;
        return new NadderSpineAttachment(contact, direction.method_1029(), normal.method_1029(), block, target, offset, local.method_1029());
    }
    private static void put(class_2487 tag, String key, class_243 vector) { class_2487 nested = new class_2487(); nested.method_10549("X", vector.field_1352); nested.method_10549("Y", vector.field_1351); nested.method_10549("Z", vector.field_1350); tag.method_10566(key, nested); }
    /**
     * A missing key reads as an empty compound and so returns null, as does any NaN or infinite
     * component.
     */
    private static @Nullable class_243 get(class_2487 tag, String key) { class_2487 nested = tag.method_10562(key); if (!nested.method_10545("X") || !nested.method_10545("Y") || !nested.method_10545("Z")) return null; class_243 vector = new class_243(nested.method_10574("X"), nested.method_10574("Y"), nested.method_10574("Z")); return Double.isFinite(vector.field_1352) && Double.isFinite(vector.field_1351) && Double.isFinite(vector.field_1350) ? vector : null; }
}
