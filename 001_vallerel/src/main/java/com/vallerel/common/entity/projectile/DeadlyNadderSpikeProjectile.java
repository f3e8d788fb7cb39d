/*
 * Models a Deadly Nadder spine that flies in a straight line and then sticks where it lands.
 * Flight runs through the parent tick until an impact reaches method_7488. On the server, that
 * impact builds a NadderSpineAttachment, copies it into the synced values through
 * publishAttachment and sends an impact payload, while method_7454 damages and afflicts a living
 * target. A client only holds a predicted contact for a few ticks until the synced state arrives.
 * Once EMBEDDED is true, every tick pins the spine through holdContact, and tickAttachment ends it
 * after 600 ticks, when its block's shape is empty, or when its target is dead or lost.
 */
package com.vallerel.common.entity.projectile;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.DeadlyNadderRules;
import com.vallerel.common.server.advancement.DragonCombatAdvancements;
import com.vallerel.common.server.advancement.DragonCombatProjectile;
import com.vallerel.common.server.advancement.DragonShotCredit;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1668;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_9109;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A Deadly Nadder spine that stays embedded in the struck block or entity for up to thirty seconds.
 */
public final class DeadlyNadderSpikeProjectile extends class_1668
        implements DragonCombatProjectile { @Override public boolean method_5640(double distance) {
            // The argument is compared with 1,048,576, which is 1024 squared, so any squared
            // distance under 1024 units passes.
            return distance < 1_048_576.0D;
        }
    /**
     * Captured from the owner by the launch constructor, saved and reloaded with the entity;
     * spines built from the type constructor keep NONE.
     */
    private DragonShotCredit shotCredit = DragonShotCredit.NONE;
    /**
     * Stays zero until the first audited server flight tick claims a slot, and that slot is reused
     * on every later audited tick.
     */
    private int collisionAuditSlot;
    @Override public DragonShotCredit shotCredit() { return this.shotCredit; }
    /**
     * Set true only by publishAttachment and never cleared here; it switches every position and
     * direction getter from flight values to attachment values.
     */
    private static final class_2940<Boolean> EMBEDDED = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_13323);
    /**
     * Fraction of the contact inside CONTACT_CELL; ProjectileContactPoint.decode combines the two
     * to rebuild the world contact.
     */
    private static final class_2940<Vector3f> CONTACT = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_42237);
    private static final class_2940<class_2338> CONTACT_CELL = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_13324);
    /**
     * World direction at impact, used while embedded when no attached target resolves.
     */
    private static final class_2940<Vector3f> DIRECTION = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_42237);
    private static final class_2940<Vector3f> NORMAL = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_42237);
    /**
     * Network id of the attached entity, or -1. Clients find the target through this id, while the
     * server uses the UUID held in the attachment.
     */
    private static final class_2940<Integer> TARGET_ID = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_13327);
    /**
     * Contact offset and direction in the target's yaw frame; contactPosition and spineDirection
     * rotate them by the target's current yaw, so the spine turns with the target.
     */
    private static final class_2940<Vector3f> LOCAL_OFFSET = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_42237);
    private static final class_2940<Vector3f> LOCAL_DIRECTION = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_42237);
    /**
     * Copy of embeddedTicks for clients, refreshed each embedded server tick.
     */
    private static final class_2940<Integer> EMBEDDED_AGE = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_13327);
    /** Set on impact and cleared after the first embedded ticks. */
    private static final class_2940<Boolean> FRESH_IMPACT = class_2945.method_12791(
            DeadlyNadderSpikeProjectile.class, class_2943.field_13323);
    /**
     * Null while flying; the client path of method_7488 never sets it, so client-side getters fall
     * back to the synced values.
     */
    private NadderSpineAttachment attachment;
    /**
     * Filled on the first successful UUID lookup and never cleared, so later dead or removed
     * states are caught by the checks in tickAttachment rather than by a new lookup.
     */
    @Nullable private class_1297 cachedAttachmentTarget;
    /**
     * Server count of embedded ticks; reaching 600 ends the spine.
     */
    private int embeddedTicks;
    /**
     * Server count of flight ticks; reaching 45 ends a spine that never landed.
     */
    private int flightTicks;
    /**
     * Consecutive ticks on which the attached target's UUID failed to resolve; any tick that
     * resolves it resets the count to zero.
     */
    private int missingTargetTicks;
    /**
     * True after a server impact so that publishAttachment writes FRESH_IMPACT as true; after a
     * reload it stays false.
     */
    private boolean freshImpact;
    /**
     * Client-side guess of the hit point, set before the server's embedded state arrives.
     */
    @Nullable private class_243 predictedContact;
    @Nullable private class_243 predictedDirection;
    /**
     * Ticks the client has held its prediction; more than five abandons the prediction.
     */
    private int predictionTicks;
    /**
     * Ensures the launch sound plays once; load sets it, so a reloaded spine stays silent.
     */
    private boolean launchSoundHandled;
    private int launchSoundEmissions;
    private int impactSoundEmissions;
    /** Number of launch sounds played by this spine. */
    public int launchSoundEmissions() { return launchSoundEmissions; }
    /** Number of impact payloads sent by this spine. */
    public int impactSoundEmissions() { return impactSoundEmissions; }

    /**
     * Synced defaults: not embedded, target id -1, direction +Z, normal +Y, age 0, fresh flag off.
     */
    @Override protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(EMBEDDED, false);
        builder.method_56912(CONTACT, new Vector3f());
        builder.method_56912(CONTACT_CELL, class_2338.field_10980);
        builder.method_56912(DIRECTION, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.method_56912(NORMAL, new Vector3f(0.0F, 1.0F, 0.0F));
        builder.method_56912(TARGET_ID, -1);
        builder.method_56912(LOCAL_OFFSET, new Vector3f());
        builder.method_56912(LOCAL_DIRECTION, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.method_56912(EMBEDDED_AGE, 0);
        builder.method_56912(FRESH_IMPACT, false);
    }

    public boolean isEmbedded() {
        return this.field_6011.method_12789(EMBEDDED);
    }

    /**
     * The server path needs an entity attachment. It resolves the UUID once, and a null result is
     * not cached, so the lookup is repeated on the next call. Clients and block attachments look
     * up the synced TARGET_ID instead.
     */
    public class_1297 attachedTarget() {
        if (!this.method_37908().field_9236 && this.attachment != null && this.attachment.target() != null
                && this.method_37908() instanceof class_3218 server) {
            if (this.cachedAttachmentTarget == null)
                this.cachedAttachmentTarget = server.method_14190(this.attachment.target());
            return this.cachedAttachmentTarget;
        }
        return this.method_37908().method_8469(this.field_6011.method_12789(TARGET_ID));
    }

    /**
     * For a class_1309 this interpolates between field_6220 and field_6283 at partialTick; any
     * other entity supplies method_5705 directly.
     */
    private static float attachmentYaw(class_1297 target, float partialTick) {
        return target instanceof class_1309 living
                ? class_3532.method_17821(partialTick, living.field_6220, living.field_6283)
                : target.method_5705(partialTick);
    }

    /** Visible world contact, following the attached target's interpolated position. */
    public class_243 contactPosition(float partialTick) {
        // With a target, this adds the rotated LOCAL_OFFSET to the target's interpolated position;
        // without one, it decodes the fixed cell and fraction.
        class_1297 target = this.attachedTarget();
        return target != null
                ? target.method_30950(partialTick).method_1019(NadderSpineAttachment.toWorld(
                        new class_243(this.field_6011.method_12789(LOCAL_OFFSET)), attachmentYaw(target, partialTick)))
                : ProjectileContactPoint.decode(this.field_6011.method_12789(CONTACT_CELL), this.field_6011.method_12789(CONTACT));
    }

    public class_243 spineDirection() { return this.spineDirection(1.0F); }

    public class_243 spineDirection(float partialTick) {
        // Chooses in order: the rotated LOCAL_DIRECTION when embedded on a resolvable target, the
        // fixed DIRECTION when embedded without one, the client's normalized prediction, and
        // finally the raw, unnormalized velocity.
        class_1297 target = this.isEmbedded() ? this.attachedTarget() : null;
        return target != null
                ? NadderSpineAttachment.toWorld(new class_243(this.field_6011.method_12789(LOCAL_DIRECTION)),
                        attachmentYaw(target, partialTick))
                : this.isEmbedded() ? new class_243(this.field_6011.method_12789(DIRECTION))
                : this.predictedDirection != null ? this.predictedDirection : this.method_18798();
    }

    /** Center of the spine resting on its contact point, extending along its direction. */
    public class_243 spinePosition(float partialTick) {
        // Embedded spines are centred by NadderSpineAttachment.centerAt from the contact along the
        // direction; flying spines use the interpolated entity position.
        return this.isEmbedded()
                ? NadderSpineAttachment.centerAt(this.contactPosition(partialTick), this.spineDirection(partialTick))
                : this.method_30950(partialTick);
    }

    /** Spines are always fully opaque. */
    public float spineOpacity(float partialTick) {
        return 1.0F;
    }

    /**
     * While embedded, the position returned here is NadderSpineAttachment.lightProbe at the
     * spine's centre, not the entity's own position.
     */
    @Override public class_243 method_31166(float partialTick) {
        return this.isEmbedded()
                ? NadderSpineAttachment.lightProbe(this.spinePosition(partialTick), this.spineDirection(partialTick))
                : super.method_31166(partialTick);
    }

    /** Pins the spine to its contact point and stops its motion. */
    private void holdContact() {
        // An embedded spine uses its synced contact and a predicting client uses predictedContact;
        // a flying spine with neither is left alone.
        class_243 contact = this.isEmbedded() ? this.contactPosition(1.0F) : this.predictedContact;
        if (contact == null) return;
        // Snaps the entity to the spine's centre and zeroes its velocity, so nothing carries it
        // off the contact between ticks.
        this.method_33574(NadderSpineAttachment.centerAt(contact, this.spineDirection()));
        this.method_18799(class_243.field_1353);
    }

    private void publishAttachment() {
        // Splits the contact into its containing cell and the fraction inside it, the same pair
        // that contactPosition decodes.
        class_2338 cell = class_2338.method_49638(this.attachment.contact());
        this.field_6011.method_12778(CONTACT_CELL, cell);
        this.field_6011.method_12778(CONTACT, ProjectileContactPoint.fraction(this.attachment.contact(), cell));
        this.field_6011.method_12778(DIRECTION, this.attachment.direction().method_46409());
        this.field_6011.method_12778(NORMAL, this.attachment.normal().method_46409());
        this.field_6011.method_12778(LOCAL_OFFSET, this.attachment.localOffset().method_46409());
        this.field_6011.method_12778(LOCAL_DIRECTION, this.attachment.localDirection().method_46409());
        // Resolved by UUID on the server, so a target that cannot yet be found is published as -1
        // and corrected later by tickAttachment.
        class_1297 target = this.attachedTarget();
        this.field_6011.method_12778(TARGET_ID, target == null ? -1 : target.method_5628());
        this.field_6011.method_12778(EMBEDDED_AGE, this.embeddedTicks);
        this.field_6011.method_12778(FRESH_IMPACT, this.freshImpact);
        this.field_6011.method_12778(EMBEDDED, true);
    }

    private void tickAttachment() {
        if (this.method_37908().field_9236) return;
        // Pre-increment: the tick that raises embeddedTicks to 600 ends the spine, so it survives
        // 599 embedded ticks. A null attachment ends it at once.
        if (this.attachment == null || ++this.embeddedTicks >= 600) { this.method_31472(); return; }

        this.field_6011.method_12778(EMBEDDED_AGE, this.embeddedTicks);
        // FRESH_IMPACT stays true for the first two embedded ticks and is cleared from the third
        // onward.
        if (this.embeddedTicks > 2) this.field_6011.method_12778(FRESH_IMPACT, false);
        if (this.attachment.target() != null) {
            class_1297 target = this.attachedTarget();
            // An unresolved target is tolerated, and the 101st consecutive miss ends the spine.
            if (target == null) { if (++this.missingTargetTicks > 100) this.method_31472(); return; }
            // A target that resolves but fails method_5805 or reports method_31481 ends the spine
            // immediately.
            if (!target.method_5805() || target.method_31481()) { this.method_31472(); return; }
            this.missingTargetTicks = 0;
            // Republished each tick so that an id published as -1 at impact is filled in once the
            // target resolves.
            this.field_6011.method_12778(TARGET_ID, target.method_5628());
        } else if (this.method_37908().method_8320(this.attachment.block()).method_26220(
                this.method_37908(), this.attachment.block()).method_1110()) {
            this.method_31472();
        }
    }
    /**
     * Type-based constructor; it zeroes field_51893, as the launch constructor also does.
     */
    public DeadlyNadderSpikeProjectile(class_1299<? extends DeadlyNadderSpikeProjectile> pType, class_1937 pLevel) {
        super(pType, pLevel);
        this.field_51893 = 0.0D;
    }

    /**
     * Credits the owner, places the spine at pOrigin and sets a velocity of 2.55 per tick along
     * the normalized direction; for example, a direction of (0, 0, 4) gives a velocity of (0, 0,
     * 2.55).
     */
    public DeadlyNadderSpikeProjectile(class_1937 pLevel, class_1309 pOwner, class_243 pOrigin, class_243 pDirection) {
        super(BDAEntities.DEADLY_NADDER_SPIKE_PROJECTILE.get(), pOwner, normalized(pDirection), pLevel);
        this.shotCredit = DragonShotCredit.capture(pOwner);
        this.field_51893 = 0.0D; this.method_33574(pOrigin);
        this.method_18799(normalized(pDirection).method_1021(2.55D));
    }

    @Override public void method_5773() {
        // Runs on the first server tick of a flying spine only; pitch is 1.2 plus a random offset
        // of up to 0.1.
        if (!this.method_37908().field_9236 && !this.launchSoundHandled && !this.isEmbedded()) {
            this.launchSoundHandled = true;
            this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                    class_3417.field_15001.comp_349(), class_3419.field_15251, 1.6F,
                    1.2F + this.field_5974.method_43057() * 0.1F);
            this.launchSoundEmissions++;
        }
        // Flight branch: the parent tick moves the spine and may call method_7488 during the move.
        if (!this.isEmbedded() && this.predictedContact == null) {
            class_243 flightStart = this.method_19538();
            SpineCollisionAudit.Frame collisionAudit = null;
            // The audit frame is opened before the parent tick and closed in finally, so an
            // exception still closes it, with completed left false.
            if (SpineCollisionAudit.ENABLED && !this.method_37908().field_9236) {
                if (this.collisionAuditSlot == 0)
                    this.collisionAuditSlot = SpineCollisionAudit.claim(this);
                collisionAudit = SpineCollisionAudit.begin(this, this.collisionAuditSlot);
            }
            boolean completed = false;
            try { super.method_5773();
                // An impact during the parent tick pins the spine to its contact in that same
                // tick.
                if (this.isEmbedded() || this.predictedContact != null) this.holdContact();
                else if (this.method_37908().field_9236) {
                    // Clients draw the trail from the position held before this tick's move.
                    DragonBreathVisuals.spineTrail(this, flightStart);
                }
                // Counts only flight ticks that finish without impact; at an unchanged 2.55 per
                // tick, 45 ticks cover about 115 units.
                if (!this.method_37908().field_9236 && ++this.flightTicks >= 45) this.method_31472();
                completed = true; }
            finally { SpineCollisionAudit.finish(collisionAudit, completed); }
            return;
        }

        // Setting the previous coordinates to the current ones stops a held spine from
        // interpolating between ticks.
        this.field_6014 = this.method_23317();
        this.field_6036 = this.method_23318();
        this.field_5969 = this.method_23321();
        // Only a client prediction reaches this point without being embedded. After more than five
        // held ticks without EMBEDDED arriving, flight resumes at 2.55 along predictedDirection,
        // and the next tick re-enters the flight branch.
        if (!this.isEmbedded() && ++this.predictionTicks > 5) {
            this.method_18799(this.predictedDirection.method_1021(2.55D));
            this.predictedContact = null;
            this.predictedDirection = null;
            this.predictionTicks = 0; return;
        }
        // Tick handling for held spines: the spine is re-pinned every tick, and tickAttachment
        // returns immediately on clients.
        this.holdContact();
        if (this.isEmbedded()) this.tickAttachment();
    }

    @Override
    protected boolean method_26958(class_1297 pTarget) {
        // Embedded spines never accept another collision.
        if (this.isEmbedded()) return false;
        class_1297 owner = this.method_24921();
        // Without an audit observer, the owner and anything the owner reports through method_5722
        // are rejected before the parent check runs.
        if (!SpineCollisionAudit.observing(this))
            return pTarget != owner
                    && (!(owner instanceof class_1309 livingOwner) || !livingOwner.method_5722(pTarget))
                    && super.method_26958(pTarget);
        // The audited path applies the same rules in the same order and records each step;
        // superclassAccepted stays null when the owner or ally rule has already rejected the
        // target, so the parent check is skipped.
        boolean ownerExcluded = pTarget == owner;
        boolean allianceEvaluated = !ownerExcluded && owner instanceof class_1309;
        boolean allied = allianceEvaluated && ((class_1309) owner).method_5722(pTarget);
        Boolean superclassAccepted = !ownerExcluded && !allied ? super.method_26958(pTarget) : null;
        boolean accepted = Boolean.TRUE.equals(superclassAccepted);
        SpineCollisionAudit.predicate(this, pTarget, ownerExcluded, allianceEvaluated,
                allied, superclassAccepted, accepted);
        return accepted;
    }

    @Override protected void method_7454(class_3966 pResult) {
        // Server only: the owner and its allies are skipped, then SPINE_DAMAGE is applied.
        // Advancement credit and the two timed effects follow only when method_5643 returns true
        // and the target is living.
        if (this.isEmbedded()) return;
        super.method_7454(pResult);
        if (this.method_37908().field_9236) return;
        class_1309 owner = this.method_24921() instanceof class_1309 living ? living : null;
        class_1297 target = pResult.method_17782();
        if (target == owner || (owner != null && owner.method_5722(target))) return;
        // Read before the damage so nadderDamage can compare it with the value after the hit.
        float vitalityBefore = DragonCombatAdvancements.vitality(target);
        if (target.method_5643(this.method_48923().method_48800(this, owner), DeadlyNadderRules.SPINE_DAMAGE)
                && target instanceof class_1309 livingTarget) {
            DragonCombatAdvancements.nadderDamage(target, vitalityBefore, this.shotCredit, "spines");
            livingTarget.method_6092(new class_1293(class_1294.field_5909, DeadlyNadderRules.SPINE_SLOW_TICKS, 1, false, true));
            livingTarget.method_6092(new class_1293(class_1294.field_5899, DeadlyNadderRules.SPINE_POISON_TICKS, DeadlyNadderRules.SPINE_POISON_AMPLIFIER, false, true));
        }
    }

    @Override protected void method_7488(class_239 pResult) {
        // Hits are ignored once embedded or while a client prediction is held.
        if (this.isEmbedded() || this.predictedContact != null) return;
        // An entity hit's point is replaced by a surface contact on the target's box, computed
        // from the current position and velocity.
        if (pResult instanceof class_3966 hit) pResult = new class_3966(hit.method_17782(),
                NadderSpineAttachment.surfaceContact(hit.method_17782().method_5829(), this.method_19538(), this.method_18798()));
        SpineCollisionAudit.appliedHit(this, pResult);
        super.method_7488(pResult);
        // Taken after super.method_7488, from whatever velocity the entity has at that point.
        class_243 direction = normalized(this.method_18798());
        // A client only predicts: it stores the point and direction and holds there until EMBEDDED
        // syncs or five ticks pass.
        if (this.method_37908().field_9236) {
            this.predictedContact = pResult.method_17784();
            this.predictedDirection = direction;
            this.holdContact();
            return;
        }
        // Block hits use the struck face's vector; entity hits use the reversed travel direction,
        // so travel of (0, 0, 1) gives a normal of (0, 0, -1).
        class_243 normal = pResult instanceof class_3965 block ? class_243.method_24954(block.method_17780().method_10163()) : direction.method_1021(-1.0D);
        if (pResult instanceof class_3966 entityHit) {
            class_1297 target = entityHit.method_17782();
            // Stores the contact relative to the target's position and yaw at impact, so later
            // ticks can follow the target.
            this.attachment = NadderSpineAttachment.entity(pResult.method_17784(), direction,
                    target.method_5667(), target.method_19538(), attachmentYaw(target, 1.0F));
        } else if (pResult instanceof class_3965 blockHit) {
            this.attachment = NadderSpineAttachment.block(pResult.method_17784(), direction, normal, blockHit.method_17777());
        } else {
            return;
        }
        // freshImpact must be set before publishAttachment copies it into FRESH_IMPACT.
        this.freshImpact = true;
        this.publishAttachment();
        class_243 point = pResult.method_17784();
        DragonImpactDelivery.sendSpine(this, point, normal, pResult instanceof class_3965);
        this.impactSoundEmissions++;
        this.holdContact();
    }

    @Override protected class_9109 method_59860(class_239 pResult) {
        class_9109 deflection = super.method_59860(pResult);
        SpineCollisionAudit.deflection(this, deflection);
        return deflection;
    }

    @Override protected boolean method_7468() { return false; }
    @Override protected float method_7466() { return 1.0F; }
    @Nullable @Override protected class_2394 method_7467() { return null; }

    /**
     * Returns a unit vector, or +Z when the squared length is under 1e-7; for example, (3, 0, 4)
     * becomes (0.6, 0, 0.8).
     */
    private static class_243 normalized(class_243 pDirection) {
        return pDirection.method_1027() < 1.0E-7D ? new class_243(0.0D, 0.0D, 1.0D) : pDirection.method_1029();
    }

    @Override public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10556("BdaSpentSpine", this.isEmbedded());
        tag.method_10569("BdaSpineFlightTicks", this.flightTicks);
        if (this.attachment != null) {
            class_2487 saved = new class_2487();
            // Saves the current contact and direction instead of the ones from impact, so a spine
            // on an entity reloads where the target carried it. For entity attachments, the normal
            // is rewritten as the reversed current direction.
            NadderSpineAttachment persisted = new NadderSpineAttachment(this.contactPosition(1.0F),
                    this.spineDirection(), this.attachment.target() == null ? this.attachment.normal()
                    : this.spineDirection().method_1021(-1.0D), this.attachment.block(), this.attachment.target(),
                    this.attachment.localOffset(), this.attachment.localDirection());
            // Age is stored with the attachment so the remaining lifetime survives a reload.
            persisted.save(saved); saved.method_10569("Age", this.embeddedTicks);
            tag.method_10566("BdaSpineAttachment", saved);
        }
        this.shotCredit.save(tag);
    }

    @Override public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        this.launchSoundHandled = true;
        this.shotCredit = DragonShotCredit.load(tag);
        // Flight ticks and age are clamped to at least zero.
        this.flightTicks = Math.max(0, tag.method_10550("BdaSpineFlightTicks"));
        // A spent spine whose attachment cannot be loaded, or whose age is 600 or more, ends;
        // otherwise it is republished with FRESH_IMPACT false and pinned. An unspent spine with 45
        // or more flight ticks also ends.
        if (tag.method_10577("BdaSpentSpine")) {
            class_2487 saved = tag.method_10562("BdaSpineAttachment");
            this.attachment = NadderSpineAttachment.load(saved); this.embeddedTicks = Math.max(0, saved.method_10550("Age"));
            if (this.attachment == null || this.embeddedTicks >= 600) this.method_31472();
            else {
                this.publishAttachment();
                this.holdContact();
            }
        } else if (this.flightTicks >= 45) {
            this.method_31472();
        }
    }
}
