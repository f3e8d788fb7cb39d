package com.vallerel.common.entity.dragon;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321 implements BlueEntity, class_1432, class_1603,
        DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost
{
    private static final class_2940<class_2338> TAMING_FOOD_BLOCK =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13324);
    private static final class_2940<Float> TAMING_FOOD_X =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TAMING_FOOD_Y =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TAMING_FOOD_Z =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> TAMING_PLAYER =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TAMING_PHASE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Long> TAMING_PHASE_START =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_39965);

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private final NaturalTamingFeedback naturalTamingFeedback = new NaturalTamingFeedback();
    private int offeringInspectTicks;
    private int naturalRefusalTicks;

    private static final class_2940<Boolean> AI_FLYING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private int lastPhysicalTouchdownTick = Integer.MIN_VALUE;
    private int autonomousLandingGroundLockTicks;
    private int autonomousGroundDwellTicks;
    private int unsupportedAirTicks;
    private boolean recoveringPartialLandingContact;

    private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;

    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID wildEncounterPlayer;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    @Nullable
    private UUID pendingInvitationPlayer;

    private final DragonNavigationProgress autonomousFlightProgress = new DragonNavigationProgress(80, 1200);
    private class_243 autonomousProgressTarget = class_243.field_1353;
    private boolean emergencyWaterEscapeActive;
    private @Nullable class_243 controlledLandingHint;
    /* Tick of the last powered descent step taken well above its target,
     * or Integer.MIN_VALUE when the descent is not powered. */
    private int poweredDescentMotionTick = Integer.MIN_VALUE;

    private void tickControlledDescent(@Nullable class_243 landingTarget)
    {
        if(!ownsAutonomousMovement())
            return;
        if(!autonomousNavigation.claim(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT))
            return;
        if(landingTarget!=null)
            autonomousNavigation.selectLanding(landingTarget);
        autonomousNavigation.recordSteering(
                new DragonAutonomousNavigation.SteeringTarget(landingTarget==null
                        ? this.method_19538().method_1031(0.0,-1.0,0.0) : landingTarget,1.0,true,true),
                DragonExecutionTrace.Limits.UNAVAILABLE);
        // When managed landing is unavailable, the flight ends on the ground when dry support
        // exists, otherwise without recording a touchdown.
        if(!canUseManagedLanding())
        {
            if(hasAutonomousLandingSupport())
                releaseAutonomousFlightOnGround();
            else
                clearAutonomousFlightWithoutLanding();
            return;
        }
        if(hasAutonomousLandingSupport())
        {
            releaseAutonomousFlightOnGround();
            return;
        }
        /* Without a target, or once the target is ready for touchdown,
         * try to settle on nearby dry floor before powering the descent. */
        if((landingTarget==null || readyForControlledTouchdown(landingTarget,
                landingTarget.method_1031(0.0,6.0,0.0)))
                && settleOnNearbyGround())
        {
            return;
        }
        this.field_6011.method_12778(AI_FLYING,true);
        setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
        // The descent counts as powered only while more than 2 blocks above the target; this tick
        // is stored so gravity stays off just for that step.
        poweredDescentMotionTick = landingTarget!=null
                && this.method_23318()-landingTarget.field_1351>2.0
                ? this.field_6012 : Integer.MIN_VALUE;
        // True only when the descent was marked powered on this very tick.
        this.method_5875(poweredDescentMotionTick==this.field_6012);
        this.field_6017=0.0f;
        final class_243 currentVelocity=finiteMotion(autonomousNavigation.integrationVelocity());
        double vertical=landingTarget==null
                ? GronckleFlightRules.landingVerticalVelocity(currentVelocity.field_1351)
                : GronckleAutonomousFlightRules.landingVerticalVelocity(currentVelocity.field_1351,
                        this.method_23318()-landingTarget.field_1351);
        if(landingTarget!=null)
        {
            final class_243 horizontalError=landingTarget.method_1020(this.method_19538());
            // In SIT, the initial descent altitude is the height above the target; otherwise it is
            // NaN and unused.
            final double initialDescentAltitude=getCommand()==DragonCommand.SIT
                    ? -horizontalError.field_1351 : Double.NaN;
            // A sitting descent from more than 2 blocks up may move sideways at 0.38 per tick,
            // otherwise at 0.24.
            final double maximumHorizontalSpeed=getCommand()==DragonCommand.SIT
                    && initialDescentAltitude>2.0
                    ? 0.38
                    : 0.24;
            if(getCommand()==DragonCommand.SIT)
                vertical=DragonPoweredLanding.diagonalDescent(
                        vertical,initialDescentAltitude,horizontalError.method_37267(),
                        maximumHorizontalSpeed);
            final FlightVector steered=GronckleAutonomousFlightRules.steer(
                    new FlightVector(currentVelocity.field_1352,0.0,currentVelocity.field_1350),
                    new FlightVector(horizontalError.field_1352,0.0,horizontalError.field_1350),
                    this.method_36454(),
                    Math.min(maximumHorizontalSpeed,horizontalError.method_37267()*0.18),
                    GronckleFlightRules.FlightPhase.DESCEND,false);
            final class_243 horizontalVelocity=new class_243(steered.x(),0.0,steered.z());
            // Steering is used only when the box moved two steps ahead is free of collisions;
            // otherwise it falls through to the damped landing.
            if(this.method_37908().method_8587(this,
                    method_5829().method_18804(horizontalVelocity.method_1021(2.0))))
            {
                this.method_18799(autonomousNavigation.constrainVelocity(
                        new class_243(horizontalVelocity.field_1352,vertical,horizontalVelocity.field_1350),true));
                // The squared horizontal speed must exceed 0.0025 (0.05 per tick) before yaw
                // turns, so near-hover does not spin the body.
                if(horizontalVelocity.method_37268()>0.0025)
                {
                    // The heading converts radians to degrees and subtracts 90, and turns only 20
                    // percent of the way each tick.
                    final float targetYaw=(float) (class_3532.method_15349(horizontalVelocity.field_1350,
                            horizontalVelocity.field_1352)*57.2957763671875)-90.0f;
                    this.method_36456(class_3532.method_17821(0.2f,this.method_36454(),targetYaw));
                    this.field_6283=this.method_36454();
                }
                return;
            }
        }
        /* Damp the remaining horizontal motion and nudge it toward the
         * centre of the landing target. */
        final double finalHorizontalX=GronckleFlightRules.dampedLandingHorizontalComponent(currentVelocity.field_1352);
        final double finalHorizontalZ=GronckleFlightRules.dampedLandingHorizontalComponent(currentVelocity.field_1350);
        final double finalLandingCorrectionX;
        final double finalLandingCorrectionZ;
        if(landingTarget!=null)
        {
            final class_243 centeringError=landingTarget.method_1020(this.method_19538());
            final double horizontalLength=Math.sqrt(centeringError.field_1352*centeringError.field_1352
                    + centeringError.field_1350*centeringError.field_1350);
            // Below 1e-05 blocks the direction is undefined, so no centring is applied; otherwise
            // a fixed 0.08 per tick pull toward the target.
            if(horizontalLength>=1e-05)
            {
                finalLandingCorrectionX=centeringError.field_1352/horizontalLength*0.08;
                finalLandingCorrectionZ=centeringError.field_1350/horizontalLength*0.08;
            }
            else
            {
                finalLandingCorrectionX=0.0;
                finalLandingCorrectionZ=0.0;
            }
        }
        else
        {
            finalLandingCorrectionX=0.0;
            finalLandingCorrectionZ=0.0;
        }
        this.method_18799(autonomousNavigation.constrainVelocity(new class_243(
                finalHorizontalX+finalLandingCorrectionX,
                vertical,
                finalHorizontalZ+finalLandingCorrectionZ),true));
    }

    /** Drop onto nearby dry floor with gravity restored; returns false when
     *  no such floor is usable or the navigation claim fails. */
    private boolean settleOnNearbyGround()
    {
        // Settling is refused in water, when already supported, or when no dry floor is nearby.
        if(this.method_5816()||hasAutonomousLandingSupport()
                ||DragonLandingContact.nearbyDryFloor(this)==null)
            return false;
        if(!autonomousNavigation.claim(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT))
            return false;
        // Default movement and a stopped navigator with zero-speed movement target are restored
        // first so ground pathing does not fight the fall.
        restoreDefaultMovement();
        this.method_5942().method_6340();
        this.method_5962().method_6239(this.method_23317(),this.method_23318(),this.method_23321(),0.0);
        this.field_6011.method_12778(AI_FLYING,true);
        setFlightPhase(GronckleFlightRules.FlightPhase.DESCEND);
        poweredDescentMotionTick=Integer.MIN_VALUE;
        // Gravity is restored here so the drop onto the floor is real falling.
        this.method_5875(false);
        this.method_6100(false);
        this.field_6017=0.0f;
        final class_243 settling=finiteMotion(autonomousNavigation.integrationVelocity());
        this.method_18799(autonomousNavigation.constrainVelocity(new class_243(
                settling.field_1352*0.65,
                GronckleFlightRules.landingVerticalVelocity(settling.field_1351),
                settling.field_1350*0.65),true));
        return true;
    }

    private boolean hasAutonomousLandingSupport()
    {
        // Support needs ground contact plus dry collision at the bottom of the box, so standing in
        // fluid does not count.
        return (this.method_24828()||this.field_36331)
                && hasDrySupportAt(method_23317(),this.method_5829().field_1322,method_23321());
    }

    private boolean isOrdinaryGroundStep()
    {
        // Any flight, riding, fluid, a fall over 2.5, more than 16 unsupported ticks or falling
        // faster than 0.9 per tick rules out an ordinary ground step.
        if(this.method_5782()||isMountedFlightActive()||this.field_6011.method_12789(AI_FLYING)
                ||getFlightPhase()!=GronckleFlightRules.FlightPhase.GROUNDED
                ||this.method_5740()
                ||this.method_5816()||this.method_5771()
                ||this.field_6017>2.5f||unsupportedAirTicks>16
                ||this.method_18798().field_1351<-0.9)
            return false;
        if((this.method_24828()||this.field_36331)
                && DragonLandingContact.presentationClearance(this)<=0.08)
            return true;
        /* Sample a 3x3 footprint under the body for dry collision support. */
        final double bottom=this.method_5829().field_1322;
        final double halfWidth=Math.max(0.35,this.method_17681()*0.4);
        int supportedCells=0;
        boolean centerSupported=false;
        for(int dx=-1;dx<=1;dx++)
            for(int dz=-1;dz<=1;dz++)
            {
                boolean supported=false;
                final class_2338 cell=class_2338.method_49637(
                        method_23317()+dx*halfWidth,
                        bottom-0.08,
                        method_23321()+dz*halfWidth);
                // Each column is probed up to 3 blocks down; an unloaded or fluid-filled block
                // ends the probe unsupported, and an empty collision shape goes one deeper.
                for(int depth=0;depth<=3;depth++)
                {
                    final class_2338 candidate=cell.method_10087(depth);
                    if(!this.method_37908().method_22340(candidate)
                            ||!this.method_37908().method_8316(candidate).method_15769())
                        break;
                    final class_265 collision=this.method_37908().method_8320(candidate)
                            .method_26220(this.method_37908(),candidate);
                    if(collision.method_1110())
                        continue;
                    final double top=candidate.method_10264()+collision.method_1107().field_1325;
                    // A surface counts when its top lies from 2.5 below to 0.18 above the feet.
                    supported=top<=bottom+0.18
                            && top>=bottom-2.5;
                    break;
                }
                if(supported)
                    supportedCells++;
                if(dx==0&&dz==0)
                    centerSupported=supported;
            }
        return DragonFollowRules.hasSubstantialGroundSupport(centerSupported,supportedCells,9);
    }

    private void releaseAutonomousFlightOnGround()
    {
        if(!ownsAutonomousMovement())
            return;
        recoveringPartialLandingContact=false;
        // A touchdown is stamped only when leaving autonomous flight, not on every grounded call.
        if(this.field_6011.method_12789(AI_FLYING))
            lastPhysicalTouchdownTick=this.field_6012;
        if(this.field_6011.method_12789(AI_FLYING)&&getFlightPhase()!=GronckleFlightRules.FlightPhase.GROUNDED)
        {
            final var motion=finiteMotion(this.method_18798());
            // Upward motion is removed on touchdown so the body cannot bounce back up.
            this.method_18800(motion.field_1352,Math.min(0.0,motion.field_1351),motion.field_1350);
            this.method_6100(false);
            this.method_5976(0.0f);
            this.method_5962().method_6239(method_23317(),method_23318(),method_23321(),0.0);
            // Ground dwell is random from 160 to 320 ticks.
            autonomousGroundDwellTicks=160+field_5974.method_43048(161);
        }
        emergencyWaterEscapeActive=false;
        autonomousFlightProgress.reset();
        autonomousProgressTarget=class_243.field_1353;
        if(this.field_6011.method_12789(AI_FLYING)&&getFlightPhase()==GronckleFlightRules.FlightPhase.DESCEND)
            autonomousLandingGroundLockTicks=Math.max(autonomousLandingGroundLockTicks,100);
        controlledLandingHint=null;
        this.field_6011.method_12778(AI_FLYING,false);
        this.method_5875(false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        this.method_36457(0.0f);
        this.field_6004=0.0f;
        this.field_6017=0.0f;
    }

    /** Stop the managed route without recording a touchdown or starting a
     *  ground-dwell timer. */
    private void clearAutonomousFlightWithoutLanding()
    {
        if(!ownsAutonomousMovement())
            return;
        emergencyWaterEscapeActive=false;
        autonomousFlightProgress.reset();
        autonomousProgressTarget=class_243.field_1353;
        controlledLandingHint=null;
        this.field_6011.method_12778(AI_FLYING,false);
        this.method_5875(false);
        this.method_6100(false);
        this.field_6017=0.0f;
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
    }

    @Override protected boolean method_5818(class_1297 rider)
    {
        return DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())
                && super.method_5818(rider);
    }

    @Override public void method_5759(double x,double y,double z,float yaw,float pitch,int interpolationSteps)
    {
        // Client relocation is recorded before the base interpolation handles the move.
        DragonClientRelocation.receive(this,x,y,z,yaw,pitch);
        super.method_5759(x,y,z,yaw,pitch,interpolationSteps);
    }

    private void enforceLifeStageFlightGate()
    {
        // Stages that cannot ride lose the saddle and their passengers.
        if(!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())&&isSaddled())
            setSaddled(false);
        if(!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())&&method_5782())
            method_5772();

        if(!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage()))
        {
            clearMountedDepartureHop();
            if(isMountedFlightActive())
                setMountedFlightActive(false);
        }

        final DragonLifeStage stage=getDragonLifeStage();
        if(DragonLifeStageRules.canFly(stage))
            return;

        final boolean hadManagedFlightLease=isMountedFlightActive()||this.field_6011.method_12789(AI_FLYING);
        if(isMountedFlightActive())
            setMountedFlightActive(false);
        // A flightless stage that was still flying under management and has no support outside
        // water or lava is landed through the controlled descent instead of being dropped.
        if(hadManagedFlightLease&&!hasAutonomousLandingSupport()&&!this.method_5816()&&!this.method_5771())
        {
            /* Still airborne: bring it down through the managed descent. */
            beginControlledDescent();
            return;
        }
        if(this.field_6011.method_12789(AI_FLYING))
        {
            this.field_6011.method_12778(AI_FLYING,false);
            this.method_5942().method_6340();
        }
        controlledLandingHint=null;
        this.method_5875(false);
        this.field_6017=0.0f;
        // Without support it stays in DESCEND so the next tick can finish the landing.
        setFlightPhase(hasAutonomousLandingSupport()
                ? GronckleFlightRules.FlightPhase.GROUNDED
                : GronckleFlightRules.FlightPhase.DESCEND);

        /* Damp horizontal motion and keep only downward vertical motion. */
        final var motion=finiteMotion(this.method_18798());
        // Horizontal motion is damped by 8 percent and upward motion is removed.
        this.method_18800(motion.field_1352*0.92,Math.min(motion.field_1351,0.0),motion.field_1350*0.92);
    }

    private static boolean isFiniteLandingHint(@Nullable class_243 pLandingHint)
    {
        return pLandingHint!=null && Double.isFinite(pLandingHint.field_1352)
                && Double.isFinite(pLandingHint.field_1351) && Double.isFinite(pLandingHint.field_1350);
    }

    @Override
    public void method_5875(boolean pNoGravity)
    {
        // Gravity can be switched off only while the cached life stage can fly, or before a stage
        // is cached; other callers here pass true freely and rely on this gate.
        super.method_5875(pNoGravity
                && (cachedLifeStage==null || DragonLifeStageRules.canFly(cachedLifeStage)));
    }

    private NaturalTamingProgress.Species naturalTamingSpecies()
    {
        return NaturalTamingProgress.Species.GRONCKLE;
    }

    private void tickNaturalTamingPresentation()
    {
        // During the first 100 ticks of a tame FRIENDLY phase the synced presentation is left
        // untouched.
        final boolean inviting=this.method_6181()
                && getNaturalTamingPhase()==NaturalDragonTamingHost.Phase.FRIENDLY
                && getTamingPhaseElapsedTicks()<100;
        if(inviting)
            return;

        // The participant is chosen by priority: bond, then invitation, then feed, then the wild
        // encounter player.
        final UUID participant=pendingBondPlayer!=null ? pendingBondPlayer
                : pendingInvitationPlayer!=null ? pendingInvitationPlayer
                : pendingFeedPlayer!=null ? pendingFeedPlayer : wildEncounterPlayer;
        final class_1657 player=participant==null ? null
                : method_37908().method_18470(participant);
        NaturalDragonTamingHost.Phase phase=NaturalDragonTamingHost.Phase.NONE;
        // A tame dragon shows taming phases only while a bond is pending; otherwise it falls
        // through to NONE.
        if(player!=null && (!this.method_6181() || pendingBondPlayer!=null))
        {
            if(pendingBondPlayer!=null)
                phase=NaturalDragonTamingHost.Phase.CONTACT;
            else if(pendingInvitationPlayer!=null)
                phase=NaturalDragonTamingHost.Phase.INVITING;
            else if(pendingFeedPlayer!=null)
                phase=switch(getOfferingPhase())
                {
                    case APPROACH -> offeringInspectTicks>0
                            ? NaturalDragonTamingHost.Phase.INSPECTING
                            : NaturalDragonTamingHost.Phase.OFFERING;
                    case EATING -> NaturalDragonTamingHost.Phase.EATING;
                    case RETURNING -> NaturalDragonTamingHost.Phase.INTERESTED;
                    case NONE -> NaturalDragonTamingHost.Phase.NONE;
                };
            else
            {
                if(isBondable())
                    phase=NaturalDragonTamingHost.Phase.READY;
                else if(getSuspicion()>=50.0f
                        || !naturalTaming.interested() && !DragonFoodRules.isWildGronckleOffering(player.method_6047()))
                    phase=NaturalDragonTamingHost.Phase.WARY;
                else
                    phase=NaturalDragonTamingHost.Phase.INTERESTED;
            }
        }
        // A refusal countdown overrides any computed phase with WARY and runs down by one per
        // call.
        if(naturalRefusalTicks>0)
        {
            naturalRefusalTicks--;
            phase=NaturalDragonTamingHost.Phase.WARY;
        }
        setNaturalTamingPresentation(player,phase);
    }

    private void setNaturalTamingPresentation(@Nullable class_1657 player,
                                              NaturalDragonTamingHost.Phase phase)
    {
        final int playerId=player==null ? -1 : player.method_5628();
        // Only a change of phase or player rewrites the synced values and restarts the phase
        // clock, so repeated calls with the same state keep the elapsed time running.
        if(field_6011.method_12789(TAMING_PHASE)!=phase.ordinal()
                || field_6011.method_12789(TAMING_PLAYER)!=playerId)
        {
            field_6011.method_12778(TAMING_PLAYER,playerId);
            field_6011.method_12778(TAMING_PHASE,phase.ordinal());
            field_6011.method_12778(TAMING_PHASE_START,method_37908().method_8510());
            // The "ready" feedback is sent only on entering READY, not on every tick spent in it.
            if(phase==NaturalDragonTamingHost.Phase.READY)
                naturalTamingFeedback.send(player,"ready");
        }
    }

    private void observeNaturalCalm(class_1657 player)
    {
        // Only the current tamer's calm behaviour feeds trust.
        if(currentTamer==null||!currentTamer.equals(player.method_5667()))
            return;
        // Calm requires no pending feed or bond, no current target, suspicion below 40, distance
        // within 8, line of sight, no sprinting, no visible weapon, near-still movement and this
        // dragon on the ground.
        final boolean calm=pendingFeedPlayer==null&&pendingBondPlayer==null
                &&method_5968()==null&&getSuspicion()<40.0f
                &&method_5739(player)<=8.0f
                &&method_6057(player)&&!player.method_5624()&&!hasVisibleWeapon(player)
                &&acceptedPlayerMovementSquared(player)<0.01&&method_24828();
        naturalTaming.observeCalm(calm);
        setTrust(naturalTaming.trust(naturalTamingSpecies()));
    }

    @Override public int getTamingEncounterPlayerId() { return field_6011.method_12789(TAMING_PLAYER); }

    @Override
    public NaturalDragonTamingHost.Phase getNaturalTamingPhase()
    {
        // The synced ordinal is clamped into the enum range, so an out-of-range value reads as the
        // first or last phase instead of throwing.
        return NaturalDragonTamingHost.Phase.values()[Math.clamp(field_6011.method_12789(TAMING_PHASE),0,
                NaturalDragonTamingHost.Phase.values().length-1)];
    }

    @Override
    public int getTamingPhaseElapsedTicks()
    {
        // Elapsed time is clamped to 0..Integer.MAX_VALUE, so a start stamp later than the current
        // world time reads as zero and a very old one cannot overflow the int.
        return (int) Math.clamp(method_37908().method_8510()-field_6011.method_12789(TAMING_PHASE_START),0L,
                Integer.MAX_VALUE);
    }

    @Override
    public float getTamingHandBlend(float partialTick)
    {
        return getNaturalTamingPhase()==NaturalDragonTamingHost.Phase.CONTACT ? 1.0f
                : NaturalDragonTamingHost.super.getTamingHandBlend(partialTick);
    }

    @Override
    public float getTamingContactBlend(float partialTick)
    {
        return getNaturalTamingPhase()==NaturalDragonTamingHost.Phase.CONTACT
                ? NaturalTamingInvitation.contactBlend(getTamingPhaseElapsedTicks()+partialTick) : 0.0f;
    }

    @Override
    public class_243 getTamingContactAnchor(float partialTick)
    {
        final class_1297 participant=method_37908().method_8469(getTamingEncounterPlayerId());
        return participant instanceof class_1657 live
                ? NaturalTamingContact.handAnchor(live, partialTick) : getBreathOrigin();
    }

    private void syncTamingOfferingAnchor(class_243 anchor)
    {
        final class_2338 block=class_2338.method_49638(anchor);
        field_6011.method_12778(TAMING_FOOD_BLOCK,block);
        field_6011.method_12778(TAMING_FOOD_X,(float) (anchor.field_1352-block.method_10263()));
        field_6011.method_12778(TAMING_FOOD_Y,(float) (anchor.field_1351-block.method_10264()));
        field_6011.method_12778(TAMING_FOOD_Z,(float) (anchor.field_1350-block.method_10260()));
    }

    @Override
    public class_243 getTamingOfferingAnchor(float partialTick)
    {
        // Rebuilds the synced anchor as block corner plus stored offsets; partialTick is not used.
        return class_243.method_24954(field_6011.method_12789(TAMING_FOOD_BLOCK)).method_1031(
                field_6011.method_12789(TAMING_FOOD_X),field_6011.method_12789(TAMING_FOOD_Y),
                field_6011.method_12789(TAMING_FOOD_Z));
    }
}
