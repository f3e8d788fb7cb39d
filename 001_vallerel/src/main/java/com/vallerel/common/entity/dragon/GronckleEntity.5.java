package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundMoveControl;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.item.TameStaffItem;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1321;
import net.minecraft.class_1335;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1432;
import net.minecraft.class_1542;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603, DragonThreat,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource,
        DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess,
        NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);

    private final DragonAwareness awareness = new DragonAwareness();

    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();

    private final NaturalTamingFeedback naturalTamingFeedback = new NaturalTamingFeedback();

    private int naturalRefusalTicks;

    private static final class_2940<Byte> REST = class_2945.method_12791(GronckleEntity.class,
            class_2943.field_13319);

    private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(GronckleEntity.class,
            class_2943.field_13322);

    private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(GronckleEntity.class,
            class_2943.field_13323);

    private int actionTicks;

    private int feedCooldownTicks;

    private int tamingSessionTicks;

    private int restTicks;

    private double lastPlayerDistance = Double.NaN;

    private @Nullable UUID lastDistancePlayer;

    private @Nullable UUID currentTamer;

    private @Nullable UUID wildEncounterPlayer;

    private @Nullable UUID pendingFeedPlayer;

    private @Nullable UUID pendingFeedOffering;

    private @Nullable UUID ignoredCanceledFeedOffering;

    private @Nullable UUID pendingBondPlayer;

    private @Nullable UUID pendingInvitationPlayer;

    private final NaturalTamingInvitation tamingInvitation = new NaturalTamingInvitation();

    private final NaturalTamingContactAdmission invitationContactAdmission = new NaturalTamingContactAdmission();

    private class_243 invitationPlayerOrigin = class_243.field_1353;

    private int invitationApproachTicks;

    private @Nullable UUID diagnosticsRecipient;

    private int feedApproachTicks;

    /**
     * Walk-up budget for a pending offering, in ticks. It is reset to 200 whenever an interaction
     * finishes.
     */
    private int feedApproachBudgetTicks = 200;

    private int canceledOfferingRetryTicks;

    private int canceledOfferingItemCount;

    private boolean pendingFeedConsumed;

    private @Nullable class_243 pendingFeedOrigin;

    private @Nullable class_243 mealInteractionPosition;

    private @Nullable UUID mealInteractionPlayer;

    private boolean usingOfferingGroundMovement;

    private @Nullable class_1409 cachedGroundNavigation;

    private @Nullable class_1407 cachedFlyingNavigation;

    private @Nullable class_1335 cachedGroundMoveControl;

    private @Nullable GronckleFlightMoveControl cachedFlyingMoveControl;

    private enum Action {
        NONE,
        BITE,
        EAT,
        FIRE,
        BONDING
    }

    @Override
    public class_1269 method_5992(class_1657 pPlayer, class_1268 pHand) {
        // Dead dragons refuse every interaction. A recall in progress passes the interaction on
        // without handling it.
        if (!method_5805()) {
            return class_1269.field_5814;
        }
        if (DragonRecallServerService.isRecalling(this)) {
            return class_1269.field_5811;
        }
        if (pPlayer.method_5998(pHand).method_7909() instanceof TameStaffItem) {
            return pPlayer.method_5998(pHand).method_7920(pPlayer, this, pHand);
        }
        class_1799 stack = pPlayer.method_5998(pHand);
        // Owner branch: a book or sneaking opens the profile, then a saddle, then food, then
        // mounting. Each handled case returns the client-side result, with effects applied on the
        // server only.
        if (method_6181() && method_6171(pPlayer)) {
            if (stack.method_31574(class_1802.field_8529) || pPlayer.method_5715()) {
                if (pPlayer instanceof class_3222 serverPlayer) {
                    DragonProfileServerService.openProfile(serverPlayer, this);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            if (DragonSaddleItem.isDragonSaddle(stack) && !isSaddled()
                    && DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())) {
                if (!method_37908().field_9236 && pPlayer instanceof class_3222 serverPlayer
                        && DragonProfileServerService.synchronizeSaddleEquipment(serverPlayer, this, true)) {
                    // The saddle is taken from the stack only after the server accepts the
                    // equipment sync, so a failed sync costs no item.
                    stack.method_57008(1, pPlayer);
                    method_37908().method_43129(null, this, class_3417.field_14704, class_3419.field_15254, 1.0F,
                            0.82F);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            DragonBreedingRules.FeedOutcome feed = DragonBreedingRules.ownedFeed(DragonBreedingRules.Species.GRONCKLE,
                    method_6181(), method_6171(pPlayer),
                    DragonFoodRules.isOwnedFood(DragonBreedingRules.Species.GRONCKLE, stack),
                    DragonFoodRules.isBreedingFood(DragonBreedingRules.Species.GRONCKLE, stack),
                    DragonLifeStageRules.canBreed(getDragonLifeStage()), method_6482(),
                    DragonConfigValues.enableDragonBreeding());
            if (feed.accepted()) {
                if (!method_37908().field_9236) {
                    // The eaten item is recorded from a one-item copy before the stack shrinks, so
                    // the shown item survives even when the last one is used.
                    field_6011.method_12778(EATING_ITEM, stack.method_46651(1));
                    stack.method_57008(feed.itemsConsumed(), pPlayer);
                    method_6025(8.0F);
                    setAction(Action.EAT);
                    if (feed.entersLove()) {
                        method_6480(pPlayer);
                    }
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            if (DragonMountInteraction.canMount(pPlayer, pHand) && canOwnerRide(pPlayer)) {
                if (!method_37908().field_9236 && pPlayer.method_5804(this)) {
                    prepareForOwnerMount();
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
        }
        // A non-owner offering owned-only food is refused outright, before the wild taming paths
        // below.
        if (DragonBreedingRules.shouldRejectUnownedFeed(method_6181(), method_6171(pPlayer),
                DragonFoodRules.isOwnedFood(DragonBreedingRules.Species.GRONCKLE, stack))) {
            return class_1269.field_5814;
        }
        if (pHand == class_1268.field_5808 && canInviteTamingContact(pPlayer)) {
            if (!method_37908().field_9236) {
                setTamingInvitation(pPlayer, true);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        // Only main-hand, non-creative, non-spectator players on an untamed dragon get the
        // feedback messages. Any other case falls through to the superclass.
        if (!method_6181()
                && pHand == class_1268.field_5808
                && !pPlayer.method_7337()
                && !pPlayer.method_7325()) {
            if (!method_37908().field_9236) {
                // With an empty hand, another player's running session takes priority. After that
                // comes bondable state, then waiting. With a full hand, only a wild gronckle
                // offering counts as food; anything else counts as wrong food.
                String feedback = stack.method_7960()
                        ? currentTamer != null && !currentTamer.equals(pPlayer.method_5667())
                                ? "other_player"
                                : isBondable() ? "come_to_head" : "wait_calmly"
                        : DragonFoodRules.isWildGronckleOffering(stack)
                                ? "offer_food" : "wrong_food";
                if (feedback.equals("wrong_food")) {
                    // Wrong food starts a 40-tick refusal and switches the presentation to WARY.
                    naturalRefusalTicks = 40;
                    setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.WARY);
                }
                naturalTamingFeedback.send(pPlayer, feedback);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        return super.method_5992(pPlayer, pHand);
    }

    public boolean tameWithStaff(class_3222 pPlayer) {
        // A dragon owned by someone else is never re-tamed. Its own owner gets true at once, with
        // no side effects.
        if (!method_5805() || (method_6139() != null && !method_6139().equals(pPlayer.method_5667()))) {
            return false;
        }
        if (method_6181() && pPlayer.method_5667().equals(method_6139())) {
            return true;
        }
        completeSuccessfulTame(pPlayer);
        // The target, anger, awareness and autonomous navigation are cleared after taming, so no
        // pursuit from the wild state carries over.
        method_6015(null);
        method_35055();
        awareness.clear();
        autonomousNavigation.clear();
        return true;
    }

    private void finishTamingInteraction() {
        // A meal spot is kept only after the dragon has eaten at least once. If the walk-up is
        // abandoned before any offering was eaten, the spot and its player are forgotten.
        if (getOfferingPhase() == GronckleRules.OfferingPhase.APPROACH && !pendingFeedConsumed
                && naturalTaming.acceptedOfferings() == 0) {
            mealInteractionPosition = null;
            mealInteractionPlayer = null;
        }
        retireNaturalTamingInteractionPresentation();
        method_5942().method_6340();
        // Must run before the pending fields are cleared below, because it reads
        // pendingFeedOffering and pendingFeedPlayer to record which item to ignore.
        if (getOfferingPhase() == GronckleRules.OfferingPhase.APPROACH && pendingFeedOffering != null) {
            sendTamingFeedback(method_37908().method_18470(pendingFeedPlayer), "canceled");
            ignoredCanceledFeedOffering = pendingFeedOffering;
            canceledOfferingRetryTicks = 40;
            // The stack size at cancel time is the baseline. The same item entity is offered again
            // only if its count later grows past this number.
            canceledOfferingItemCount = method_37908()
                    instanceof class_3218 serverLevel
                    && serverLevel.method_14190(pendingFeedOffering)
                            instanceof class_1542 item
                    ? item.method_6983().method_7947()
                    : 0;
        }
        // Also has to run while pendingFeedOffering is still set. It looks the item up by that
        // UUID.
        releaseClaimedStoneOffering();
        pendingFeedPlayer = null;
        pendingFeedOffering = null;
        pendingFeedConsumed = false;
        pendingFeedOrigin = null;
        setOfferingPhase(GronckleRules.OfferingPhase.NONE);
        feedApproachTicks = 0;
        feedApproachBudgetTicks = 200;
        pendingBondPlayer = null;
        clearTamingInvitation();
        actionTicks = 0;
        setAction(Action.NONE);
        // The guard only touches restTicks when it is positive; zero and negative values stay as
        // they are.
        if (restTicks > 0) {
            restTicks = 0;
        }
        field_6011.method_12778(REST, (byte) 0);
        restoreDefaultMovement();
    }

    private void clearTamingInvitation() {
        pendingInvitationPlayer = null;
        tamingInvitation.clear();
        invitationContactAdmission.reset();
        invitationApproachTicks = 0;
        invitationPlayerOrigin = class_243.field_1353;
    }

    private void retireNaturalTamingInteractionPresentation() {
        NaturalDragonTamingHost.Phase phase = getNaturalTamingPhase();
        if (phase == NaturalDragonTamingHost.Phase.CONTACT
                || phase == NaturalDragonTamingHost.Phase.INVITING
                || phase == NaturalDragonTamingHost.Phase.OFFERING
                || phase == NaturalDragonTamingHost.Phase.INSPECTING
                || phase == NaturalDragonTamingHost.Phase.EATING) {
            setNaturalTamingPresentation(null, NaturalDragonTamingHost.Phase.NONE);
        }
    }

    private void sendTamingFeedback(@Nullable class_1657 pPlayer, String pState) {
        naturalTamingFeedback.send(pPlayer, pState);
    }

    private void releaseClaimedStoneOffering() {
        if (pendingFeedOffering == null || !(method_37908() instanceof class_3218 serverLevel)) {
            return;
        }
        if (serverLevel.method_14190(pendingFeedOffering)
                instanceof class_1542 item && item.method_5805()) {
            item.method_6975();
        }
    }

    private void clearStaleIgnoredCanceledFeedOffering() {
        if (ignoredCanceledFeedOffering == null || !(method_37908() instanceof class_3218 serverLevel)) {
            return;
        }
        class_1297 ignored = serverLevel.method_14190(ignoredCanceledFeedOffering);
        // The ignore mark is dropped once the canceled stack is gone, no longer a valid offering,
        // past its 40-tick retry window, or larger than when it was canceled. That last case lets
        // a player top up the same dropped stack and have it count as a new offering.
        if (!(ignored instanceof class_1542 item)
                || !item.method_5805()
                || !DragonFoodRules.isWildGronckleOffering(item.method_6983())
                || canceledOfferingRetryTicks <= 0
                || item.method_6983().method_7947() > canceledOfferingItemCount) {
            ignoredCanceledFeedOffering = null;
        }
    }

    private void tickTamingDiagnostics() {
        // Diagnostics run every 10 ticks, so at most two packets per second go to a player.
        if (field_6012 % 10 != 0) {
            return;
        }
        // The recipient is chosen in priority order: the pending feeder, then the pending bonder,
        // then the session tamer. With none of these, the nearest survival player is used, and
        // only if the dragon can see them.
        UUID recipientId = pendingFeedPlayer != null
                ? pendingFeedPlayer
                : pendingBondPlayer != null ? pendingBondPlayer : currentTamer;
        class_1657 player = recipientId == null
                ? selectNearestSurvivalPlayer()
                : method_37908().method_18470(recipientId);
        if (recipientId == null && player != null && method_5985().method_6369(player)) {
            recipientId = player.method_5667();
        }
        if (method_6181() || !(player instanceof class_3222 serverPlayer)
                || !player.method_5805() || player.method_7337()
                || player.method_7325() || recipientId == null
                || !method_5985().method_6369(player)) {
            clearTamingDiagnostics();
            return;
        }
        // Switching recipients sends a clear to the old player first, so a stale panel does not
        // stay on their screen.
        if (diagnosticsRecipient != null && !diagnosticsRecipient.equals(recipientId)) {
            clearTamingDiagnostics();
        }
        diagnosticsRecipient = recipientId;
        double distance = method_5739(player);
        boolean activeFeed = pendingFeedPlayer != null && pendingFeedPlayer.equals(player.method_5667());
        boolean moving = hasDeliberateOfferingMovement(player);
        boolean hasOffering = activeFeed || hasOwnedStoneOffering(player);
        TamingDiagnosticsPayload.FeedGates feedGates = new TamingDiagnosticsPayload.FeedGates(
                hasOffering,
                activeFeed || GronckleRules.isWithinOfferingRange(
                        distance,
                        naturalTaming.interested() && player.method_5667().equals(currentTamer)),
                !player.method_5624() && hasTamingGroundSupport(),
                !moving,
                !hasVisibleWeapon(player),
                getSuspicion() < 55.0F,
                feedCooldownTicks == 0);
        boolean ownedSession = currentTamer != null && currentTamer.equals(player.method_5667());
        TamingDiagnosticsPayload.BondGates bondGates = new TamingDiagnosticsPayload.BondGates(
                getTrust() >= 70.0F,
                getSuspicion() <= 39.0F,
                player.method_6047().method_7960(),
                ownedSession && tamingSessionTicks > 0);
        BDANetwork.sendPacketToPlayer(serverPlayer, new TamingDiagnosticsPayload(
                true,
                method_5667(),
                method_5628(),
                "Gronckle",
                method_5477().getString(),
                getTamingPhaseName(),
                getSuspicion(),
                getTrust(),
                (float) distance,
                true,
                feedCooldownTicks,
                ownedSession ? tamingSessionTicks : -1,
                pendingBondPlayer != null ? actionTicks : isBondable() ? tamingSessionTicks : -1,
                feedGates,
                bondGates));
    }

    private static double acceptedPlayerMovementSquared(class_1657 pPlayer) {
        return pPlayer instanceof class_3222 serverPlayer
                ? serverPlayer.method_60478().method_37268() : 0.0D;
    }

    private boolean hasDeliberateOfferingMovement(class_1657 pPlayer) {
        return pPlayer instanceof class_3222 serverPlayer
                && GronckleRules.hasDeliberateOfferingMovement(
                        acceptedPlayerMovementSquared(serverPlayer),
                        serverPlayer.method_5624());
    }

    private boolean hasOwnedStoneOffering(class_1657 pPlayer) {
        return !method_37908().method_8390(
                class_1542.class,
                method_5829().method_1014(21.0D),
                item -> isUsableStoneOffering(item, pPlayer)).isEmpty();
    }

    private boolean isUsableStoneOffering(class_1542 pItem, class_1657 pPlayer) {
        return pItem.method_5805()
                && DragonFoodRules.isWildGronckleOffering(pItem.method_6983())
                && pItem.method_24921() == pPlayer
                && pItem.method_5858(pPlayer) <= 25.0D
                && (!pItem.method_5667().equals(ignoredCanceledFeedOffering)
                        || canceledOfferingRetryTicks <= 0
                        || pItem.method_6983().method_7947() > canceledOfferingItemCount);
    }

    private void clearTamingDiagnostics() {
        if (diagnosticsRecipient == null) {
            return;
        }
        class_1657 previous = method_37908().method_18470(diagnosticsRecipient);
        if (previous instanceof class_3222 serverPlayer) {
            BDANetwork.sendPacketToPlayer(serverPlayer,
                    TamingDiagnosticsPayload.clear(method_5667(), method_5628()));
        }
        diagnosticsRecipient = null;
    }

    private void resetTamingSession() {
        naturalTaming.clear();
        // The diagnostics clear must run before finishTamingInteraction and before the tamer is
        // forgotten. It sends the clear to the player who is still recorded.
        clearTamingDiagnostics();
        finishTamingInteraction();
        currentTamer = null;
        mealInteractionPosition = null;
        mealInteractionPlayer = null;
        wildEncounterPlayer = null;
        tamingSessionTicks = 0;
        setTrust(0.0F);
        setSuspicion(0.0F);
        // NaN marks that no distance has been sampled yet for the next player.
        lastPlayerDistance = Double.NaN;
        lastDistancePlayer = null;
    }

    private void holdTamingPose(boolean pSitting) {
        if (!autonomousNavigation.holdPosition(
                DragonNavigationSnapshot.Owner.TAMING,
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.IDLE)) {
            return;
        }
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        // Taming holds stay grounded: a spare flight flag would let the hold lift the body off the
        // ground while it is supposed to stand still.
        method_5875(false);
        // Upward velocity is dropped and downward velocity kept, so a held dragon can settle onto
        // the ground but never rise.
        double verticalVelocity = Math.min(0.0D, method_18798().field_1351);
        if (pendingBondPlayer != null || pendingFeedPlayer != null || pendingInvitationPlayer != null) {
            // While a feed, bond or invitation is pending, a small downward push of at least -0.01
            // is forced even at rest, so the body keeps pressing on its support.
            verticalVelocity = Math.min(verticalVelocity, -0.01D);
        }
        method_18800(0.0D, verticalVelocity, 0.0D);
        if (pSitting) {
            field_6011.method_12778(REST, (byte) 1);
        }
    }

    private boolean hasTamingGroundSupport() {
        return (method_24828() || field_36331)
                && NaturalTamingTerrain.supportedAndClear(this, method_19538());
    }

    private void holdWildEncounterPose(class_1657 pPlayer) {
        if (!hasTamingGroundSupport()) {
            return;
        }
        if (!autonomousNavigation.holdPosition(
                DragonNavigationSnapshot.Owner.TAMING,
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.IDLE)) {
            return;
        }
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_6125(0.0F);
        method_5938(0.0F);
        method_5976(0.0F);
        method_5930(0.0F);
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        field_6011.method_12778(AI_FLYING, false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        method_5875(false);
        field_6017 = 0.0F;
        method_18800(0.0D, Math.min(0.0D, method_18798().field_1351), 0.0D);
        // The meal heading is kept only while the same player stands beside the recorded meal
        // spot. 0.5625 is 0.75 squared, so drifting more than 0.75 blocks, a visible weapon or
        // suspicion of 50 or more turns the dragon back to facing the player.
        if (mealInteractionPosition == null
                || !pPlayer.method_5667().equals(mealInteractionPlayer)
                || method_19538().method_1025(mealInteractionPosition) >= 0.5625D
                || hasVisibleWeapon(pPlayer)
                || getSuspicion() >= 50.0F) {
            faceThreatAttention(pPlayer.method_33571());
            return;
        }
        holdMealHeading();
    }

    private @Nullable class_1657 getWildEncounterPlayer() {
        if (method_6181() || pendingFeedPlayer != null
                || pendingBondPlayer != null || pendingInvitationPlayer != null
                || getSuspicion() >= 100.0F
                || method_5968() != null) {
            // Every pending interaction, full suspicion or an active target blocks the
            // wild-encounter lock, and so does being tamed.
            return null;
        }
        class_1657 player = wildEncounterPlayer == null
                ? null : method_37908().method_18470(wildEncounterPlayer);
        if (player == null) {
            return null;
        }
        return GronckleRules.canLockWildEncounter(
                false, player.method_5805(), player.method_7325(),
                player.method_7337(), method_5985().method_6369(player),
                method_5739(player)) ? player : null;
    }

    private boolean hasWildEncounterLock() {
        return getWildEncounterPlayer() != null;
    }

    private void beginOfferingGroundMovement() {
        method_5942().method_6340();
        // The ground navigation and move control are built once and then reused. Switching again
        // only swaps the fields, so repeated offerings do not rebuild pathfinders.
        if (!usingOfferingGroundMovement) {
            if (cachedGroundNavigation == null) {
                cachedGroundNavigation = new DragonGroundNavigation(this, method_37908());
                cachedGroundNavigation.method_6354(true);
                cachedGroundNavigation.method_35139(true);
            }
            if (cachedGroundMoveControl == null) {
                cachedGroundMoveControl = new DragonGroundMoveControl(this);
            }
            field_6189 = cachedGroundNavigation;
            field_6207 = cachedGroundMoveControl;
            usingOfferingGroundMovement = true;
            method_6100(false);
            class_243 motion = method_18798();
            // Only upward motion is cancelled, so a dragon switching in mid-climb does not keep
            // rising on ground controls.
            if (motion.field_1351 > 0.0D) {
                method_18800(motion.field_1352, 0.0D, motion.field_1350);
            }
        }
        // The ground state is forced on every call, even when the controllers are already swapped,
        // because flight logic may have changed it in between.
        forceOfferingGroundState();
    }

    private void forceOfferingGroundState() {
        restTicks = 0;
        field_6011.method_12778(REST, (byte) 0);
        field_6011.method_12778(AI_FLYING, false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        method_5875(false);
        field_6017 = 0.0F;
    }

    private boolean isOfferingGroundRouteActive() {
        return usingOfferingGroundMovement
                && !(Boolean) field_6011.method_12789(AI_FLYING)
                && getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED;
    }

    private void restoreDefaultMovement() {
        // Nothing changes while the autonomous navigation does not own movement, or while the
        // default controllers are already in use.
        if (!ownsAutonomousMovement()) {
            return;
        }
        if (!usingOfferingGroundMovement) {
            return;
        }
        method_5942().method_6340();
        if (cachedFlyingNavigation == null) {
            class_1408 createNavigation = method_5965(method_37908());
            // The flying controllers are restored lazily, and only the default flying navigation
            // type is accepted. Any other type stops the swap with an exception rather than
            // leaving a ground navigator on a flier.
            if (!(createNavigation instanceof class_1407 navigation)) {
                throw new IllegalStateException(
                        "Gronckle default navigation must support flight");
            }
            cachedFlyingNavigation = navigation;
        }
        if (cachedFlyingMoveControl == null) {
            cachedFlyingMoveControl = new GronckleFlightMoveControl();
        }
        field_6189 = cachedFlyingNavigation;
        field_6207 = cachedFlyingMoveControl;
        usingOfferingGroundMovement = false;
    }
}
