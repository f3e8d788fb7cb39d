package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.StationaryBodyRotationControl;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonInvestigateSoundGoal;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;
import com.vallerel.common.entity.dragon.perception.RememberedDragonRetaliationGoal;
import net.minecraft.class_1266;
import net.minecraft.class_1315;
import net.minecraft.class_1321;
import net.minecraft.class_1330;
import net.minecraft.class_1386;
import net.minecraft.class_1399;
import net.minecraft.class_1403;
import net.minecraft.class_1406;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class GronckleEntity extends class_1321
        implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost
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
    private static final class_2940<Float> SUSPICION =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TRUST =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
    private static final class_2940<Byte> REST =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Byte> RIVAL_ATTENTION =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<class_1799> EATING_ITEM =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13322);
    private static final class_2940<Byte> ACTION =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Integer> ACTION_SEQUENCE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);

    private static final class_2940<Integer> RANGED_COOLDOWN =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> RANGED_WINDUP =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);

    private static final class_2940<Vector3f> FIRING_AIM =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_42237);
    private static final class_2940<Boolean> RANGED_ALIGNING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private static final class_2940<Byte> OFFERING_PHASE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);

    /** True while the AI itself, not a rider, controls flight. */
    private static final class_2940<Boolean> AI_FLYING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> FLIGHT_PHASE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Boolean> MOUNTED_RESTING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> MOUNTED_LANDING_ACTIVE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> MOUNTED_BARREL_ROLL_DIRECTION =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Float> MOUNTED_BARREL_ROLL_PROGRESS =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13320);

    /**
     * Every key declared above must get a default here. Fields that store enum ordinals as a byte
     * depend on the enum order, so reordering those enums changes what saved and synced values
     * mean.
     */
    @Override
    protected void method_5693(final class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(RIVAL_ATTENTION, (byte) 0);
        builder.method_56912(EATING_ITEM, class_1799.field_8037);
        // A taming player of -1 means no player is linked.
        builder.method_56912(TAMING_PLAYER, -1);
        builder.method_56912(TAMING_FOOD_BLOCK, class_2338.field_10980);
        builder.method_56912(TAMING_FOOD_X, 0F);
        builder.method_56912(TAMING_FOOD_Y, 0F);
        builder.method_56912(TAMING_FOOD_Z, 0F);
        builder.method_56912(TAMING_PHASE, 0);
        builder.method_56912(TAMING_PHASE_START, 0L);
        builder.method_56912(SUSPICION, 0F);
        builder.method_56912(TRUST, 0F);
        builder.method_56912(REST, (byte) 0);
        builder.method_56912(ACTION, (byte) 0);
        builder.method_56912(ACTION_SEQUENCE, 0);
        builder.method_56912(RANGED_COOLDOWN, 0);
        builder.method_56912(RANGED_WINDUP, 0);
        builder.method_56912(RANGED_ALIGNING, false);
        builder.method_56912(FIRING_AIM, new Vector3f());
        // The phase is stored as its ordinal in a byte, which only works while the enum has no
        // more than 127 constants.
        builder.method_56912(OFFERING_PHASE, (byte) GronckleRules.OfferingPhase.NONE.ordinal());
        builder.method_56912(AI_FLYING, false);
        builder.method_56912(FLIGHT_PHASE, (byte) GronckleFlightRules.FlightPhase.GROUNDED.ordinal());
        builder.method_56912(MOUNTED_FLIGHT_ACTIVE, false);
        builder.method_56912(MOUNTED_DEPARTURE_HOP, false);
        builder.method_56912(MOUNTED_RESTING, false);
        builder.method_56912(MOUNTED_TAKEOFF_TICKS, 0);
        builder.method_56912(MOUNTED_LAUNCH_HOVER, false);
        builder.method_56912(MOUNTED_LAUNCH_HOVER_Y, 0F);
        builder.method_56912(MOUNTED_LANDING_ACTIVE, false);
        // Stamina starts full, and its maximum starts at the same constant.
        builder.method_56912(MOUNTED_FLIGHT_STAMINA, GronckleMountedFlightRules.MAXIMUM_STAMINA);
        builder.method_56912(MOUNTED_FLIGHT_STAMINA_MAXIMUM, GronckleMountedFlightRules.MAXIMUM_STAMINA);
        builder.method_56912(MOUNTED_BOOST_ACTIVE, false);
        builder.method_56912(MOUNTED_BARREL_ROLL_DIRECTION, (byte) 0);
        builder.method_56912(MOUNTED_BARREL_ROLL_PROGRESS, 0F);
        builder.method_56912(BLINKING, false);
        builder.method_56912(BLINK_SEQUENCE, 0);
        builder.method_56912(SADDLED, false);
        // The configuration value is read once per entity when its data is built. A later config
        // change does not update dragons that already exist.
        builder.method_56912(ALLOW_WATER_MOUNTING, DragonConfigValues.allowWaterMounting());
        builder.method_56912(COMMAND, (byte) DragonCommand.FOLLOW.ordinal());
        builder.method_56912(LIFE_STAGE, (byte) DragonLifeStage.BROAD_WING.ordinal());
        builder.method_56912(APPEARANCE_IDENTITY_HASH, Integer.MIN_VALUE);
        builder.method_56912(BOLA_RESTRAINED, false);
    }

    public boolean isBolaRestrained() {
        return this.field_6011.method_12789(BOLA_RESTRAINED);
    }

    @Override
    public void method_5773() {
        // The previous barrel-roll progress is read before the superclass tick advances it, so the
        // client can interpolate between last tick's value and this tick's value.
        this.mountedBarrelRollProgressO = this.field_6011.method_12789(MOUNTED_BARREL_ROLL_PROGRESS);
        // Unsupported airborne state left over from loading is repaired before the superclass tick
        // runs. Movement and goals then see the corrected state on the very first tick.
        if (!this.method_37908().field_9236) {
            this.recoverUnsupportedAirborneStateAfterLoad();
        }
        super.method_5773();
        // Everything in this block is server-only. Clients read the results through the synced
        // fields.
        if (!this.method_37908().field_9236) {
            this.field_6011.method_12778(BOLA_RESTRAINED,
                    BdaDragonTargeting.isBolaRestrained(this));

            // The landing recovery ends once the body is mounted, dead, in a fluid or supported.
            if (this.recoveringPartialLandingContact
                    && (this.method_5782() || !this.method_5805()
                    || this.method_5816() || this.method_5771() || this.hasAutonomousLandingSupport())) {
                this.recoveringPartialLandingContact = false;
            }

            // Autonomous flight that has touched down on dry support hands back to the ground state.
            if (this.field_6011.method_12789(AI_FLYING)
                    && this.getFlightPhase() != GronckleFlightRules.FlightPhase.TAKEOFF
                    && !this.method_5816() && !this.method_5771()) {
                // Either flag counts as grounded, so a body resting on a partial edge still counts
                // as landed.
                final boolean grounded = this.method_24828() || this.field_36331;
                // Support is probed at the bottom of the bounding box, not at the entity's origin.
                if (grounded && this.hasDrySupportAt(
                        this.method_23317(), this.method_5829().field_1322, this.method_23321())) {
                    this.releaseAutonomousFlightOnGround();
                }
            }

            // This counter is refreshed every server tick. The damage-reaction gate below relies
            // on its value from the current tick.
            this.unsupportedAirTicks = DragonAirborneHandoffRules.nextUnsupportedTicks(
                    this.unsupportedAirTicks, this.method_24828() || this.field_36331,
                    this.method_5816(), this.method_5771());

            // This runs last, after the flight and landing state for the tick has settled.
            this.enforceMountedAdmission();
        }
    }

    protected void method_5959() {
        juvenilePanic = new DragonJuvenilePanicGoal(this, new DragonJuvenilePanicGoal.Movement() {
            @Override public boolean available() {
                return !BdaDragonTargeting.isBolaRestrained(GronckleEntity.this)
                        && !GronckleEntity.this.method_5816() && !GronckleEntity.this.method_5771();
            }
            @Override public boolean grounded() {
                return GronckleEntity.this.hasAutonomousLandingSupport();
            }
            @Override public void begin() { beginJuvenileEscape(); }
            @Override public void steer(final class_243 point, final boolean ground) {
                steerJuvenileEscape(point, ground);
            }
            @Override public void end() {
                GronckleEntity.this.method_5728(false);
                finishAutonomousMovement();
            }
        });
        // Priority -1 puts the juvenile panic goal ahead of every other movement goal.
        field_6201.method_6277(-1, juvenilePanic);
        field_6201.method_6277(0, new ControlledLandingGoal());
        field_6201.method_6277(0, new class_1386(this) {
            // The sit goal starts for a SIT command or the sitting flag. A rider, an active taming
            // session or a water escape blocks it.
            @Override public boolean method_6264() {
                return (getCommand() == DragonCommand.SIT || method_24345()) && !method_5782() && !hasActiveTamingSession()
                        && !emergencyWaterEscapeActive && super.method_6264();
            }
            // Continuing re-checks the start condition, so the goal drops on the tick the command
            // changes.
            @Override public boolean method_6266() { return method_6264() && super.method_6266(); }
        });
        field_6201.method_6277(0, new WildEncounterHoldGoal());
        field_6201.method_6277(1, new WaterEscapeGoal());
        field_6201.method_6277(1, new RestGoal());
        // Damage reactions need real support, or a small step. That step means at most 6
        // unsupported ticks, a downward speed slower than 0.35 and under 0.75 of fall distance. A
        // dragon falling off a ledge therefore does not react mid-fall.
        field_6201.method_6277(2, new DragonDamageReactionGoal(this, () -> !method_6581()
                && (hasAutonomousLandingSupport() || (isOrdinaryGroundStep()
                && unsupportedAirTicks <= 6
                && method_18798().field_1351 > -0.35
                && field_6017 < 0.75F)),
                target -> { beginRivalWarning(target); holdRivalAttention(); },
                target -> { if (rivalWarningTarget == target) endRivalWarning(); }));
        field_6201.method_6277(2, new DragonRivalRetreatMovementGoal(this));
        field_6201.method_6277(2, new DragonControlledRivalAttentionGoal(this,
                this::isEligibleRivalTarget));
        field_6201.method_6277(2, new HeavyBiteGoal());
        field_6201.method_6277(3, new MountedAwareRangedAttackGoal());
        // The false variant sits at priority 4 and the true variant at priority 0, so the true
        // variant can preempt combat and ranged goals.
        field_6201.method_6277(4, new CommandFollowOwnerGoal(false));
        field_6201.method_6277(0, new CommandFollowOwnerGoal(true));
        field_6201.method_6277(5, new GuardedBreedGoal());
        // Sound investigation is limited to a free, idle, untamed, grounded and unrestrained
        // dragon.
        field_6201.method_6277(6, new DragonInvestigateSoundGoal(this, () ->
                !method_5782() && !method_6181() && !method_24345() && !method_6479()
                        && !hasActiveTamingSession()
                        && !method_5816() && !field_6011.method_12789(AI_FLYING)
                        && !BdaDragonTargeting.isBolaRestrained(this),
                this::beginOfferingGroundMovement));
        field_6201.method_6277(6, new FlightRoamGoal());
        field_6201.method_6277(7, new GroundStrollGoal());
        field_6201.method_6277(8, new MountedAwareRandomLookGoal());
        field_6185.method_6277(0, new SittingTargetBlockerGoal());
        field_6185.method_6277(1, new DragonRivalDisengagementGoal(this));
        field_6185.method_6277(1, new RememberedDragonRetaliationGoal(this,
                new class_1403(this),
                80.0D,
                true));
        field_6185.method_6277(2, new RememberedDragonRetaliationGoal(this,
                new class_1406(this),
                80.0D,
                true));
        field_6185.method_6277(3, new RememberedDragonRetaliationGoal(this,
                new class_1399(this, new Class[0]), 80.0D, false));
        field_6185.method_6277(4, new PerceivedDragonTargetGoal<>(this, class_1588.class,
                this::isEligibleHostileTarget, 48.0D, 80.0D));
        field_6185.method_6277(4, new WildHooliganTargetGoal(this,
                this::isEligibleHooliganTarget));
        field_6185.method_6277(4, new DragonRivalTargetGoal(this, this::isEligibleRivalTarget));
        field_6185.method_6277(3, new DragonGroupDefenseGoal(this, this::isEligibleRivalTarget));
    }

    protected class_1408 method_5965(final class_1937 level) {
        final class_1407 navigation = new class_1407(this, level);
        // Both navigation flags are enabled before the navigation is returned.
        navigation.method_6354(true);
        navigation.method_6331(true);
        return navigation;
    }

    protected class_1330 method_5963() {
        return new StationaryBodyRotationControl(this, this::shouldLockStationaryBodyRotation,
                this::tickClientTamingHeading);
    }

    /** On the client, turns the body after the head while an inviting or contact taming phase holds it on the ground. */
    private boolean tickClientTamingHeading() {
        // The body is turned only for a living, riderless dragon with no target or threat
        // attention. It must also be unrestrained, not in water or lava, and on landing support.
        if (!this.method_37908().field_9236 || !this.method_5805() || this.method_5782()
                || this.method_5968() != null || this.isThreatAttentionActive()
                || this.isBolaRestrained() || this.method_6581()
                || this.method_5816() || this.method_5771()
                || !this.hasAutonomousLandingSupport()) {
            return false;
        }
        final var phase = this.getNaturalTamingPhase();
        if (phase != Phase.INVITING && phase != Phase.CONTACT) return false;
        // The body yaw eases toward the head yaw rather than snapping to it. The method returns
        // true to report that it steered the body this tick.
        this.field_6283 = NightFuryMountedLook.followHeading(this.field_6283, this.method_36454());
        return true;
    }

    @Override
    public boolean method_5810() {
        // Pushing by crowds needs both the life-stage rule and the superclass to allow it.
        return DragonBodyCombat.isCrowdPushable(this.getDragonLifeStage()) && super.method_5810();
    }

    private boolean shouldLockStationaryBodyRotation() {
        // && binds tighter than ||. A mounted dragon on the ground or a genuinely sitting dragon
        // locks the body rotation outright. For taming, CONTACT locks it whenever the dragon is
        // supported. INVITING locks it only when squared speed is below 1.0E-4, a speed under
        // 0.01, and the dragon is supported.
        return this.method_5782() && !isMountedFlightActive()
                || isGenuinelySittingPose()
                || (this.getNaturalTamingPhase() == Phase.CONTACT
                || this.getNaturalTamingPhase() == Phase.INVITING
                && this.method_18798().method_37268() < 1.0E-4D)
                && hasAutonomousLandingSupport();
    }

    @Override
    protected float method_6031(final float yaw, final float animationStep) {
        // A mounted dragon on the ground copies its body yaw straight from its yaw, so it turns
        // with the rider instead of lagging behind.
        if (this.method_5782() && !isMountedFlightActive()) {
            this.field_6283 = this.method_36454();
            return animationStep;
        }
        return super.method_6031(yaw, animationStep);
    }

    public boolean isRestPoseSelected() {
        // While mounted, only the mounted resting state selects the rest pose. The REST and
        // sitting flags are ignored.
        if (this.method_5782()) return this.isMountedResting();
        return this.field_6011.method_12789(REST) != 0 || this.method_24345() || getCommand() == DragonCommand.SIT;
    }

    public boolean isMountedResting() {
        // On the client, any rider input above 0.05 cancels resting at once, without waiting for
        // the server flag. So does a squared speed above 0.000625, which is a speed of 0.025.
        if (this.method_37908().field_9236 && this.method_5787()
                && this.method_5642() instanceof final class_1657 rider
                && (Math.abs(rider.field_6212) > 0.05F || Math.abs(rider.field_6250) > 0.05F
                || this.method_18798().method_37268() > 0.000625D)) {
            return false;
        }
        // Mounted flight and water both override the synced resting flag.
        return this.method_5782() && this.field_6011.method_12789(MOUNTED_RESTING)
                && !this.isMountedFlightActive() && !this.method_5816();
    }

    public boolean isGenuinelySittingPose() {
        // A sitting pose needs landing support and no water. It is also refused during mounted
        // flight, even when the rest flags are set.
        if (!this.hasAutonomousLandingSupport() || this.method_5816() || this.isMountedFlightActive()) return false;
        if (this.method_5782()) return this.isMountedResting();
        return this.field_6011.method_12789(REST) != 0 || this.method_24345()
                || this.getCommand() == DragonCommand.SIT;
    }

    @Override
    @Nullable
    public class_1315 method_5943(
            final class_5425 level, final class_1266 difficulty, final class_3730 spawnType,
            @Nullable final class_1315 spawnGroupData
    ) {
        final class_1315 result = super.method_5943(level, difficulty, spawnType, spawnGroupData);
        // The life stage from the spawn rules replaces whatever the superclass set up.
        this.setDragonLifeStage(DragonLifeStageRules.naturalSpawnStage());
        // The dwell time is 160 plus a bound of 161 on the random draw, which gives 160 to 320
        // ticks inclusive.
        this.autonomousGroundDwellTicks = 160 + this.field_5974.method_43048(161);
        return result;
    }

}
