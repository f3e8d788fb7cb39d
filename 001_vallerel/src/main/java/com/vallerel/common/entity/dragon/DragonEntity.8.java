package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import java.util.OptionalDouble;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1542;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
   private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
   private final DragonAwareness awareness = new DragonAwareness();
   private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
   private final NaturalTamingFeedback naturalTamingFeedback = new NaturalTamingFeedback();
   private final NaturalTamingInvitation tamingInvitation = new NaturalTamingInvitation();
   @Nullable
   private UUID pendingInvitationPlayer;
   private class_243 invitationPlayerOrigin = class_243.field_1353;
   private int invitationApproachTicks;
   @Nullable
   private UUID refusedInvitationPlayer;
   @Nullable
   private NaturalTamingApproach.Destination invitationDestination;
   private final NaturalTamingTerrain.RouteSelection invitationRoutes = new NaturalTamingTerrain.RouteSelection();
   private class_243 invitationDestinationPalm = class_243.field_1353;
   private class_243 invitationDestinationOutward = class_243.field_1353;
   private final NaturalTamingContactAdmission invitationContactAdmission = new NaturalTamingContactAdmission();
   private boolean invitationContactAnnounced;
   @Nullable
   private class_243 mealInteractionPosition;
   @Nullable
   private UUID mealInteractionPlayer;
   private class_243 mealInteractionPlayerOrigin = class_243.field_1353;
   private int naturalRefusalTicks;
   private int actionTicks;
   private int feedCooldownTicks;
   private final DragonNavigationProgress feedReturnProgress = new DragonNavigationProgress(80, 400);
   private boolean feedReturnRecoveryAttempted;
   private int rejectedFeedCooldownTicks;
   private int ignoredCanceledFeedTicks;
   private int ignoredCanceledFeedCount;
   private int tamingTicks;
   private boolean threatWarningActive;
   private int wildGroundActivityTicks;
   private int wildGroundHuntLockTicks;
   private int wildSitTicks;
   private boolean suspicionFloorActive;
   @Nullable
   private UUID currentTamer;
   @Nullable
   private UUID wildAggroPlayer;
   private class_1352 autonomousAerialCombatGoal;
   private final DragonOwnershipCombatHandoff ownershipCombatHandoff = new DragonOwnershipCombatHandoff();
   @Nullable
   private UUID pendingFeedPlayer;
   @Nullable
   private UUID pendingFeedOffering;
   @Nullable
   private UUID ignoredCanceledFeedOffering;
   @Nullable
   private UUID pendingBondPlayer;
   private int feedApproachTicks;
   private boolean pendingFeedConsumed;
   private NightFuryTamingRules.OfferingPhase feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
   private class_243 pendingFeedOrigin = class_243.field_1353;

   @Override
   public boolean canInviteTamingContact(class_1657 pPlayer) {
      NaturalDragonTamingHost.Phase phase = this.getNaturalTamingPhase();
      // On the client, a grounded dragon in an invitation phase counts as supported.
      boolean clientGroundInvitation = this.method_37908().field_9236 && !this.isFlightPresentationActive() && !this.method_5740()
         && (phase == NaturalDragonTamingHost.Phase.READY || phase == NaturalDragonTamingHost.Phase.INVITING
            || phase == NaturalDragonTamingHost.Phase.CONTACT);
      // A player refused for an unreachable hand stays refused until they release the invitation;
      // see setTamingInvitation.
      if (pPlayer != null && pPlayer.method_5667().equals(this.refusedInvitationPlayer)) {
         return false;
      }
      if (!this.method_6181() && this.method_5805() && !this.isBolaRestrained() && !this.method_5782() && !this.method_5816() && !this.method_5771()
         && this.method_5968() == null && this.pendingFeedPlayer == null && !this.isEatingPresentationActive()
         && this.getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.FRIENDLY
         && canInfluenceWildNightFury(pPlayer) && !pPlayer.method_5765() && !pPlayer.method_5624()
         && !pPlayer.method_5715() && pPlayer.method_6047().method_7960() && !hasVisibleWeapon(pPlayer)
         && this.method_6057(pPlayer) && (clientGroundInvitation || this.hasSubstantialGroundSupport()
            || NaturalTamingTerrain.supportedAndClear(this, this.method_19538())
            || this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING && NaturalTamingTerrain.continuingGroundStep(this))) {
         // On the client the encounter is matched by synced entity id, on the server by the tamer
         // UUID, since the client does not hold currentTamer.
         boolean participant = this.isBondable() && (this.method_37908().field_9236
            ? this.getTamingEncounterPlayerId() == pPlayer.method_5628() : pPlayer.method_5667().equals(this.currentTamer));
         // Range is measured from whichever is closer to the player: the dragon's position or its
         // snout's neutral position relative to the palm.
         return participant && NaturalTamingInvitation.withinRange(Math.min(this.method_5858(pPlayer),
            DragonSnoutLocator.neutralPosition(this).method_1025(NaturalTamingContact.handAnchor(pPlayer, 1.0F))));
      }
      return false;
   }

   @Override
   public void setTamingInvitation(class_1657 pPlayer, boolean pHeld) {
      if (!this.method_37908().field_9236) {
         // Releasing the hold clears any refusal for that player, so holding again starts a fresh
         // attempt.
         if (!pHeld) {
            if (pPlayer.method_5667().equals(this.refusedInvitationPlayer)) {
               this.refusedInvitationPlayer = null;
            }

            this.tamingInvitation.release(pPlayer.method_5667());
            if (pPlayer.method_5667().equals(this.pendingInvitationPlayer)) {
               this.finishPendingInteraction();
            }

         } else if (this.canInviteTamingContact(pPlayer) && this.tamingInvitation.renew(pPlayer.method_5667(), this.method_37908().method_8510())) {
            if (this.pendingInvitationPlayer == null) {
               this.pendingInvitationPlayer = pPlayer.method_5667();
               this.invitationPlayerOrigin = pPlayer.method_19538();
               this.invitationApproachTicks = 0;
               this.invitationDestination = null;
               this.invitationRoutes.reset();
               this.invitationContactAdmission.reset();
               this.invitationContactAnnounced = false;
               // Setup order matters: hunting and ground presentation end before ground navigation
               // and the INVITING presentation take over.
               this.cancelWildHunt();
               this.endGroundEncounterPresentation();
               this.useGroundFeedingNavigation();
               this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.INVITING);
            }
         }
      }
   }

   private void tickTamingInvitation() {
      class_1657 player = this.method_37908().method_18470(this.pendingInvitationPlayer);
      if (player != null
         && this.tamingInvitation.heldBy(player.method_5667(), this.method_37908().method_8510())
         && this.canInviteTamingContact(player)
         && !(player.method_19538().method_1025(this.invitationPlayerOrigin) > 1.0)) {
         // After 240 approach ticks without bonding, the hand is treated as unreachable and the
         // player is refused.
         if (++this.invitationApproachTicks > 240) {
            this.refuseUnreachableInvitation(player);
         } else {
            this.useGroundFeedingNavigation();
            this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
            class_243 palm = NaturalTamingContact.handAnchor(player, 1.0F);
            class_243 outward = NaturalTamingContact.outwardTowardPlayer(player, 1.0F);
            // 0.0025 is a squared distance, so the hand frame counts as stable while palm and
            // outward vectors each move less than 0.05.
            boolean stableHandFrame = this.invitationDestination != null
               && palm.method_1025(this.invitationDestinationPalm) <= 0.0025
               && outward.method_1025(this.invitationDestinationOutward) <= 0.0025;
            boolean physicallyReachable = NaturalTamingContact.canBeginContact(this, player);
            boolean settledContact = this.invitationContactAdmission.tick(physicallyReachable);
            if (physicallyReachable) {
               this.holdStationaryPose();
               // Bonding also needs at least 8 approach ticks and a settled contact admission, so
               // one reachable tick cannot start it.
               if (settledContact && this.invitationApproachTicks >= 8) {
                  this.beginBonding(player);
               }

            } else {
               // The previous yaw is kept only if the hand is still and the dragon already stands
               // on its stored destination; otherwise NaN lets plantedHeading choose a new one.
               float retainedHeading = stableHandFrame
                     && this.invitationDestination.position().method_1025(this.method_19538()) < 0.0025
                  ? this.invitationDestination.yaw()
                  : Float.NaN;
               OptionalDouble plantedHeading = NaturalTamingContact.plantedHeading(this, player, retainedHeading);
               if (plantedHeading.isPresent()) {
                  float desiredContactYaw = (float)plantedHeading.getAsDouble();
                  this.invitationDestination = new NaturalTamingApproach.Destination(this.method_19538(), desiredContactYaw);
                  this.invitationDestinationPalm = palm;
                  this.invitationDestinationOutward = outward;
                  this.holdStationaryPose();
                  // Facing a point 4 blocks ahead along the yaw turns the dragon in place without
                  // moving it.
                  this.faceStationaryContact(this.method_19538().method_1019(class_243.method_1030(0.0F, desiredContactYaw).method_1021(4.0)));
               } else {
                  boolean handChanged = palm.method_1025(this.invitationDestinationPalm) > 0.0025
                     || outward.method_1025(this.invitationDestinationOutward) > 0.0025;
                  // A moved hand makes earlier route rejections stale, so the route selection
                  // starts over.
                  if (handChanged) {
                     this.invitationRoutes.reset();
                  }

                  // Every tenth tick (1, 11, 21, ...) the current destination is checked again and
                  // dropped if its route has failed.
                  if (this.invitationDestination != null
                     && this.invitationApproachTicks % 10 == 1
                     && this.invitationRoutes.invalidate(this, this.invitationDestination.position())) {
                     this.invitationDestination = null;
                  }

                  // A destination is chosen again whenever none exists or the hand moved; finding
                  // none refuses the invitation instead of wandering.
                  if (this.invitationDestination == null || handChanged) {
                     this.invitationDestination = NaturalTamingApproach.reachableTerrainDestination(
                           DragonSnoutLocator.profile(this),
                           this.getDragonLifeStage(),
                           this.method_55693(),
                           this.method_23318(),
                           palm,
                           outward,
                           candidate -> NaturalTamingTerrain.supportingPositions(this, candidate, player.method_23318()),
                           candidate -> this.invitationRoutes.permits(candidate) && this.safeInvitationDestination(candidate)
                        )
                        .orElse(null);
                     this.invitationRoutes.selected();
                     this.invitationDestinationPalm = palm;
                     this.invitationDestinationOutward = outward;
                     if (this.invitationDestination == null) {
                        this.refuseUnreachableInvitation(player);
                        return;
                     }
                  }

                  NaturalTamingApproach.Destination rendezvous = this.invitationDestination;
                  float contactYaw = rendezvous.yaw();
                  class_243 destinationPosition = rendezvous.position();
                  class_243 delta = destinationPosition.method_1020(this.method_19538());
                  boolean arrived = NaturalTamingApproach.atRendezvous(delta, contactYaw);
                  boolean direct = NaturalTamingTerrain.directApproach(this, destinationPosition);
                  // A short reachable step is walked straight with the move control, with path
                  // navigation stopped so the two don't fight.
                  if (!arrived && !direct && this.canWalkPreciseGroundApproach(destinationPosition)) {
                     this.method_5942().method_6340();
                     this.method_5988().method_6230(palm.field_1352, palm.field_1351, palm.field_1350, 8.0F, 8.0F);
                     this.method_5962()
                        .method_6239(
                           destinationPosition.field_1352, destinationPosition.field_1351, destinationPosition.field_1350, this.offeringGroundMovementSpeed()
                        );
                  } else {
                     if (!arrived && !direct) {
                        // Path requests are throttled to every tenth tick unless the current path
                        // has finished.
                        if (this.invitationApproachTicks % 10 == 1 || this.method_5942().method_6357()) {
                           this.method_5942()
                              .method_6334(
                                 this.method_5942().method_6348(class_2338.method_49638(destinationPosition), 0), this.offeringGroundMovementSpeed()
                              );
                           this.invitationRoutes.requested();
                        }

                        // While on a path, heading alignment and stepping are skipped for this
                        // tick.
                        return;
                     }

                     // Yaw for a delta: atan2(-dx, dz) in degrees, so a target due +Z gives 0 and
                     // due -X gives 90.
                     float routeYaw = arrived ? contactYaw : (float)Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350));
                     // The dragon turns in place until aligned with the travel heading, so it
                     // never side-steps toward the hand.
                     if (!NaturalTamingApproach.alignedForTravel(this.field_6283, routeYaw)) {
                        this.holdStationaryPose();
                        this.faceStationaryContact(this.method_19538().method_1019(class_243.method_1030(0.0F, routeYaw).method_1021(4.0)));
                        return;
                     }

                     this.method_5988().method_6230(palm.field_1352, palm.field_1351, palm.field_1350, 8.0F, 8.0F);
                     if (!arrived) {
                        // Each direct step is at most 0.2 blocks, or the remaining distance if
                        // that is shorter.
                        double stepLength = Math.min(0.2, delta.method_37267());
                        float heading = this.method_36454() * (float) (Math.PI / 180.0);
                        class_243 step = new class_243(
                           -class_3532.method_15374(heading) * stepLength, 0.0, class_3532.method_15362(heading) * stepLength
                        );
                        boolean clear = this.method_37908().method_8587(this, this.method_5829().method_18804(step));
                        // The box is shifted down 0.15 to check that there is ground under the
                        // step.
                        boolean supported = !this.method_37908().method_52569(this, this.method_5829().method_997(step).method_989(0.0, -0.15, 0.0));
                        if (clear && supported) {
                           this.method_5942().method_6340();
                           this.method_5962()
                              .method_6239(
                                 destinationPosition.field_1352,
                                 destinationPosition.field_1351,
                                 destinationPosition.field_1350,
                                 this.offeringGroundMovementSpeed()
                              );
                        } else if (this.invitationApproachTicks % 10 == 1) {
                           this.method_5942()
                              .method_6334(
                                 this.method_5942().method_6348(class_2338.method_49638(destinationPosition), 0), this.offeringGroundMovementSpeed()
                              );
                           this.invitationRoutes.requested();
                        }
                     } else {
                        this.holdStationaryPose();
                        this.faceStationaryContact(this.method_19538().method_1019(class_243.method_1030(0.0F, contactYaw).method_1021(4.0)));
                     }
                  }
               }
            }
         }
      } else {
         // A missing player, a released hold, lost eligibility or a moved player all end the whole
         // interaction.
         this.finishPendingInteraction();
      }
   }

   private boolean safeInvitationDestination(class_243 pPosition) {
      return NaturalTamingTerrain.supportedAndClear(this, pPosition);
   }

   private void refuseUnreachableInvitation(class_1657 pPlayer) {
      // Finishing first clears the invitation state; setting the refusal afterwards keeps it from
      // being wiped.
      this.finishPendingInteraction();
      this.refusedInvitationPlayer = pPlayer.method_5667();
      this.useGroundFeedingNavigation();
      this.holdStationaryPose();
      this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
      this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.READY);
      this.naturalTamingFeedback.send(pPlayer, "unreachable_hand");
   }

   private void beginBonding(class_1657 pPlayer) {
      this.naturalRefusalTicks = 0;
      this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.CONTACT);
      this.cancelWildHunt();
      this.pendingBondPlayer = pPlayer.method_5667();
      // The "bonding" message is sent once per invitation, even if contact drops back to INVITING
      // and resumes.
      if (!this.invitationContactAnnounced) {
         this.sendTamingProgress("bonding");
      }

      this.invitationContactAnnounced = true;
      this.setBehavior(DragonEntity.BehaviorState.BONDING);
      this.setAction(DragonEntity.ActionState.BONDING, this.bondingActionDurationTicks());
      this.useGroundFeedingNavigation();
      this.beginGroundEncounterPresentation(this.field_6283);
      this.holdStationaryPose();
   }

   protected int bondingActionDurationTicks() {
      return NaturalTamingInvitation.bondingDurationTicks(60);
   }

   private void tickBondingInteraction() {
      this.useGroundFeedingNavigation();
      this.holdStationaryPose();
      class_1657 player = this.method_37908().method_18470(this.pendingBondPlayer);
      if (!(player instanceof class_3222 serverPlayer)) {
         this.finishPendingInteraction();
      } else {
         // Only the wild dragon's current taming-session player can go on bonding.
         boolean sameSessionPlayer = !this.method_6181() && this.currentTamer != null && this.currentTamer.equals(player.method_5667());
         boolean valid = NightFuryTamingRules.canContinueBonding(
               player.method_5805(), player.method_7325(), player.method_7337(), sameSessionPlayer
            )
            && !hasVisibleWeapon(player)
            && NaturalTamingContact.canContact(this, player);
         if (valid && this.tamingInvitation.heldBy(player.method_5667(), this.method_37908().method_8510())) {
            // The tame completes only after the bonding action timer runs out, while the hold is
            // still valid.
            if (this.actionTicks > 0) {
               return;
            }

            this.completeSuccessfulTame(serverPlayer);
            BDAAdvancements.dragonTamed(serverPlayer, this);
         } else if (this.tamingInvitation.heldBy(player.method_5667(), this.method_37908().method_8510())
            && this.canInviteTamingContact(player)
            && player.method_19538().method_1025(this.invitationPlayerOrigin) <= 1.0) {
            this.pendingBondPlayer = null;
            this.invitationContactAdmission.reset();
            this.setAction(DragonEntity.ActionState.NONE, 0);
            this.endGroundEncounterPresentation();
            this.setNaturalTamingPresentation(player, NaturalDragonTamingHost.Phase.INVITING);
            this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
         } else {
            this.finishPendingInteraction();
         }
      }
   }

   private void completeSuccessfulTame(class_3222 pPlayer) {
      this.clearTamingDiagnostics();
      class_1309 formerTarget = this.method_5968();
      // The former target and whether the dragon was airborne (not on solid ground, not in water)
      // go to the combat handoff before targets are cleared.
      this.ownershipCombatHandoff.begin(formerTarget == null ? null : formerTarget.method_5667(), !this.hasSubstantialGroundSupport() && !this.method_5816());
      // Running goals are collected into a list before stopping, so the goal set is not changed
      // while it is being streamed.
      this.field_6185.method_35115().stream().filter(goal -> goal.method_19056()).toList().forEach(goal -> goal.method_6270());
      // The target is cleared both before and after ownership changes, since stopping goals and
      // setting the owner come in between.
      this.method_5980(null);
      this.field_6201
         .method_35115()
         .stream()
         .filter(goal -> goal.method_19056() && goal.method_19058() == this.autonomousAerialCombatGoal)
         .toList()
         .forEach(goal -> goal.method_6270());
      if (this.hasAiFlightLease(DragonEntity.AiFlightLease.SPECIES_AERIAL_COMBAT)) {
         this.finishAutonomousAerialCombat(DragonEntity.AiFlightLease.SPECIES_AERIAL_COMBAT);
      }

      this.threatWarningActive = false;
      this.endRivalWarning();
      // Only attack actions are cancelled; an EAT or BONDING action is left for
      // finishPendingInteraction to reset.
      if (this.getAction() == DragonEntity.ActionState.BITE || this.getAction() == DragonEntity.ActionState.PLASMA) {
         this.setAction(DragonEntity.ActionState.NONE, 0);
      }

      this.method_6170(pPlayer);
      this.method_6015(null);
      this.awareness.clear();
      this.autonomousNavigation.clear();
      this.naturalTaming.clear();
      this.wildAggroPlayer = null;
      this.method_5971();
      this.method_35055();
      this.method_5980(null);
      this.setTrust(0.0F);
      this.setSuspicion(0.0F);
      this.currentTamer = null;
      this.tamingTicks = 0;
      this.feedCooldownTicks = 0;
      this.rejectedFeedCooldownTicks = 0;
      this.suspicionFloorActive = false;
      this.wildGroundActivityTicks = 0;
      this.wildGroundHuntLockTicks = 0;
      this.wildSitTicks = 0;
      // Wild-state counters and trust are zeroed before the profile is attached, so the tamed
      // dragon starts clean.
      this.setCommand(DragonCommand.FOLLOW);
      DragonProfileServerService.attachProfile(pPlayer, this);
      this.finishPendingInteraction();
      this.setBehavior(DragonEntity.BehaviorState.TAMED);
      this.announceSuccessfulTame(pPlayer);
      this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.FRIENDLY);
   }

   public boolean tameWithStaff(class_3222 pPlayer) {
      // Fails if the dragon is dead or owned by another player.
      if (!this.method_5805() || this.method_6139() != null && !this.method_6139().equals(pPlayer.method_5667())) {
         return false;
      } else if (this.method_6181() && pPlayer.method_5667().equals(this.method_6139())) {
         return true;
      } else {
         this.completeSuccessfulTame(pPlayer);
         this.method_6015(null);
         this.wildAggroPlayer = null;
         this.awareness.clear();
         this.autonomousNavigation.clear();
         return true;
      }
   }

   private void announceSuccessfulTame(class_3222 pPlayer) {
      class_3218 serverLevel = (class_3218)this.method_37908();
      serverLevel.method_14199(
         class_2398.field_11201,
         this.method_23317(),
         this.method_23318() + (double)this.method_17682() * 0.65,
         this.method_23321(),
         24,
         (double)this.method_17681() * 0.42,
         (double)this.method_17682() * 0.35,
         (double)this.method_17681() * 0.42,
         0.08
      );
      pPlayer.method_7353(class_2561.method_43469("message.bda.dragon_tamed", new Object[]{this.method_5476()}), false);
   }

   private void finishPendingInteraction() {
      this.tamingInvitation.clear();
      this.pendingInvitationPlayer = null;
      this.invitationDestination = null;
      this.retireNaturalTamingInteractionPresentation();
      this.method_5942().method_6340();
      this.endGroundEncounterPresentation();
      // An offering cancelled during the approach is ignored for 40 ticks, along with its stack
      // size, so the same drop is not taken up again at once.
      if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.APPROACH && this.pendingFeedOffering != null) {
         this.ignoredCanceledFeedOffering = this.pendingFeedOffering;
         this.ignoredCanceledFeedTicks = 40;
         if (this.method_37908() instanceof class_3218 serverLevel
            && serverLevel.method_14190(this.pendingFeedOffering) instanceof class_1542 offering) {
            this.ignoredCanceledFeedCount = offering.method_6983().method_7947();
         }

         this.sendTamingProgress("canceled");
      }

      // The meal position is kept once food has been eaten or accepted, so only an untouched
      // approach clears it.
      if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.APPROACH
         && !this.pendingFeedConsumed
         && this.naturalTaming.acceptedOfferings() == 0) {
         this.mealInteractionPosition = null;
         this.mealInteractionPlayer = null;
         this.mealInteractionPlayerOrigin = class_243.field_1353;
      }

      // This must run before pendingFeedOffering is cleared, because it looks the item up by that
      // UUID.
      this.releaseClaimedCodOffering();
      this.pendingFeedPlayer = null;
      this.pendingFeedOffering = null;
      this.pendingFeedConsumed = false;
      this.feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
      this.pendingFeedOrigin = class_243.field_1353;
      this.feedApproachTicks = 0;
      this.feedReturnProgress.reset();
      this.feedReturnRecoveryAttempted = false;
      this.pendingBondPlayer = null;
      this.setAction(DragonEntity.ActionState.NONE, 0);
      this.restoreFlightNavigation();
   }

   private void retireNaturalTamingInteractionPresentation() {
      NaturalDragonTamingHost.Phase phase = this.getNaturalTamingPhase();
      // Only interaction phases are reset; READY and FRIENDLY stay as they are.
      if (phase == NaturalDragonTamingHost.Phase.CONTACT
         || phase == NaturalDragonTamingHost.Phase.INVITING
         || phase == NaturalDragonTamingHost.Phase.OFFERING
         || phase == NaturalDragonTamingHost.Phase.INSPECTING
         || phase == NaturalDragonTamingHost.Phase.EATING) {
         this.setNaturalTamingPresentation(null, NaturalDragonTamingHost.Phase.NONE);
      }
   }

   private void releaseClaimedCodOffering() {
      if (this.pendingFeedOffering == null || !(this.method_37908() instanceof class_3218 serverLevel)) {
         return;
      }

      if (serverLevel.method_14190(this.pendingFeedOffering) instanceof class_1542 item && item.method_5805()) {
         item.method_6975();
      }
   }

   private void clearStaleIgnoredCanceledFeedOffering() {
      if (this.ignoredCanceledFeedOffering != null && this.method_37908() instanceof class_3218 serverLevel) {
         class_1297 ignored = serverLevel.method_14190(this.ignoredCanceledFeedOffering);
         // The ignore entry is dropped when its timer hits zero, or the item is gone, dead or no
         // longer an acceptable offering.
         if (this.ignoredCanceledFeedTicks == 0 || !(ignored instanceof class_1542 item) || !item.method_5805() || !this.acceptsWildOffering(item.method_6983())) {
            this.ignoredCanceledFeedOffering = null;
         }
      }
   }

   protected static enum AiFlightLease {
      SPECIES_AERIAL_COMBAT,
      MANAGED_LANDING,
      TERRITORIAL_RETREAT;
   }

   private static enum ActionState {
      NONE,
      EAT,
      BONDING,
      BITE,
      PLASMA;
   }

   public static enum BehaviorState {
      ROAMING,
      OBSERVE,
      WARNING,
      SEARCH,
      AGGRO,
      FEEDING,
      BONDABLE,
      BONDING,
      TAMED,
      SLEEPING,
      /**
       * Kept so that ordinal positions of later states do not shift.
       */
      RESERVED_LEGACY_DEFEAT,
      SITTING;
   }
}
