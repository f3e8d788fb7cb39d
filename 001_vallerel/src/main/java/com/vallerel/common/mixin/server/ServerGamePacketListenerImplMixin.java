/*
 * Intercepts the server's handling of vehicle-move and entity-interact packets for dragon mounts.
 * Each tick, and again at the start of each vehicle-move packet, the rider's root vehicle is
 * checked, and a handoff object tracks which dragon it belongs to; that state is reset when the
 * rider, vehicle, dimension or steering passenger stops matching. Move packets for a dragon are
 * then left to the normal code, answered with a correction packet, or absorbed while the dragon's
 * state is pushed to the rider. Collision checks in the normal code use per-part boxes for
 * grounded dragons, and a flag set just before an interact packet's reach check widens that check
 * for one Deadly Nadder case.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonGroundCollision;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.MountedVehiclePacketHandoff;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2692;
import net.minecraft.class_2824;
import net.minecraft.class_2833;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the rider's vehicle move packets for mounted dragons through the
 * dragon's own movement authority, validates grounded dragons against their
 * collision parts, and widens the reach for the Deadly Nadder final bond
 * interaction.
 */
@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {

    @Shadow public class_3222 field_14140;

    /**
     * Two baselines per axis plus a flag and a counter; bda$resetVehicleBaseline overwrites all
     * eight together.
     */
    @Shadow private double field_14143;
    @Shadow private double field_14124;
    @Shadow private double field_14142;
    @Shadow private double field_14122;
    @Shadow private double field_14141;
    @Shadow private double field_14120;
    @Shadow private boolean field_14129;
    @Shadow private int field_14137;

    /**
     * Per-connection handoff record whose decisions drive
     * bda$keepActiveDragonFlightServerAuthoritative.
     */
    @Unique private final MountedVehiclePacketHandoff bda$vehicleHandoff = new MountedVehiclePacketHandoff();
    /**
     * Last correction packet built for the rider, resent on RETRY_CORRECTION; dropped whenever the
     * handoff is reset, acknowledged, made authoritative or returned to vanilla handling.
     */
    @Unique private class_2692 bda$vehicleHandoffCorrection;
    /**
     * Dimension seen at the last observation, null before the first; a change resets the handoff
     * so no state crosses levels.
     */
    @Unique private class_5321<class_1937> bda$vehicleDimension;
    /**
     * True only between the capture injection in handleInteract and that method's return.
     */
    @Unique private boolean bda$extendDeadlyNadderFinalBondInteraction;

    /**
     * Runs at the start of every tick so stale handoff state is dropped even when no move packets
     * arrive.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void bda$observeMountedMovementOwner(CallbackInfo pInfo) {
        bda$observeMountedMovementOwner();
    }

    @Unique
    private class_1297 bda$observeMountedMovementOwner() {
        // If this lookup yields the player itself, the identity check below rejects it.
        class_1297 vehicle = field_14140.method_5668();
        class_5321<class_1937> dimension = field_14140.method_37908().method_27983();
        // equals against a null field is false, so the very first observation also clears, which
        // is harmless on empty state.
        if (!dimension.equals(bda$vehicleDimension)) {
            bda$clearVehicleHandoff();
        }
        bda$vehicleDimension = dimension;
        // Any mismatch here (dead rider or vehicle, no vehicle, another level, a non-dragon
        // vehicle, or a different steering passenger) discards all handoff state and returns null
        // so packet handling falls back to the normal path.
        if (!field_14140.method_5805() || !vehicle.method_5805() || vehicle == field_14140
                || vehicle.method_37908() != field_14140.method_37908() || !(vehicle instanceof MountedDragonHost dragon)
                || vehicle.method_5642() != field_14140) {
            bda$clearVehicleHandoff();
            return null;
        }
        // A true result from retainOnly drops the stored correction.
        if (bda$vehicleHandoff.retainOnly(vehicle.method_5667())) {
            bda$vehicleHandoffCorrection = null;
        }
        // Once the dragon drives its own movement, the handoff is marked authoritative and no
        // correction stays pending.
        if (dragon.isMountedMovementServerAuthoritative()) {
            bda$vehicleHandoff.authoritative(vehicle.method_5667());
            bda$vehicleHandoffCorrection = null;
        }
        return vehicle;
    }

    @Unique
    private void bda$clearVehicleHandoff() {
        bda$vehicleHandoff.reset();
        bda$vehicleHandoffCorrection = null;
    }

    /**
     * Sets both baselines on each axis to the vehicle's current position and zeroes the flag and
     * counter, so the next normal move check measures from where the server left the vehicle
     * rather than from stale values.
     */
    @Unique
    private void bda$resetVehicleBaseline(class_1297 pVehicle) {
        field_14143 = field_14122 = pVehicle.method_23317();
        field_14124 = field_14141 = pVehicle.method_23318();
        field_14142 = field_14120 = pVehicle.method_23321();
        field_14129 = false;
        field_14137 = 0;
    }

    /**
     * Grounded dragons are checked part by part against their scaled anatomy
     * instead of the single vehicle box.
     */
    @Redirect(
            method = "handleMoveVehicle",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;noCollision(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Z"
            ),
            require = 2
    )
    private boolean bda$validateGroundedAnatomy(
            class_3218 pLevel,
            class_1297 pVehicle,
            class_238 pQuery
    ) {
        // require = 2 makes both noCollision calls in handleMoveVehicle pass through here;
        // vehicles the ground check does not apply to get the unchanged query.
        if (!DragonGroundCollision.applies(pVehicle)) {
            return pLevel.method_8587(pVehicle, pQuery);
        }

        DragonEntity dragon = (DragonEntity) pVehicle;
        // Parts come from the current box, the queried box, the body rotation, and the entity
        // scale times the life stage's render scales; e.g. scale 1.0 with a width scale of 1.5
        // passes 1.5 as the width factor.
        for (class_238 part : DragonGroundCollision.vehicleValidationParts(
                dragon.method_5829(),
                pQuery,
                dragon.field_6283,
                dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
                dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale()
        )) {
            // The first colliding part rejects the move; if no parts are produced, the move
            // passes.
            if (!pLevel.method_8587(dragon, part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after the thread check and before the reach test that
     * bda$extendDeadlyNadderFinalBondInteraction modifies, so the flag is ready when that argument
     * is built.
     */
    @Inject(method = "handleInteract", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
            shift = At.Shift.AFTER
    ))
    private void bda$captureDeadlyNadderFinalBondInteraction(
            class_2824 pPacket,
            CallbackInfo pInfo
    ) {
        class_1297 target = pPacket.method_12248(field_14140.method_51469());
        // Any packet that is not a main-hand plain interaction on a Nadder allowing the extended
        // final bond interaction sets the flag false.
        bda$extendDeadlyNadderFinalBondInteraction = bda$isMainHandEntityInteraction(pPacket)
                && target instanceof DeadlyNadderEntity nadder
                && nadder.allowsExtendedFinalBondInteraction(field_14140);
    }

    @Unique
    private static boolean bda$isMainHandEntityInteraction(class_2824 pPacket) {
        // A one-element array lets the anonymous handler write the result; only the hand-only
        // callback sets it, so positioned interactions and attacks stay false.
        final boolean[] allowed = {false};
        pPacket.method_34209(new class_2824.class_5908() {
            @Override public void method_34219(class_1268 pHand) { allowed[0] = pHand == class_1268.field_5808; }
            @Override public void method_34220(class_1268 pHand, class_243 pLocation) { }
            @Override public void method_34218() { }
        });
        return allowed[0];
    }

    @ModifyArg(
            method = "handleInteract",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;canInteractWithEntity(Lnet/minecraft/world/phys/AABB;D)Z"
            ),
            index = 0
    )
    private class_238 bda$extendDeadlyNadderFinalBondInteraction(class_238 pBounds) {
        // Widen the reach box by two blocks for the final bond interaction.
        return bda$extendDeadlyNadderFinalBondInteraction ? pBounds.method_1014(2.0D) : pBounds;
    }

    /**
     * Clearing on return keeps the flag from leaking into the next interact packet.
     */
    @Inject(method = "handleInteract", at = @At("RETURN"))
    private void bda$clearDeadlyNadderFinalBondInteraction(
            class_2824 pPacket,
            CallbackInfo pInfo
    ) {
        bda$extendDeadlyNadderFinalBondInteraction = false;
    }

    /**
     * Takes over move handling while the rider steers a live dragon; returning without cancelling
     * leaves the packet to the normal code.
     */
    @Inject(
            method = "handleMoveVehicle",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
                    shift = At.Shift.AFTER
            ),
            cancellable = true
    )
    private void bda$keepActiveDragonFlightServerAuthoritative(class_2833 pPacket, CallbackInfo pInfo) {
        class_1297 vehicle = bda$observeMountedMovementOwner();
        // null means no valid dragon mount, so normal handling proceeds untouched.
        if (vehicle == null) {
            return;
        }
        MountedDragonHost dragon = (MountedDragonHost) vehicle;

        // Non-finite packet values are left to the normal handler instead of being fed into the
        // handoff.
        if (!finite(pPacket.method_12279(), pPacket.method_12280(), pPacket.method_12276(), pPacket.method_12281(), pPacket.method_12277())) {
            return;
        }
        // With a non-finite dragon position or rotation the packet is dropped without correcting
        // or moving anything.
        if (!finite(vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321(), vehicle.method_36454(), vehicle.method_36455())) {
            pInfo.cancel();
            return;
        }

        if (!dragon.isMountedMovementServerAuthoritative()) {
            // Decision inputs are the dragon's id, its server position, the position the client
            // sent, and the level's game time.
            var decision = bda$vehicleHandoff.groundPacket(
                    vehicle.method_5667(),
                    vehicle.method_19538(),
                    new class_243(pPacket.method_12279(), pPacket.method_12280(), pPacket.method_12276()),
                    field_14140.method_37908().method_8510()
            );
            if (decision == MountedVehiclePacketHandoff.Decision.VANILLA) {
                bda$vehicleHandoffCorrection = null;
                return;
            }
            // A retry with no stored packet to resend switches the handoff to authoritative and
            // asks again, so a fresh decision replaces the resend.
            if (decision == MountedVehiclePacketHandoff.Decision.RETRY_CORRECTION && bda$vehicleHandoffCorrection == null) {
                bda$vehicleHandoff.authoritative(vehicle.method_5667());
                decision = bda$vehicleHandoff.groundPacket(
                        vehicle.method_5667(),
                        vehicle.method_19538(),
                        new class_243(pPacket.method_12279(), pPacket.method_12280(), pPacket.method_12276()),
                        field_14140.method_37908().method_8510()
                );
            }
            // A new correction captures the dragon's current server state and is kept for later
            // retries.
            if (decision == MountedVehiclePacketHandoff.Decision.SEND_CORRECTION) {
                bda$vehicleHandoffCorrection = new class_2692(vehicle);
            }
            if (decision == MountedVehiclePacketHandoff.Decision.SEND_CORRECTION
                    || decision == MountedVehiclePacketHandoff.Decision.RETRY_CORRECTION) {
                field_14140.field_13987.method_14364(bda$vehicleHandoffCorrection);
            }
            if (decision == MountedVehiclePacketHandoff.Decision.ACKNOWLEDGED) {
                bda$vehicleHandoffCorrection = null;
            }
            // Every non-vanilla decision ends the same way: baselines reset, rider kept on the
            // dragon, the chunk source given the player's position, and the packet cancelled.
            bda$resetVehicleBaseline(vehicle);
            vehicle.method_24201(field_14140);
            field_14140.method_51469().method_14178().method_14096(field_14140);
            pInfo.cancel();
            return;
        }

        // The server drives the mount: keep the rider on it and carry its motion over to the player.
        vehicle.method_24201(field_14140);
        bda$resetVehicleBaseline(vehicle);
        field_14140.method_51469().method_14178().method_14096(field_14140);
        // Motion reaches the player only when all three components are finite.
        class_243 motion = vehicle.method_18798();
        if (Double.isFinite(motion.field_1352) && Double.isFinite(motion.field_1351) && Double.isFinite(motion.field_1350)) {
            field_14140.method_52208(motion);
        }
        pInfo.cancel();
    }

    /**
     * True only when position and both angles are finite; NaN or infinity in any one value fails.
     */
    @Unique
    private static boolean finite(double pX, double pY, double pZ, float pYaw, float pPitch) {
        return Double.isFinite(pX) && Double.isFinite(pY) && Double.isFinite(pZ)
                && Float.isFinite(pYaw) && Float.isFinite(pPitch);
    }
}
