/*
 * Runs a villager-like mob whose fixed archetype makes it either an adult that defends, trades and
 * carries a bola, or a child that hides from threats. On the server side of method_6007 it fixes
 * its village anchor and combat origin, repairs its equipment slots, and revalidates its residency
 * through HooliganResidencyService on a staggered schedule. It then runs adult defense, health and
 * restock upkeep, or child threat handling. The nested goal classes share the entity's fields:
 * sleep, hide and meeting goals read the residency positions, while the bola and melee goals use
 * the targeting rules and the temporary bola loadout. All of this state is written by method_5652
 * and restored by method_5749, which also converts older saved equipment and trade data.
 */
package com.vallerel.common.entity.hooligan;

import com.vallerel.common.BDAItems;
import com.vallerel.common.entity.dragon.BdaDragonTargeting;
import com.vallerel.common.entity.dragon.DragonBodyCombat;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonFearSystem;
import com.vallerel.common.entity.dragon.DragonNavigationProgress;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.projectile.BolasProjectile;
import com.vallerel.common.item.RoundShieldVariants;
import com.vallerel.common.menu.hooligan.HooliganMerchantMenu;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.map.RedDeathMapSavedData;
import com.vallerel.common.server.map.RedDeathMapServerService;
import com.vallerel.common.worldgen.village.HooliganResidencyData;
import com.vallerel.common.worldgen.village.HooliganResidencyService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1338;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1364;
import net.minecraft.class_1366;
import net.minecraft.class_1370;
import net.minecraft.class_1374;
import net.minecraft.class_1376;
import net.minecraft.class_1390;
import net.minecraft.class_1394;
import net.minecraft.class_1400;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1548;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1806;
import net.minecraft.class_1826;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3468;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3988;
import net.minecraft.class_4255;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5532;
import net.minecraft.class_5712;
import net.minecraft.class_747;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class HooliganEntity extends class_3988 implements BlueEntity {
    /**
     * Each tag string is an NBT key that method_5652 writes and method_5749 reads. Renaming one
     * leaves data already saved under the old key unread, so it falls back to the defaults that
     * method_5749 applies for a missing key.
     */
    private static final String VILLAGE_CENTER_TAG = "BdaVillageCenter";
    private static final String VILLAGE_CENTER_ASSIGNED_TAG = "BdaVillageCenterAssigned";
    private static final String HOME_TAG = "BdaHome";
    private static final String EXTERIOR_DOOR_TAG = "BdaExteriorDoor";
    private static final String INTERIOR_DOOR_TAG = "BdaInteriorDoor";
    private static final String BED_TAG = "BdaBed";
    private static final String REST_SLOT_TAG = "BdaRestSlot";
    private static final String MEETING_POINT_TAG = "BdaMeetingPoint";
    private static final String RESIDENT_SPAWN_TAG = "BdaResidentSpawn";
    private static final String SETTLEMENT_KEY_TAG = "BdaSettlementKey";
    private static final String LAST_COMBAT_TAG = "BdaLastCombat";
    private static final String LAST_RESTOCK_SLOT_TAG = "BdaLastRestockSlot";
    private static final String ALERT_UNTIL_TAG = "BdaAlertUntil";
    private static final String WAKE_LOCK_UNTIL_TAG = "BdaWakeLockUntil";
    private static final String PRIMARY_WEAPON_TAG = "BdaPrimaryWeapon";
    private static final String SHIELD_STACK_TAG = "BdaShieldStack";
    private static final String SHIELD_VARIANT_TAG = "BdaShieldVariant";
    private static final String BOLA_COOLDOWN_TAG = "BdaBolaCooldown";
    private static final String HOSTILE_PLAYERS_TAG = "BdaHostilePlayers";
    private static final String TRADE_SCHEMA_TAG = "BdaTradeSchema";
    private static final String LEGACY_EQUIPMENT_TRADE_POOL_TAG = "BdaLegacyEquipmentTradePool";
    private static final String DEFERRED_ISLAND_MAP_OFFERS_TAG = "BdaDeferredIslandMapOffers";
    /**
     * Trade schema versions gate one-time conversions in prepareTradeOffers: a saved entity
     * replays every step whose constant is above its stored tradeSchemaVersion, then is stamped
     * with CURRENT_TRADE_SCHEMA. Example: an entity saved at version 6 skips the saddle (2) and
     * food (6) steps but runs resource purchases (7), purchase repricing (8) and saddle repricing
     * (9). CURRENT_TRADE_SCHEMA must equal the highest step, or a newer step would be skipped by
     * fresh entities and replayed by none.
     */
    private static final int CUSTOM_DRAGON_SADDLE_TRADE_SCHEMA = 2;
    private static final int RANDOM_FOOD_TRADE_SCHEMA = 6;
    private static final int RESOURCE_PURCHASE_TRADE_SCHEMA = 7;
    private static final int EASIER_PURCHASE_TRADE_SCHEMA = 8;
    private static final int AFFORDABLE_DRAGON_SADDLE_TRADE_SCHEMA = 9;
    private static final int CURRENT_TRADE_SCHEMA = AFFORDABLE_DRAGON_SADDLE_TRADE_SCHEMA;
    /**
     * Durations in game-time ticks. ALERT_HOLD_TICKS is how long a child stays hiding after
     * enterHideState. The two wake-lock lengths push wakeLockUntilGameTime forward so maySleepNow
     * refuses sleep. ATTACK_OPENING_TICKS and AXE_GUARD_BREAK_TICKS keep the shield down after the
     * entity's own swing or after its guard is broken.
     */
    private static final int ALERT_HOLD_TICKS = 200;
    private static final int COMBAT_WAKE_LOCK_TICKS = 200;
    private static final int ACTIVE_THREAT_WAKE_LOCK_TICKS = 40;
    private static final int ATTACK_OPENING_TICKS = 6;
    private static final int AXE_GUARD_BREAK_TICKS = 100;
    private static final double PROJECTILE_GUARD_SCAN_RADIUS = 12.0;
    /**
     * Radius handed to method_18408 around residencyCenter when there is no combat origin; during
     * combat method_6007 and method_5980 pass 16 or 36 around combatOrigin instead.
     */
    private static final int HOME_ROAM_RADIUS = 24;
    /**
     * Also serves as the period of the staggered residency revalidation, the retry delay for
     * claiming an unassigned bed, and the sleep goal's destination refresh interval.
     */
    private static final int RESIDENCY_REVALIDATE_TICKS = 200;
    /**
     * Meeting window in time of day (day time modulo 24,000): the meeting goal may start and
     * continue only while 6000 <= time of day < 8500.
     */
    private static final long MEETING_START_TICK = 6_000L;
    private static final long MEETING_END_TICK = 8_500L;
    /**
     * Both flags are registered in method_5693 with false as default. DATA_RESTING is set for bed
     * rest and for bedless rest alike, while DATA_GREETING is raised by the greeting goal only
     * once the entity has turned to face its recipient.
     */
    private static final class_2940<Boolean> DATA_RESTING = class_2945.method_12791(HooliganEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> DATA_GREETING = class_2945.method_12791(HooliganEntity.class, class_2943.field_13323);

    /**
     * Fixed at construction; the age and baby overrides derive everything from it and ignore
     * setter calls.
     */
    private final HooliganArchetype archetype;
    /**
     * Starts at the spawn block position; villageCenterAssigned tells a deliberate assignment
     * apart from that default, so ensureVillageCenter assigns at most once.
     */
    private class_2338 villageCenter;
    private boolean villageCenterAssigned;
    /**
     * The residency positions are set only by applyResidencyAssignment and method_5749, and
     * cleared in pairs by clearInvalidRestAssignment; residencyAssignment reports them only when
     * all are present.
     */
    @Nullable
    private class_2338 assignedHome;
    @Nullable
    private class_2338 exteriorDoor;
    @Nullable
    private class_2338 interiorDoor;
    @Nullable
    private class_2338 assignedBed;
    @Nullable
    private class_2338 assignedRestSlot;
    @Nullable
    private class_2338 meetingPoint;
    @Nullable
    private class_2338 residentSpawn;
    /**
     * settlementKey has meaning only while hasSettlementKey is true, so zero is a usable key and
     * the flag alone marks absence.
     */
    private long settlementKey;
    private boolean hasSettlementKey;
    private long lastCombatGameTime;
    /**
     * Long.MIN_VALUE means no slot recorded yet: the first tickRestock call stores the current
     * slot without restocking.
     */
    private long lastRestockSlot = Long.MIN_VALUE;
    private long alertUntilGameTime;
    private long wakeLockUntilGameTime;
    private long attackOpeningUntilGameTime;
    private long guardBrokenUntilGameTime;
    /**
     * Starts far in the past so the first alertVillage call from tickAdultDefense is not held back
     * by the 20-tick throttle.
     */
    private long lastVillageAlertGameTime = -10000L;
    /**
     * The -1 sentinel never matches the configured value, so updateConfiguredAdultHealth applies
     * the attribute on the first adult tick; the field is not saved, so this repeats after every
     * load.
     */
    private double configuredAdultHealth = -1.0;
    private boolean restingWithoutBed;
    /**
     * Persistent copies of the adult loadout: the real hand slots are rewritten from these, so the
     * bola can be shown briefly and the primary weapon put back afterward. Children keep all three
     * empty.
     */
    private class_1799 persistentPrimaryWeapon = class_1799.field_8037;
    private class_1799 persistentShield = class_1799.field_8037;
    private class_1799 secondaryBolas = class_1799.field_8037;
    /**
     * The stored trade schema version, compared against the constants above in prepareTradeOffers.
     */
    private int tradeSchemaVersion;
    /**
     * True for saves that had offers before the food schema; such entities pick trade definitions
     * without food so their pool stays as it was.
     */
    private boolean legacyEquipmentTradePool;
    /**
     * Chart offers taken out of the active list because no island map could be made yet; they are
     * restocked with the others and moved back once a map can be created.
     */
    private class_1916 deferredIslandMapOffers = new class_1916();
    /**
     * Counts down once per adult server tick and is handed to
     * HooliganDefenseRules.mayBeginBolaThrow. It is set to 30 after each launch and raised to at
     * least 160 after a confirmed hit.
     */
    private int bolaCooldownTicks;
    private boolean bolaTemporarilyEquipped;
    @Nullable
    private UUID lastConfirmedBolaTarget;
    /**
     * Remembers the last wild dragon a bola was confirmed to hit and when;
     * hasRecentlyConfirmedBolaCollision compares against both.
     */
    private long lastConfirmedBolaGameTime = Long.MIN_VALUE;
    /**
     * Player hostility with expiry times; alertVillage copies an entry to each helper with the
     * same expiry, so a group turns on an attacker and calms down together.
     */
    private final HooliganHostilityMemory hostilePlayers = new HooliganHostilityMemory();
    private final HooliganGreetingMemory greetingMemory = new HooliganGreetingMemory();
    /**
     * Throttles target re-evaluation during combat and the proactive threat scan outside combat to
     * once per 20 ticks.
     */
    private long nextDefenseReviewTime;
    /**
     * Set when this entity is hurt by a retaliable attacker; for 100 ticks chooseDefenseTarget
     * keeps that attacker as target over better-scored ones, and maySleepNow refuses sleep.
     */
    @Nullable
    private UUID retaliationTarget;
    private long retaliationFocusUntil;
    /**
     * Earliest game time at which restDestination may again ask for a nearby unassigned bed.
     */
    private long nextUnassignedBedSearch;
    /**
     * Where a threat was last seen; the hide goal rejects shelters near it and flees away from it.
     */
    @Nullable
    private class_243 lastThreatPosition;
    /**
     * Public only within this class: other hooligans read it in the meeting goal's occupied check,
     * so two residents do not pick the same spot.
     */
    @Nullable
    private class_2338 meetingDestination;
    private long nextMeetingGameTime;
    /**
     * True only while setGuarding itself started the shield use, so ending the guard does not
     * cancel an item use started elsewhere.
     */
    private boolean defenseGuarding;
    /**
     * Block position where the first target was taken; it anchors the combat radius and defense
     * distances until the entity has no target and is back within 16 blocks of it.
     */
    @Nullable
    private class_2338 combatOrigin;
    /**
     * Created in method_5959 and used each server tick, on save and load, and on removal.
     */
    private HooliganFenceGateGoal fenceGateGoal;
    private AnimatableInstanceCache<?> entityAnimationCache;

    /**
     * Movement control and navigation options are set before equipAdultLoadout runs; the adult
     * loadout is chosen from the bits of the method_5667 UUID through HooliganEquipmentRules.
     */
    private HooliganEntity(class_1299<? extends HooliganEntity> type, class_1937 level, HooliganArchetype archetype) {
        super(type, level);
        this.archetype = archetype;
        this.field_6207 = new HooliganMoveControl(this);
        this.villageCenter = method_24515();
        if (this.method_5942() instanceof class_1409 navigation) {
            navigation.method_35139(true);
            navigation.method_6363(true);
        }
        if (archetype.isAdult()) {
            equipAdultLoadout();
        }
    }

    /**
     * Each factory fixes one archetype for the entity's whole life.
     */
    public static HooliganEntity adultMale(class_1299<? extends HooliganEntity> type, class_1937 level) {
        return new HooliganEntity(type, level, HooliganArchetype.ADULT_MALE);
    }

    public static HooliganEntity adultFemale(class_1299<? extends HooliganEntity> type, class_1937 level) {
        return new HooliganEntity(type, level, HooliganArchetype.ADULT_FEMALE);
    }

    public static HooliganEntity childMale(class_1299<? extends HooliganEntity> type, class_1937 level) {
        return new HooliganEntity(type, level, HooliganArchetype.CHILD_MALE);
    }

    public static HooliganEntity childFemale(class_1299<? extends HooliganEntity> type, class_1937 level) {
        return new HooliganEntity(type, level, HooliganArchetype.CHILD_FEMALE);
    }

    /**
     * Adult and child attribute sets share createBaseAttributes and differ only in the two values
     * set here; at runtime updateConfiguredAdultHealth re-applies
     * HooliganGameplayConstants.ADULT_HEALTH to adults.
     */
    public static class_5132.class_5133 createAdultAttributes() {
        return createBaseAttributes()
                .method_26868(class_5134.field_23716, HooliganGameplayConstants.ADULT_HEALTH)
                .method_26868(class_5134.field_23721, 6.0);
    }

    public static class_5132.class_5133 createChildAttributes() {
        return createBaseAttributes()
                .method_26868(class_5134.field_23716, 16.0)
                .method_26868(class_5134.field_23721, 1.0);
    }

    private static class_5132.class_5133 createBaseAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23719, 0.32)
                .method_26868(class_5134.field_23717, 48.0)
                .method_26868(class_5134.field_23718, 0.20);
    }

    public HooliganArchetype archetype() {
        return archetype;
    }

    @Override
    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    @Override
    public class_1799 method_31480() {
        // method_6109 is overridden below to depend only on the archetype, so the egg matches the
        // archetype.
        return new class_1799(method_6109()
                ? BDAItems.HOOLIGAN_CHILD_SPAWN_EGG.get()
                : BDAItems.HOOLIGAN_ADULT_SPAWN_EGG.get());
    }

    /**
     * The cache is created on first request and reused for every later call.
     */
    @Override
    public AnimatableInstanceCache<?> useCustomCache() {
        if (entityAnimationCache == null) {
            entityAnimationCache = new InstancedAnimatableInstanceCache(this);
        }
        return entityAnimationCache;
    }

    @Override
    public class_2960 getControllerResource() {
        return HooliganAnimations.controllerResource(this);
    }

    @Override
    public <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> registrar) {
        HooliganAnimations.register(this, registrar);
    }

    /**
     * archetype is null only before the constructor assigns it, so this answers false during that
     * window instead of throwing.
     */
    public boolean isAdultHooligan() {
        return archetype != null && archetype.isAdult();
    }

    public class_2338 villageCenter() {
        return villageCenter;
    }

    /**
     * Marks the center as deliberate and re-anchors via residencyCenter, which stays the assigned
     * home when one exists, so a new center does not move a housed resident's radius.
     */
    public void assignVillage(class_2338 villageCenter) {
        this.villageCenter = villageCenter.method_10062();
        this.villageCenterAssigned = true;
        this.method_18408(residencyCenter(), HOME_ROAM_RADIUS);
    }

    /**
     * Same as the one-argument form, and also records the settlement key that
     * preferredSettlementKey then reports.
     */
    public void assignVillage(class_2338 villageCenter, long settlementKey) {
        this.villageCenter = villageCenter.method_10062();
        this.villageCenterAssigned = true;
        this.settlementKey = settlementKey;
        this.hasSettlementKey = true;
        this.method_18408(residencyCenter(), HOME_ROAM_RADIUS);
    }

    public OptionalLong preferredSettlementKey() {
        return hasSettlementKey ? OptionalLong.of(settlementKey) : OptionalLong.empty();
    }

    /**
     * Rejects an assignment made for a different UUID. The meeting point becomes the village
     * center only when no center was assigned, and the radius is centered on the new home. An
     * absent bed or rest slot is stored as null, which residencyAssignment later requires for
     * exactly one of the two.
     */
    public void applyResidencyAssignment(HooliganResidencyData.Assignment assignment) {
        if (!method_5667().equals(assignment.resident())) {
            throw new IllegalArgumentException("Cannot apply another resident's home assignment");
        }
        if (!villageCenterAssigned) {
            assignVillage(assignment.meetingPoint());
        }
        this.settlementKey = assignment.settlementKey();
        this.hasSettlementKey = true;
        this.assignedHome = assignment.home();
        this.exteriorDoor = assignment.exteriorDoor();
        this.interiorDoor = assignment.interiorDoor();
        this.assignedBed = assignment.bed().orElse(null);
        this.assignedRestSlot = assignment.restSlot().orElse(null);
        this.meetingPoint = assignment.meetingPoint();
        this.residentSpawn = assignment.spawnPosition();
        this.method_18408(assignedHome, HOME_ROAM_RADIUS);
    }

    /**
     * Dropping both positions makes restDestination search for a nearby unassigned bed again on
     * its next call, subject to its throttle; the entity is woken so it does not stay on a stale
     * spot.
     */
    public void clearInvalidRestAssignment() {
        assignedBed = null;
        assignedRestSlot = null;
        leaveRestState();
    }

    /**
     * Any missing field yields empty rather than a partly filled record.
     */
    public Optional<HooliganResidencyData.Assignment> residencyAssignment() {
        // A complete assignment has exactly one of a bed or a rest slot.
        if (!hasSettlementKey || assignedHome == null || exteriorDoor == null
                || interiorDoor == null || meetingPoint == null || residentSpawn == null
                || (assignedBed == null) == (assignedRestSlot == null)) {
            return Optional.empty();
        }
        return Optional.of(new HooliganResidencyData.Assignment(
                method_5667(),
                settlementKey,
                assignedHome,
                exteriorDoor,
                interiorDoor,
                Optional.ofNullable(assignedBed),
                Optional.ofNullable(assignedRestSlot),
                meetingPoint,
                residentSpawn));
    }

    /**
     * Every navigation for this entity is a HooliganGroundNavigation.
     */
    @Override
    protected class_1408 method_5965(class_1937 level) {
        return new HooliganGroundNavigation(this, level);
    }

    /**
     * Goals are added with a priority number: hiding (1) ranks ahead of the bola goal (2), melee
     * (3), sleep (4), meetings (5) and greeting (7). The single target goal goes to field_6185,
     * the rest to field_6201. fenceGateGoal is kept in a field because method_6007, save, load and
     * removal call it directly.
     */
    @Override
    protected void method_5959() {
        this.field_6201.method_6277(0, new class_1347(this));
        this.field_6201.method_6277(0, new class_4255(this, true));
        this.fenceGateGoal = new HooliganFenceGateGoal(this);
        this.field_6201.method_6277(0, fenceGateGoal);
        this.field_6201.method_6277(1, new HooliganHideGoal());
        this.field_6201.method_6277(1, new class_1390(this));
        this.field_6201.method_6277(1, new class_1364(this));
        // Adults use this goal only while method_5809 is true; children use it whenever the base
        // goal allows.
        this.field_6201.method_6277(2, new class_1374(this, 1.1) {
            @Override
            public boolean method_6264() {
                return (method_5809() || !isAdultHooligan()) && super.method_6264();
            }
            @Override
            public boolean method_6266() {
                return (method_5809() || !isAdultHooligan()) && super.method_6266();
            }
        });
        // class_1548 entities are kept away from rather than fought, since canRetaliateAgainst
        // rejects them; starting the goal wakes the entity and locks it awake for 200 ticks.
        this.field_6201.method_6277(2, new class_1338<class_1548>(this, class_1548.class, 8.0F, 1.1, 1.3) {
            @Override
            public void method_6269() {
                leaveRestState();
                extendWakeLock(method_37908().method_8510(), COMBAT_WAKE_LOCK_TICKS);
                super.method_6269();
            }
        });
        // Placed ahead of melee, so a wild dragon in range draws a bola before any melee attack.
        this.field_6201.method_6277(2, new HooliganWildDragonBolaGoal());
        this.field_6201.method_6277(3, new HooliganMeleeGoal());
        this.field_6185.method_6277(1, new HooliganDefenseTargetGoal());
        this.field_6201.method_6277(4, new HooliganSleepGoal());
        this.field_6201.method_6277(5, new HooliganMeetingGoal());
        this.field_6201.method_6277(6, new class_1370(this, 0.72));
        this.field_6201.method_6277(7, new HooliganGreetingGoal());
        this.field_6201.method_6277(8, new class_1394(this, 0.62));
        this.field_6201.method_6277(9, new class_1361(this, class_1657.class, 8.0F));
        this.field_6201.method_6277(10, new class_1376(this));
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(DATA_RESTING, false);
        builder.method_56912(DATA_GREETING, false);
    }

    /**
     * While the move control reports ladder travel, it applies ladder facing and returns
     * travelAmount without calling super, so the base class does not turn the body.
     */
    @Override
    protected float method_6031(float bodyYaw, float travelAmount) {
        if (method_5962() instanceof HooliganMoveControl control && control.isTravellingOnLadder()) {
            control.applyLadderFacing();
            return travelAmount;
        }
        return super.method_6031(bodyYaw, travelAmount);
    }

    /**
     * Anchor and combat-origin upkeep runs before super so the base update sees them. 256.0 is 16
     * squared, so the combat origin is dropped once the entity has no target and is within 16
     * blocks of it.
     */
    @Override
    public void method_6007() {
        if (!method_37908().field_9236) {
            ensureVillageCenter();
            if (combatOrigin != null && method_5968() == null
                    && combatOrigin.method_10262(method_24515()) <= 256.0) {
                combatOrigin = null;
            }
        }
        super.method_6007();
        if (method_37908().field_9236) {
            return;
        }
        if (method_5962() instanceof HooliganMoveControl control) {
            control.applyLadderFacing();
        }
        sanitizeLoadout();
        fenceGateGoal.tickClosure();
        // The UUID hash staggers revalidation across entities. Example: if the hash modulo 200 is
        // 37, the call happens when field_6012 is 163, 363, 563 and so on.
        if ((field_6012 + Math.floorMod(method_5667().hashCode(), RESIDENCY_REVALIDATE_TICKS)) % RESIDENCY_REVALIDATE_TICKS == 0) {
            HooliganResidencyService.revalidate(this);
        }
        // With no combat origin the anchor is residencyCenter at radius 24; with one it is
        // combatOrigin at 36 while a target exists and 16 without, which lets the step above drop
        // the origin once back inside 16 blocks.
        method_18408(combatOrigin == null ? residencyCenter() : combatOrigin,
                combatOrigin == null ? HOME_ROAM_RADIUS : method_5968() == null ? 16 : 36);
        var level = method_37908();
        long gameTime = level.method_8510();
        if (archetype.isAdult()) {
            // Every 20 ticks adults report living players within 12 blocks to greetingMemory. The
            // squared-distance check removes players that are in the corners of the inflated box
            // but farther than 12 blocks.
            if (field_6012 % 20 == 0) {
                double greetingRadius = 12.0;
                List<UUID> nearbyPlayers = level.method_8390(class_1657.class,
                                method_5829().method_1014(greetingRadius),
                                candidate -> candidate.method_5805()
                                        && method_5858(candidate) <= greetingRadius * greetingRadius)
                        .stream()
                        .map(class_1297::method_5667)
                        .toList();
                greetingMemory.observe(gameTime, nearbyPlayers);
            }
            // The cooldown falls by one per adult server tick and stops at zero.
            if (bolaCooldownTicks > 0) {
                bolaCooldownTicks--;
            }
            // Health is re-applied before defense so regeneration compares against the current
            // maximum; restock runs last.
            updateConfiguredAdultHealth();
            tickAdultDefense(gameTime);
            tickRestock();
        } else {
            tickChildThreats(gameTime);
        }
    }

    /**
     * Covers entities that never received an assignment: their current block becomes the center on
     * the first server tick or save.
     */
    private void ensureVillageCenter() {
        if (!villageCenterAssigned) {
            assignVillage(method_24515());
        }
    }

    /**
     * With a target it keeps the entity awake, drops the target if it must disengage or may not be
     * fought, re-selects every 20 ticks, alerts the village at most every 20 ticks, and decides on
     * guarding. Without a target it guards only against projectiles, regenerates, and every 20
     * ticks takes the nearest threat within 16 blocks as target.
     */
    private void tickAdultDefense(long gameTime) {
        class_1309 target = method_5968();
        // A resting entity skips the projectile scan, so it never raises its shield while resting.
        class_1676 projectile = isResting() ? null : nearestIncomingProjectile();
        if (target != null) {
            extendWakeLock(gameTime, ACTIVE_THREAT_WAKE_LOCK_TICKS);
            leaveRestState();
            if (HooliganDefenseRules.mustDisengage(target.method_5805(), distanceToDefenseOrigin(target), 36)
                    || !canRetaliateAgainst(target)
                    || target instanceof class_1657 player && !isHostilePlayer(player)) {
                // 36 is the disengage distance from the defense origin; the target is cleared,
                // movement stopped and any item use ended before returning.
                method_5980(null);
                method_5942().method_6340();
                method_6021();
                return;
            }
            // Re-selection may swap to a better-scored candidate; the retaliation focus inside
            // chooseDefenseTarget keeps a recent attacker for 100 ticks.
            if (gameTime >= nextDefenseReviewTime) {
                class_1309 selected = chooseDefenseTarget(null);
                if (selected != null && selected != target) {
                    method_5980(selected);
                    target = selected;
                }
                nextDefenseReviewTime = gameTime + 20L;
            }
            lastCombatGameTime = gameTime;
            if (gameTime - lastVillageAlertGameTime >= 20L) {
                alertVillage(target);
                lastVillageAlertGameTime = gameTime;
            }
            // During the opening after its own swing, or while the guard is broken, projectiles do
            // not raise the shield; melee guarding is left to shouldGuardMelee with the same two
            // flags, the distance, field_6252 and the facing dot.
            boolean openingAttack = gameTime < attackOpeningUntilGameTime;
            boolean guardBroken = gameTime < guardBrokenUntilGameTime;
            boolean shouldGuard = (projectile != null && !openingAttack && !guardBroken)
                    || HooliganDefenseRules.shouldGuardMelee(openingAttack, guardBroken,
                            method_5739(target), target.field_6252, targetFacingDot(target));
            setGuarding(shouldGuard);
            return;
        }
        // Out of combat only the guard-break timer blocks projectile guarding; the attack opening
        // is ignored here.
        setGuarding(projectile != null && gameTime >= guardBrokenUntilGameTime);
        // Heals REGENERATION_AMOUNT every 20 ticks once REGENERATION_DELAY_TICKS have passed since
        // the last combat, and only while below maximum health.
        if (gameTime - lastCombatGameTime >= HooliganGameplayConstants.REGENERATION_DELAY_TICKS && field_6012 % 20 == 0 && method_6032() < method_6063()) {
            method_6025(HooliganGameplayConstants.REGENERATION_AMOUNT);
        }
        // This scan only starts a fight; the next tick takes the target branch above.
        if (gameTime >= nextDefenseReviewTime) {
            nextDefenseReviewTime = gameTime + 20L;
            nearestThreat(16.0).ifPresent(threat -> {
                leaveRestState();
                extendWakeLock(gameTime, ACTIVE_THREAT_WAKE_LOCK_TICKS);
                method_5980(threat);
                alertVillage(threat);
            });
        }
    }

    /**
     * While the bola is out the shield is never raised and any item use is ended. Guarding starts
     * only when no item is in use and the off hand holds a round shield; stopping ends item use
     * only if this method started it.
     */
    private void setGuarding(boolean guarding) {
        if (bolaTemporarilyEquipped) {
            method_6021();
            defenseGuarding = false;
            return;
        }
        if (guarding) {
            if (!method_6115() && RoundShieldVariants.isShield(method_6079())) {
                method_6019(class_1268.field_5810);
                defenseGuarding = true;
            }
        } else if (defenseGuarding) {
            if (method_6115()) {
                method_6021();
            }
            defenseGuarding = false;
        }
    }

    /**
     * Skips removed projectiles and those owned by this entity or an ally, and keeps those
     * HooliganDefenseRules.isIncomingProjectile judges to be approaching from their position
     * relative to the eyes and their velocity. The nearest is returned, and the head is turned
     * toward it as a side effect; null means nothing is incoming.
     */
    @Nullable
    private class_1676 nearestIncomingProjectile() {
        return method_37908().method_8390(class_1676.class,
                        method_5829().method_1014(PROJECTILE_GUARD_SCAN_RADIUS),
                        candidate -> {
                            class_1297 owner = candidate.method_24921();
                            if (candidate.method_31481() || owner == this || owner != null && method_5722(owner)) {
                                return false;
                            }
                            class_243 relative = candidate.method_19538().method_1035(method_33571());
                            class_243 velocity = candidate.method_18798();
                            return HooliganDefenseRules.isIncomingProjectile(relative.field_1352, relative.field_1351,
                                    relative.field_1350, velocity.field_1352, velocity.field_1351, velocity.field_1350);
                        }).stream()
                .min(Comparator.comparingDouble(this::method_5858))
                .map(projectile -> {
                    method_5988().method_6226(projectile, 90.0f, 90.0f);
                    return projectile;
                })
                .orElse(null);
    }

    /**
     * Both vectors are flattened to the horizontal plane and normalized: the target's method_5720
     * direction and the vector from this entity to the target. The dot product runs from -1 to 1;
     * a target looking back along that vector toward this entity gives -1, one looking the same
     * way gives 1.
     */
    private double targetFacingDot(class_1309 target) {
        class_243 targetFacing = target.method_5720().method_18805(1.0, 0.0, 1.0).method_1029();
        class_243 towardDefender = target.method_19538().method_1035(method_19538())
                .method_18805(1.0, 0.0, 1.0).method_1029();
        return targetFacing.method_1026(towardDefender);
    }

    /**
     * Children never keep a target. Every 10 ticks the nearest threat within 16 blocks starts or
     * extends hiding, records where the threat stands and alerts adults nearby.
     */
    private void tickChildThreats(long gameTime) {
        if (method_5968() != null) {
            method_5980(null);
        }
        if (field_6012 % 10 == 0) {
            nearestThreat(16.0).ifPresent(threat -> {
                enterHideState(gameTime);
                lastThreatPosition = threat.method_19538();
                alertVillage(threat);
            });
        }
        // The method_5660 flag stays set only while hiding or resting.
        if (!isHiding() && !isResting()) {
            method_5660(false);
        }
    }

    /**
     * The slot is day * restocksPerDay + timeOfDay * restocksPerDay / 24000, so with one restock
     * per day it is the day number. Example: day time 50,000 gives day 2, time of day 2,000, slot
     * 2. Both active and deferred offers are restocked when the slot rises; if day time goes back,
     * nothing happens until the old slot is passed.
     */
    private void tickRestock() {
        int restocksPerDay = 1;
        if (restocksPerDay <= 0) {
            return;
        }
        long dayTime = method_37908().method_8532();
        long day = Math.floorDiv(dayTime, 24_000L);
        long timeOfDay = Math.floorMod(dayTime, 24_000L);
        long scheduledSlot = day * restocksPerDay + timeOfDay * restocksPerDay / 24_000L;
        if (lastRestockSlot == Long.MIN_VALUE) {
            lastRestockSlot = scheduledSlot;
        } else if (scheduledSlot > lastRestockSlot) {
            method_8264().forEach(class_1914::method_19275);
            deferredIslandMapOffers.forEach(class_1914::method_19275);
            lastRestockSlot = scheduledSlot;
        }
    }

    /**
     * Keeps the health fraction when the configured maximum changes. Example: 15 of 30 health with
     * a configured 40 becomes 20 of 40. A zero maximum counts as full health, and at least 1
     * health is kept.
     */
    private void updateConfiguredAdultHealth() {
        double configured = HooliganGameplayConstants.ADULT_HEALTH;
        if (configuredAdultHealth == configured) {
            return;
        }
        class_1324 health = method_5996(class_5134.field_23716);
        if (health == null) {
            return;
        }
        float healthFraction = method_6063() <= 0.0f ? 1.0f : method_6032() / method_6063();
        health.method_6192(configured);
        method_6033(Math.max(1.0f, method_6063() * healthFraction));
        configuredAdultHealth = configured;
    }

    /**
     * Adults proactively take on class_1588 mobs and players still in hostility memory, and only
     * within the detection limits of 16 blocks from this entity and 28 from the defense origin as
     * judged by mayDetect.
     */
    private boolean canProactivelyDefendAgainst(class_1309 candidate) {
        return isAdultHooligan()
                && (candidate instanceof class_1588 || candidate instanceof class_1657 player && isHostilePlayer(player))
                && canRetaliateAgainst(candidate)
                && HooliganDefenseRules.mayDetect(true, isResting(), method_5739(candidate),
                        distanceToDefenseOrigin(candidate), 16, 28);
    }

    /**
     * Combines the dragon-specific rule in HooliganDefenseRules with the same 16 and 28 detection
     * limits used for other proactive targets.
     */
    private boolean isWildDragonDefenseTarget(class_1309 candidate) {
        boolean sameOwner = method_5722(candidate);
        return HooliganDefenseRules.isWildDragonDefenseTarget(isAdultHooligan(), BdaDragonTargeting.isBdaDragon(candidate),
                candidate.method_5805(), BdaDragonTargeting.isTamedOrOwned(candidate),
                BdaDragonTargeting.isTamedOrOwned(candidate), sameOwner)
                && HooliganDefenseRules.mayDetect(true, isResting(), method_5739(candidate),
                        distanceToDefenseOrigin(candidate), 16, 28);
    }

    /**
     * A BDA dragon counts as a threat when it is wild or DragonFearSystem says it threatens
     * defenders, and only while alive and not an ally under method_5722.
     */
    private boolean isWildDragonThreat(class_1309 candidate) {
        return BdaDragonTargeting.isBdaDragon(candidate)
                && (BdaDragonTargeting.isWildBdaDragon(candidate)
                        || candidate instanceof class_1308 dragon && DragonFearSystem.threatensDefenders(dragon))
                && candidate.method_5805() && !method_5722(candidate);
    }

    /**
     * The parameter retaliationTarget shadows the field, which is read as this.retaliationTarget.
     * If the current target is still valid and is the recent attacker within its focus window, it
     * is kept. Otherwise candidates are living entities within 16 blocks that pass the proactive
     * or wild-dragon test and method_6369, plus the valid current target and the passed attacker
     * if within 28 blocks of the defense origin. The lowest engagementScore wins, and method_5628
     * breaks ties; no candidate gives null.
     */
    @Nullable
    private class_1309 chooseDefenseTarget(@Nullable class_1309 retaliationTarget) {
        class_1309 currentTarget = method_5968();
        boolean currentIsValidThreat = currentTarget != null && canRetaliateAgainst(currentTarget)
                && (!(currentTarget instanceof class_1657 currentPlayer) || isHostilePlayer(currentPlayer))
                && !HooliganDefenseRules.mustDisengage(currentTarget.method_5805(),
                distanceToDefenseOrigin(currentTarget), 36);
        long gameTime = method_37908().method_8510();
        if (currentIsValidThreat && currentTarget.method_5667().equals(this.retaliationTarget)
                && gameTime < retaliationFocusUntil) {
            return currentTarget;
        }
        List<class_1309> candidates = new ArrayList<>(method_37908().method_8390(
                class_1309.class,
                method_5829().method_1014(16.0),
                candidate -> (canProactivelyDefendAgainst(candidate) || isWildDragonDefenseTarget(candidate))
                        && method_5985().method_6369(candidate)));
        if (currentIsValidThreat && !candidates.contains(currentTarget)) {
            candidates.add(currentTarget);
        }
        if (retaliationTarget != null && canRetaliateAgainst(retaliationTarget)
                && (!(retaliationTarget instanceof class_1657 player) || isHostilePlayer(player))
                && distanceToDefenseOrigin(retaliationTarget) <= 28.0
                && !candidates.contains(retaliationTarget)) {
            candidates.add(retaliationTarget);
        }
        List<HooliganEntity> villagers = method_37908().method_8390(
                HooliganEntity.class,
                method_5829().method_1014(24.0),
                candidate -> candidate != this && candidate.method_5805() && candidate.isAdultHooligan());
        return candidates.stream()
                .min(Comparator.comparingDouble((class_1309 candidate) -> {
                    // assigned counts other live adult hooligans within 24 blocks already
                    // targeting this candidate, which lets engagementScore spread defenders across
                    // threats.
                    int assigned = (int) villagers.stream()
                            .filter(villager -> villager.method_5968() == candidate).count();
                    boolean trackingCurrent = candidate == currentTarget;
                    boolean singlePlayer = candidate instanceof class_1657;
                    class_1309 candidateTarget = candidate instanceof class_1308 mob ? mob.method_5968() : null;
                    boolean attackingAdult = candidateTarget == this;
                    boolean attackingChild = candidateTarget instanceof HooliganEntity otherVillager
                            && !otherVillager.isAdultHooligan();
                    return HooliganDefenseRules.engagementScore(method_5739(candidate), assigned,
                            trackingCurrent, attackingAdult, attackingChild, singlePlayer);
                }).thenComparingInt(class_1297::method_5628))
                .orElse(null);
    }

    /**
     * Excludes the dead, class_1548, allies, players for whom method_7337 or method_7325 holds,
     * and any BDA dragon that is not a wild threat.
     */
    private boolean canRetaliateAgainst(class_1309 target) {
        return target.method_5805() && !(target instanceof class_1548) && !method_5722(target)
                && !(target instanceof class_1657 player && (player.method_7337() || player.method_7325()))
                && (!BdaDragonTargeting.isBdaDragon(target) || isWildDragonThreat(target));
    }

    /**
     * Hostility is checked against the current game time, so an expired entry no longer counts.
     */
    private boolean isHostilePlayer(class_1657 player) {
        return canRetaliateAgainst(player)
                && hostilePlayers.contains(player.method_5667(), method_37908().method_8510());
    }

    /**
     * The box query admits class_1588 mobs, wild dragon threats and hostile players. The second
     * filter lets class_1548 through even though canRetaliateAgainst rejects it, so such an entity
     * can still count as a threat for hiding and for maySleepNow. It also caps the distance at 28
     * blocks from the defense origin, and the nearest remaining threat is returned.
     */
    private Optional<class_1309> nearestThreat(double range) {
        List<class_1309> threats = method_37908().method_8390(
                class_1309.class,
                method_5829().method_1014(range),
                candidate -> candidate instanceof class_1588
                        || isWildDragonThreat(candidate)
                        || candidate instanceof class_1657 player && isHostilePlayer(player))
                .stream()
                .filter(candidate -> (candidate instanceof class_1548 || canRetaliateAgainst(candidate))
                        && method_5858(candidate) <= range * range
                        && distanceToDefenseOrigin(candidate) <= 28.0
                        && method_5985().method_6369(candidate))
                .toList();
        return threats.stream().min(Comparator.comparingDouble(this::method_5858));
    }

    /**
     * Looks for hooligans 24 blocks around horizontally and 8 vertically, and the result includes
     * this entity; mayAssist then limits helpers to ASSIST_RADIUS. Player hostility is copied with
     * this entity's expiry. Children hide and record the threat, while adults act only if the
     * threat is within 28 blocks of their own defense origin and is not a tame dragon. Those
     * adults are woken, and if they have no target they choose one with the threat passed in as
     * attacker.
     */
    private void alertVillage(class_1309 threat) {
        if (!canRetaliateAgainst(threat)
                || threat instanceof class_1657 player && !isHostilePlayer(player)) {
            return;
        }
        double alertRange = 24.0;
        class_238 villageBounds = method_5829().method_1009(alertRange, 8.0, alertRange);
        List<HooliganEntity> nearbyVillagers = method_37908().method_8390(
                HooliganEntity.class, villageBounds, class_1297::method_5805);
        for (HooliganEntity villager : nearbyVillagers) {
            if (!HooliganDefenseRules.mayAssist(method_5739(villager), HooliganGameplayConstants.ASSIST_RADIUS)) {
                continue;
            }
            long assistedAt = method_37908().method_8510();
            if (threat instanceof class_1657 player) {
                villager.hostilePlayers.rememberUntil(player.method_5667(),
                        hostilePlayers.expiresAt(player.method_5667()), assistedAt);
            }
            if (villager.archetype.isChild()) {
                villager.enterHideState(method_37908().method_8510());
                villager.lastThreatPosition = threat.method_19538();
            } else if (villager.distanceToDefenseOrigin(threat) <= 28.0
                    && (!BdaDragonTargeting.isBdaDragon(threat) || villager.isWildDragonThreat(threat))) {
                villager.extendWakeLock(assistedAt, COMBAT_WAKE_LOCK_TICKS);
                villager.leaveRestState();
                if (villager.method_5968() == null) {
                    class_1309 assistedTarget = villager.chooseDefenseTarget(threat);
                    if (assistedTarget != null) {
                        villager.method_5980(assistedTarget);
                    }
                }
            }
        }
    }

    /**
     * Outside combat the origin is the entity's own block, so origin distances equal distance from
     * the entity itself.
     */
    private class_2338 defenseOrigin() {
        return combatOrigin == null ? method_24515() : combatOrigin;
    }

    /**
     * Straight-line distance in blocks between the two block positions.
     */
    private double distanceToDefenseOrigin(class_1297 entity) {
        return Math.sqrt(defenseOrigin().method_10262(entity.method_24515()));
    }

    /**
     * Math.max keeps the later deadline, so repeated alerts extend hiding but never shorten it.
     */
    private void enterHideState(long gameTime) {
        alertUntilGameTime = Math.max(alertUntilGameTime, gameTime + ALERT_HOLD_TICKS);
        extendWakeLock(gameTime, ALERT_HOLD_TICKS);
        leaveRestState();
    }

    /**
     * Only children hide; adults return false even after an alert.
     */
    private boolean isHiding() {
        return archetype != null && archetype.isChild() && method_37908().method_8510() < alertUntilGameTime;
    }

    private boolean isResting() {
        return field_6011.method_12789(DATA_RESTING);
    }

    /**
     * Reads the same synced flag as the private isResting, for callers outside this class.
     */
    public boolean isVisuallyResting() {
        return field_6011.method_12789(DATA_RESTING);
    }

    public boolean isGreeting() {
        return field_6011.method_12789(DATA_GREETING);
    }

    /**
     * Paired with the override below so DATA_RESTING follows the base-class calls the sleep goal
     * makes with the bed position.
     */
    @Override
    public void method_18403(class_2338 pos) {
        super.method_18403(pos);
        field_6011.method_12778(DATA_RESTING, true);
    }

    @Override
    public void method_18400() {
        super.method_18400();
        field_6011.method_12778(DATA_RESTING, false);
    }

    /**
     * Wakes the entity and keeps it awake for 100 ticks so the sleep goal does not put it straight
     * back to bed.
     */
    public void wakeForBedUse() {
        leaveRestState();
        extendWakeLock(method_37908().method_8510(), 100);
    }

    /**
     * Rest without a bed block: navigation stops, restingWithoutBed records the mode, and the
     * synced flag is raised as for bed rest.
     */
    private void enterBedlessRestState() {
        method_5942().method_6340();
        this.restingWithoutBed = true;
        field_6011.method_12778(DATA_RESTING, true);
        method_5660(true);
    }

    /**
     * Bed rest is ended through method_18400 only if method_6113 reports it. The method_5660 flag
     * is cleared only when not hiding, so a hiding child keeps the flag the hide goal set.
     */
    private void leaveRestState() {
        if (method_6113()) {
            method_18400();
        }
        this.restingWithoutBed = false;
        field_6011.method_12778(DATA_RESTING, false);
        if (!isHiding()) {
            method_5660(false);
        }
    }

    /**
     * Never shortens an existing lock; a negative duration counts as zero.
     */
    private void extendWakeLock(long gameTime, int duration) {
        wakeLockUntilGameTime = Math.max(wakeLockUntilGameTime, gameTime + Math.max(0, duration));
    }

    /**
     * Besides the liquid and method_5765 checks, HooliganDefenseRules.mayReturnToBed weighs the
     * day state, method_18009, a current target, hiding, method_5809, the retaliation focus and
     * any threat within 16 blocks. Any still-running wake lock also forbids sleep.
     */
    private boolean maySleepNow() {
        return !method_5816() && !method_5771() && !method_5765()
                && HooliganDefenseRules.mayReturnToBed(method_37908().method_23886(), method_18009(),
                        method_5968() != null, isHiding(), method_5809(),
                        method_37908().method_8510() < retaliationFocusUntil,
                        nearestThreat(16.0).isPresent())
                && method_37908().method_8510() >= wakeLockUntilGameTime;
    }

    /**
     * Ensures an assignment first, then returns the bed, which may be null.
     */
    @Nullable
    private class_2338 shelterPosition() {
        HooliganResidencyService.ensureAssignment(this);
        return assignedBed;
    }

    /**
     * With neither bed nor rest slot, a nearby unassigned bed is searched for at most once per 200
     * ticks. The bed is preferred over the rest slot, and null means no rest place at all.
     */
    @Nullable
    private class_2338 restDestination() {
        HooliganResidencyService.ensureAssignment(this);
        if (assignedBed == null && assignedRestSlot == null
                && method_37908().method_8510() >= nextUnassignedBedSearch) {
            nextUnassignedBedSearch = method_37908().method_8510() + RESIDENCY_REVALIDATE_TICKS;
            HooliganResidencyService.claimNearbyUnassignedBed(this);
        }
        return assignedBed != null ? assignedBed : assignedRestSlot;
    }

    /**
     * Fallback order for a child's shelter: bed, rest slot, interior door, then home; null only
     * when no home is assigned.
     */
    @Nullable
    private class_2338 hidingDestination() {
        HooliganResidencyService.ensureAssignment(this);
        if (assignedBed != null) {
            return assignedBed;
        }
        if (assignedRestSlot != null) {
            return assignedRestSlot;
        }
        if (interiorDoor != null) {
            return interiorDoor;
        }
        return assignedHome;
    }

    /**
     * Without both doors the destination is reached directly. Inside, the route starts at the
     * interior door; outside, it goes exterior door, interior door, destination.
     */
    private List<class_2338> routeIntoResidence(class_2338 destination) {
        if (exteriorDoor == null || interiorDoor == null) {
            return List.of(destination);
        }
        if (isInsideResidence()) {
            return List.of(interiorDoor, destination);
        }
        return List.of(exteriorDoor, interiorDoor, destination);
    }

    /**
     * Counts as inside when closer to the interior door than to the exterior door and within
     * squared distance 32 of the home block, about 5.7 blocks.
     */
    private boolean isInsideResidence() {
        return assignedHome != null && exteriorDoor != null && interiorDoor != null
                && method_5649(interiorDoor.method_10263() + 0.5, interiorDoor.method_10264(), interiorDoor.method_10260() + 0.5)
                        < method_5649(exteriorDoor.method_10263() + 0.5, exteriorDoor.method_10264(), exteriorDoor.method_10260() + 0.5)
                && method_24515().method_10262(assignedHome) < 32.0;
    }

    /**
     * The home when assigned, else the village center.
     */
    private class_2338 residencyCenter() {
        return assignedHome == null ? villageCenter : assignedHome;
    }

    /**
     * Weapon and shield variant come from the UUID bits, so an entity built again with the same
     * UUID gets the same choice as long as HooliganEquipmentRules keeps its selection.
     */
    private void equipAdultLoadout() {
        UUID identity = method_5667();
        persistentPrimaryWeapon = HooliganEquipmentRules.selectPrimaryWeapon(
                identity.getMostSignificantBits(), identity.getLeastSignificantBits());
        persistentShield = new class_1799(BDAItems.roundShield(
                HooliganEquipmentRules.selectShieldVariant(identity.getMostSignificantBits(),
                        identity.getLeastSignificantBits())));
        secondaryBolas = new class_1799(BDAItems.HOOLIGAN_BOLAS.get());
        restorePersistentLoadout();
        method_5946(class_1304.field_6173, 0.0f);
        method_5946(class_1304.field_6171, 0.0f);
    }

    /**
     * Only the hand slots change; the persistent stacks are left intact, so
     * restorePersistentLoadout can put the primary weapon back when the bola goal stops.
     */
    private void equipBolaTemporarily() {
        if (!isAdultHooligan() || secondaryBolas.method_7960()) {
            return;
        }
        sanitizeAdultLoadout();
        method_6021();
        bolaTemporarilyEquipped = true;
        method_5673(class_1304.field_6173, secondaryBolas.method_7972());
        method_5673(class_1304.field_6171, persistentShield.method_7972());
    }

    /**
     * Children are cleared instead; for adults the persistent stacks are repaired first and copies
     * placed in both hands.
     */
    private void restorePersistentLoadout() {
        if (!isAdultHooligan()) {
            clearChildLoadout();
            return;
        }
        ensurePersistentAdultEquipment();
        bolaTemporarilyEquipped = false;
        method_5673(class_1304.field_6173, persistentPrimaryWeapon.method_7972());
        method_5673(class_1304.field_6171, persistentShield.method_7972());
    }

    /**
     * Runs every server tick and before saving, so slots changed from outside are corrected or,
     * for a valid weapon, adopted.
     */
    private void sanitizeLoadout() {
        if (!isAdultHooligan()) {
            clearChildLoadout();
            return;
        }
        sanitizeAdultLoadout();
    }

    /**
     * While the bola is out the main hand is forced back to bolas. Otherwise an acceptable weapon
     * in hand becomes the new persistent weapon, and anything else is replaced by a copy of it. A
     * shield in the off hand is migrated and stored, and the slot is rewritten only when migrate
     * returned a different stack instance.
     */
    private void sanitizeAdultLoadout() {
        ensurePersistentAdultEquipment();
        class_1799 mainHand = method_6047();
        if (bolaTemporarilyEquipped) {
            if (!mainHand.method_31574(BDAItems.HOOLIGAN_BOLAS.get())) {
                method_5673(class_1304.field_6173, secondaryBolas.method_7972());
            }
        } else if (HooliganEquipmentRules.mayBePrimaryWeapon(mainHand.method_7909())) {
            persistentPrimaryWeapon = mainHand.method_7972();
        } else {
            method_5673(class_1304.field_6173, persistentPrimaryWeapon.method_7972());
        }
        if (RoundShieldVariants.isShield(method_6079())) {
            class_1799 shield = RoundShieldVariants.migrate(method_6079());
            persistentShield = shield.method_7972();
            if (shield != method_6079()) {
                method_5673(class_1304.field_6171, shield);
            }
        } else {
            method_5673(class_1304.field_6171, persistentShield.method_7972());
        }
    }

    /**
     * Replaces any persistent stack that is not valid: the weapon and shield from UUID-derived
     * choices, the bolas with a fresh stack. A valid shield still passes through
     * RoundShieldVariants.migrate.
     */
    private void ensurePersistentAdultEquipment() {
        UUID identity = method_5667();
        if (!HooliganEquipmentRules.mayBePrimaryWeapon(persistentPrimaryWeapon.method_7909())) {
            persistentPrimaryWeapon = HooliganEquipmentRules.selectPrimaryWeapon(
                    identity.getMostSignificantBits(), identity.getLeastSignificantBits());
        }
        if (!RoundShieldVariants.isShield(persistentShield)) {
            persistentShield = new class_1799(BDAItems.roundShield(
                    HooliganEquipmentRules.selectShieldVariant(identity.getMostSignificantBits(),
                            identity.getLeastSignificantBits())));
        } else {
            persistentShield = RoundShieldVariants.migrate(persistentShield);
        }
        if (!secondaryBolas.method_31574(BDAItems.HOOLIGAN_BOLAS.get())) {
            secondaryBolas = new class_1799(BDAItems.HOOLIGAN_BOLAS.get());
        }
    }

    /**
     * Empties the persistent stacks and the cooldown, and touches hand slots only when they hold
     * something.
     */
    private void clearChildLoadout() {
        bolaTemporarilyEquipped = false;
        persistentPrimaryWeapon = class_1799.field_8037;
        persistentShield = class_1799.field_8037;
        secondaryBolas = class_1799.field_8037;
        bolaCooldownTicks = 0;
        if (!method_6047().method_7960()) {
            method_5673(class_1304.field_6173, class_1799.field_8037);
        }
        if (!method_6079().method_7960()) {
            method_5673(class_1304.field_6171, class_1799.field_8037);
        }
        method_5946(class_1304.field_6173, 0.0f);
        method_5946(class_1304.field_6171, 0.0f);
    }

    /**
     * Returns a copy, so callers cannot change the persistent stack.
     */
    public class_1799 persistentPrimaryWeapon() {
        return persistentPrimaryWeapon.method_7972();
    }

    public int persistentShieldVariant() {
        return RoundShieldVariants.get(persistentShield);
    }

    public boolean hasSecondaryBolas() {
        return isAdultHooligan() && !secondaryBolas.method_7960();
    }

    public boolean isBolaTemporarilyEquipped() {
        return bolaTemporarilyEquipped && method_6047().method_31574(BDAItems.HOOLIGAN_BOLAS.get());
    }

    /**
     * Only wild dragon threats are recorded; a hit also raises the cooldown to at least 160 ticks,
     * the longer of the two cooldowns.
     */
    public void confirmBolaCollision(class_1309 target) {
        if (!method_37908().field_9236 && isWildDragonThreat(target)) {
            lastConfirmedBolaTarget = target.method_5667();
            lastConfirmedBolaGameTime = method_37908().method_8510();
            bolaCooldownTicks = Math.max(bolaCooldownTicks, 160);
        }
    }

    /**
     * True only for the same UUID and within BOLA_HIT_MEMORY_TICKS of the recorded hit, inclusive.
     */
    public boolean hasRecentlyConfirmedBolaCollision(class_1309 target) {
        return lastConfirmedBolaTarget != null
                && lastConfirmedBolaTarget.equals(target.method_5667())
                && method_37908().method_8510() - lastConfirmedBolaGameTime <= HooliganGameplayConstants.BOLA_HIT_MEMORY_TICKS;
    }

    /**
     * Fails before spawning unless on a class_3218 world and the dragon is still a valid, sensed
     * wild threat. The stack is one copy of the bolas, so the persistent stack is not used up.
     */
    private boolean launchBolaAt(class_1309 target) {
        if (!(method_37908() instanceof class_3218 world) || !method_18395(target)
                || !isWildDragonThreat(target) || !method_5985().method_6369(target)) {
            return false;
        }
        BolasProjectile projectile = new BolasProjectile(world, this);
        projectile.method_16940(secondaryBolas.method_46651(1));
        class_243 eye = projectile.method_19538();
        HooliganDefenseRules.ProjectileAim aim = bolaAimFrom(eye, target);
        // Flight time is clamped to at least 1 so the division cannot blow up. Example: an aim
        // point 10 blocks from the projectile with flightTicks 5 gives a velocity of 2 blocks per
        // tick toward it, whose length is passed as the fourth argument with zero as the fifth.
        double flightTicks = Math.max(1.0, aim.flightTicks());
        class_243 rawAim = new class_243(aim.x(), aim.y(), aim.z());
        class_243 standardVelocity = rawAim.method_1020(eye).method_1021(1.0 / flightTicks);
        projectile.method_7485(standardVelocity.field_1352, standardVelocity.field_1351,
                standardVelocity.field_1350, (float) standardVelocity.method_1033(), 0.0f);
        // A false return makes the bola goal retry on a later tick instead of completing.
        if (!world.method_8649(projectile)) {
            return false;
        }
        world.method_43275(this, class_5712.field_28161, method_19538());
        method_6104(class_1268.field_5808);
        method_5783(class_3417.field_14873, 0.9f, 0.9f + field_5974.method_43057() * 0.2f);
        return true;
    }

    /**
     * Used both for turning the head in the bola goal and for the launch itself, so the look
     * direction and the throw share one lead calculation.
     */
    private HooliganDefenseRules.ProjectileAim bolaAimFrom(class_243 eye, class_1309 target) {
        class_243 targetCenter = target.method_5829().method_1005();
        class_243 targetVelocity = target.method_18798();
        // Lead the target's bounding-box center by its current velocity.
        return HooliganDefenseRules.leadProjectile(eye.field_1352, eye.field_1351, eye.field_1350,
                targetCenter.field_1352, targetCenter.field_1351, targetCenter.field_1350,
                targetVelocity.field_1352, targetVelocity.field_1351, targetVelocity.field_1350,
                2.0, 0.03, 18.0);
    }

    /**
     * A hit counts as combat when super reports damage, or when method_6039 holds and the amount
     * is positive. Every counted hit wakes the entity and locks it awake for 200 ticks. A
     * non-retaliable attacker stops here; otherwise players are marked hostile, the attacker gets
     * a 100-tick retaliation focus, adults target it, children hide, and the village is alerted.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        boolean damaged = super.method_5643(source, amount);
        if (!method_37908().field_9236 && (damaged || method_6039() && amount > 0.0f)) {
            long gameTime = method_37908().method_8510();
            lastCombatGameTime = gameTime;
            extendWakeLock(gameTime, COMBAT_WAKE_LOCK_TICKS);
            leaveRestState();
            if (source.method_5529() instanceof class_1309 attacker) {
                if (!canRetaliateAgainst(attacker)) {
                    return damaged;
                }
                if (attacker instanceof class_1657 player) {
                    hostilePlayers.attackedBy(player.method_5667(), gameTime);
                }
                lastThreatPosition = attacker.method_19538();
                retaliationTarget = attacker.method_5667();
                retaliationFocusUntil = gameTime + 100L;
                if (archetype.isAdult()) {
                    method_5980(attacker);
                } else if (archetype.isChild()) {
                    enterHideState(method_37908().method_8510());
                }
                alertVillage(attacker);
            }
        }
        return damaged;
    }

    /**
     * Hits under 3 damage leave the shield untouched; larger ones cost 1 + floor(amount). Example:
     * 7.5 damage costs 8 durability.
     */
    @Override
    public void method_6056(float damageAmount) {
        class_1799 shield = method_6030();
        if (damageAmount < 3.0f || !RoundShieldVariants.isShield(shield)) {
            return;
        }
        shield.method_7970(1 + (int) java.lang.Math.floor(damageAmount), this,
                class_1309.method_56079(method_6058()));
    }

    /**
     * When the attacker satisfies method_42149, the guard is broken for 100 ticks. The attack
     * opening is set to the same deadline, so neither projectile nor melee guarding resumes early,
     * and any item use is ended.
     */
    @Override
    protected void method_6090(class_1309 attacker) {
        super.method_6090(attacker);
        if (method_37908().field_9236 || !attacker.method_42149()) {
            return;
        }
        long gameTime = method_37908().method_8510();
        guardBrokenUntilGameTime = gameTime + AXE_GUARD_BREAK_TICKS;
        attackOpeningUntilGameTime = guardBrokenUntilGameTime;
        method_6021();
        method_5783(class_3417.field_15239, 0.8f, 0.8f + field_5974.method_43057() * 0.4f);
    }

    /**
     * All hooligans and tamed or owned BDA dragons count as allies, which keeps them out of
     * targeting, retaliation and the projectile guard.
     */
    @Override
    public boolean method_5722(class_1297 other) {
        return other instanceof HooliganEntity
                || BdaDragonTargeting.isBdaDragon(other) && BdaDragonTargeting.isTamedOrOwned(other)
                || super.method_5722(other);
    }

    /**
     * Children, non-retaliable entities and players not in hostility memory are turned into a null
     * target. For a real target the first combat origin is fixed and widened to 36 blocks,
     * greeting ends, null goes to method_8259 and rest is left.
     */
    @Override
    public void method_5980(@Nullable class_1309 target) {
        if (target != null && (archetype != null && archetype.isChild()
                || !canRetaliateAgainst(target)
                || target instanceof class_1657 player && !isHostilePlayer(player))) {
            super.method_5980(null);
            return;
        }
        if (target != null) {
            if (combatOrigin == null) {
                combatOrigin = method_24515().method_10062();
            }
            method_18408(combatOrigin, 36);
            field_6011.method_12778(DATA_GREETING, false);
            method_8259(null);
            leaveRestState();
        }
        super.method_5980(target);
    }

    /**
     * Adds the hooligan rules on top of super: adult, not resting, retaliable, and players only
     * while hostile.
     */
    @Override
    public boolean method_18395(class_1309 target) {
        return isAdultHooligan() && !isResting() && canRetaliateAgainst(target)
                && (!(target instanceof class_1657 player) || isHostilePlayer(player))
                && super.method_18395(target);
    }

    /**
     * The attack animation plays only when the attack actually went through.
     */
    @Override
    public boolean method_6121(class_1297 target) {
        boolean attacked = isAdultHooligan() && target instanceof class_1309 living
                && method_18395(living)
                && super.method_6121(target);
        if (attacked) {
            HooliganAnimations.attack(this);
        }
        return attacked;
    }

    /**
     * Children, spawn-egg items of type class_1826, dead entities and method_18009 fall through to
     * super. Resting, fighting or being hostile to the player gets the method_20507(40) reaction
     * with no trade. Otherwise offers are prepared on the server and the menu opens only if at
     * least one exists.
     */
    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 held = player.method_5998(hand);
        if (!archetype.isAdult() || held.method_7909() instanceof class_1826 || !method_5805() || method_18009()) {
            return super.method_5992(player, hand);
        }
        if (hand == class_1268.field_5808) {
            player.method_7281(class_3468.field_15384);
        }
        if (isResting() || method_5968() != null || isHostilePlayer(player)) {
            this.method_20507(40);
            return class_1269.method_29236(method_37908().field_9236);
        }
        if (!method_37908().field_9236) {
            prepareTradeOffers();
            if (!method_8264().isEmpty()) {
                this.method_8259(player);
                this.method_17449(player, this.method_5476(), 1);
            } else {
                return class_1269.field_21466;
            }
        }
        return class_1269.method_29236(method_37908().field_9236);
    }

    /**
     * Opens HooliganMerchantMenu; the offers are sent only if the menu opened and the list is not
     * empty.
     */
    @Override
    public void method_17449(class_1657 player, class_2561 title, int level) {
        OptionalInt id = player.method_17355(new class_747((containerId, inventory, tradePlayer) ->
                new HooliganMerchantMenu(containerId, inventory, this), title));
        if (id.isEmpty() || this.method_8264().isEmpty()) {
            return;
        }
        player.method_17354(id.getAsInt(), this.method_8264(), level,
                this.method_19269(), this.method_19270(), this.method_20708());
    }

    /**
     * Builds the first offers for adults. The chart definition is left out because it needs an
     * island map from the world, and prepareTradeOffers adds it later. Fresh entities are stamped
     * current so no migration replays.
     */
    @Override
    protected void method_7237() {
        if (archetype == null || !archetype.isAdult()) {
            return;
        }
        selectedTradeDefinitions().stream()
                .filter(definition -> !definition.id().equals("red_death_chart"))
                .map(definition -> HooliganTradePool.createOffer(definition, 100))
                .forEach(method_8264()::add);
        HooliganResourceTrades.addMissing(method_8264(), resourcePurchaseSeed());
        this.tradeSchemaVersion = CURRENT_TRADE_SCHEMA;
    }

    /**
     * Server-only and adults only. Schema-gated steps run in ascending version order, while the
     * round shield conversion runs on every call. Chart offers whose item is already a valid chart
     * map are kept. Others get a fresh island map or, if none can be made, move to
     * deferredIslandMapOffers, with the loop running backward so removal does not skip entries.
     */
    public void prepareTradeOffers() {
        if (!(method_37908() instanceof class_3218 world) || !archetype.isAdult()) {
            return;
        }
        class_1916 offers = method_8264();
        if (tradeSchemaVersion < RANDOM_FOOD_TRADE_SCHEMA) {
            HooliganTradePool.migrateFoodOffers(offers, selectedTradeDefinitions(true),
                    this.method_56673());
        }
        if (tradeSchemaVersion < RESOURCE_PURCHASE_TRADE_SCHEMA) {
            HooliganResourceTrades.addMissing(offers, resourcePurchaseSeed());
        }
        if (tradeSchemaVersion < EASIER_PURCHASE_TRADE_SCHEMA) {
            HooliganResourceTrades.repriceSavedPurchases(offers, this.method_56673());
        }
        for (int index = 0; index < offers.size(); index++) {
            offers.set(index, HooliganTradePool.migrateLegacyRoundShieldOffer(
                    offers.get(index), this.method_56673()));
        }
        if (tradeSchemaVersion < CUSTOM_DRAGON_SADDLE_TRADE_SCHEMA) {
            for (int index = offers.size() - 1; index >= 0; index--) {
                class_1914 offer = offers.get(index);
                if (HooliganTradePool.isLegacyVanillaSaddleOffer(offer)) {
                    offers.set(index, HooliganTradePool.migrateLegacyDragonSaddleOffer(offer));
                }
            }
        }
        if (tradeSchemaVersion < AFFORDABLE_DRAGON_SADDLE_TRADE_SCHEMA) {
            HooliganTradePool.repriceSavedDragonSaddles(offers, 100, this.method_56673());
        }
        for (int index = offers.size() - 1; index >= 0; index--) {
            class_1914 offer = offers.get(index);
            if (!HooliganTradePool.isRedDeathChartOffer(offer)) {
                continue;
            }
            if (HooliganTradePool.isRedDeathChartPresentation(offer.method_8250())
                    && class_1806.method_8001(offer.method_8250(), world) != null) {
                continue;
            }
            java.util.Optional<class_1799> island = RedDeathMapServerService.createIslandMap(world);
            if (island.isPresent()) {
                offers.set(index, HooliganTradePool.migrateLegacyRedDeathChartOffer(
                        offer, island.get(), this.method_56673()));
            } else {
                deferredIslandMapOffers.add(offers.remove(index));
            }
        }
        // Deferred offers return from the end of the list while maps can be made; the first
        // failure stops the loop and leaves the rest for a later call.
        for (int index = deferredIslandMapOffers.size() - 1; index >= 0; index--) {
            java.util.Optional<class_1799> island = RedDeathMapServerService.createIslandMap(world);
            if (island.isEmpty()) {
                break;
            }
            class_1914 offer = deferredIslandMapOffers.remove(index);
            offers.add(HooliganTradePool.migrateLegacyRedDeathChartOffer(
                    offer, island.get(), this.method_56673()));
        }
        // A chart offer is added only if the selection contains the chart, nothing is deferred and
        // the active list has no chart offer, so one entity never ends up with two.
        selectedTradeDefinitions().stream()
                .filter(definition -> definition.id().equals("red_death_chart"))
                .filter(definition -> deferredIslandMapOffers.isEmpty())
                .filter(definition -> offers.stream().noneMatch(HooliganTradePool::isRedDeathChartOffer))
                .findFirst()
                .ifPresent(definition -> RedDeathMapServerService.createIslandMap(world)
                        .ifPresent(map -> offers.add(HooliganTradePool.createOffer(definition, 100, map))));
        this.tradeSchemaVersion = CURRENT_TRADE_SCHEMA;
    }

    /**
     * Fixed per entity, so repeated addMissing calls use the same seed.
     */
    private long resourcePurchaseSeed() {
        return method_5667().getMostSignificantBits() ^ method_5667().getLeastSignificantBits();
    }

    private List<HooliganTradePool.OfferDefinition> selectedTradeDefinitions() {
        return selectedTradeDefinitions(!legacyEquipmentTradePool);
    }

    /**
     * Keyed on the same UUID XOR as resourcePurchaseSeed; includeFood false gives the food-less
     * pool of legacy entities.
     */
    private List<HooliganTradePool.OfferDefinition> selectedTradeDefinitions(boolean includeFood) {
        long identity = method_5667().getMostSignificantBits() ^ method_5667().getLeastSignificantBits();
        return HooliganTradePool.select(identity, HooliganGameplayConstants.OFFERS_MINIMUM, HooliganGameplayConstants.OFFERS_MAXIMUM,
                HooliganGameplayConstants.RARE_TRADE_WEIGHT_PERCENT, HooliganGameplayConstants.DRAGON_SADDLE_TRADE_ENABLED, HooliganGameplayConstants.HICCUP_DAGGER_TRADE_ENABLED, includeFood);
    }

    /**
     * Runs only when method_8257 is a server player. Every trade grants the hooligan_trader
     * advancement.
     */
    @Override
    protected void method_18008(class_1914 offer) {
        if (method_8257() instanceof class_3222 player) {
            BDAAdvancements.award(player, "hooligan_trader");
            // Buying the chart unlocks the player's route to the island; the bought chart is the
            // player's physical map, so no second one is delivered.
            if (HooliganTradePool.isRedDeathChartOffer(offer)) {
                RedDeathMapSavedData data = RedDeathMapSavedData.get(player.method_5682());
                data.unlock(player.method_5667(), player.method_37908().method_8510(), method_5667());
                data.markPhysicalMapReceived(player.method_5667());
            }
        }
    }

    /**
     * Fixed return values: method_19270 is false, method_5613 yields no class_1296, children
     * report -1 from method_5618 and adults 0, and method_5974 is false whatever the distance.
     */
    @Override
    public boolean method_19270() {
        return false;
    }

    @Nullable
    @Override
    public class_1296 method_5613(class_3218 level, class_1296 parent) {
        return null;
    }

    @Override
    public int method_5618() {
        return archetype != null && archetype.isChild() ? -1 : 0;
    }

    @Override
    public void method_5614(int age) {
        // Age follows the fixed archetype and is never changed.
    }

    @Override
    public boolean method_6109() {
        return archetype != null && archetype.isChild();
    }

    @Override
    public void method_7217(boolean baby) {
        // The archetype is fixed; requests to change it are ignored.
    }

    @Override
    public boolean method_5974(double distance) {
        return false;
    }

    /**
     * Residency is released only for reasons where method_31486 holds. The fence gate goal is told
     * about removal for those and for the two other listed reasons; super runs between the two
     * steps.
     */
    @Override
    public void method_5650(class_1297.class_5529 reason) {
        if (!method_37908().field_9236 && reason.method_31486()) {
            HooliganResidencyService.release(this);
        }
        super.method_5650(reason);
        if (!method_37908().field_9236 && fenceGateGoal != null && (reason.method_31486()
                || reason == class_1297.class_5529.field_27002
                || reason == class_1297.class_5529.field_27000)) {
            fenceGateGoal.ownerRemoved();
        }
    }

    /**
     * Package-private hand-off that lets other hooligan classes take over a gate closure owned by
     * this entity's goal.
     */
    boolean takeFenceGateClosure(class_2338 pos, class_2350.class_2351 axis, int side) {
        return fenceGateGoal.takeClosure(pos, axis, side);
    }

    @Nullable
    @Override
    protected class_3414 method_5994() {
        return null;
    }

    @Override
    protected class_3414 method_6011(class_1282 source) {
        return class_3417.field_15115;
    }

    @Override
    protected class_3414 method_6002() {
        return class_3417.field_14904;
    }

    @Override
    public class_3414 method_18010() {
        return class_3417.field_15197;
    }

    @Override
    protected class_3414 method_18012(boolean died) {
        return class_3417.field_42593;
    }

    /**
     * Empty override, so nothing runs when method_20010 is called.
     */
    @Override
    public void method_20010() {
          // Intentionally silent.
    }

    /**
     * Loadout is repaired before super so the saved hand slots are valid, and the center is then
     * always saved as assigned. The retaliation attacker is saved only while its focus lasts.
     */
    @Override
    public void method_5652(class_2487 nbt) {
        ensureVillageCenter();
        sanitizeLoadout();
        super.method_5652(nbt);
        fenceGateGoal.save(nbt);
        nbt.method_10544(VILLAGE_CENTER_TAG, villageCenter.method_10063());
        nbt.method_10556(VILLAGE_CENTER_ASSIGNED_TAG, true);
        if (assignedHome != null) {
            nbt.method_10544(HOME_TAG, assignedHome.method_10063());
        }
        if (exteriorDoor != null) {
            nbt.method_10544(EXTERIOR_DOOR_TAG, exteriorDoor.method_10063());
        }
        if (interiorDoor != null) {
            nbt.method_10544(INTERIOR_DOOR_TAG, interiorDoor.method_10063());
        }
        if (assignedBed != null) {
            nbt.method_10544(BED_TAG, assignedBed.method_10063());
        }
        if (assignedRestSlot != null) {
            nbt.method_10544(REST_SLOT_TAG, assignedRestSlot.method_10063());
        }
        if (meetingPoint != null) {
            nbt.method_10544(MEETING_POINT_TAG, meetingPoint.method_10063());
        }
        if (residentSpawn != null) {
            nbt.method_10544(RESIDENT_SPAWN_TAG, residentSpawn.method_10063());
        }
        if (hasSettlementKey) {
            nbt.method_10544(SETTLEMENT_KEY_TAG, settlementKey);
        }
        nbt.method_10544(LAST_COMBAT_TAG, lastCombatGameTime);
        nbt.method_10544(LAST_RESTOCK_SLOT_TAG, lastRestockSlot);
        nbt.method_10566("BdaGreetingMemory", greetingMemory.save());
        nbt.method_10544(ALERT_UNTIL_TAG, alertUntilGameTime);
        nbt.method_10544(WAKE_LOCK_UNTIL_TAG, wakeLockUntilGameTime);
        if (retaliationTarget != null && method_37908().method_8510() < retaliationFocusUntil) {
            nbt.method_25927("BdaPersonalAttacker", retaliationTarget);
            nbt.method_10544("BdaPersonalRetaliationUntil", retaliationFocusUntil);
        }
        class_2499 hostileList = new class_2499();
        // Hostility is snapshotted at the current time and sorted by UUID, so equal state always
        // writes the same list; an empty list writes no tag.
        hostilePlayers.snapshot(method_37908().method_8510()).entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    class_2487 hostile = new class_2487();
                    hostile.method_25927("Player", entry.getKey());
                    hostile.method_10544("Until", entry.getValue());
                    hostileList.add(hostile);
                });
        if (!hostileList.isEmpty()) {
            nbt.method_10566(HOSTILE_PLAYERS_TAG, hostileList);
        }
        nbt.method_10569(TRADE_SCHEMA_TAG, tradeSchemaVersion);
        if (legacyEquipmentTradePool) {
            nbt.method_10556(LEGACY_EQUIPMENT_TRADE_POOL_TAG, true);
        }
        // With deferred chart offers present, an empty active list is still written under
        // "Offers", and the deferred list is written with the same codec and registry ops.
        if (!deferredIslandMapOffers.isEmpty()) {
            if (method_8264().isEmpty()) {
                nbt.method_10566("Offers", class_1916.field_48850.encodeStart(
                        this.method_56673().method_57093(class_2509.field_11560), method_8264()).getOrThrow());
            }
            nbt.method_10566(DEFERRED_ISLAND_MAP_OFFERS_TAG, class_1916.field_48850.encodeStart(
                    this.method_56673().method_57093(class_2509.field_11560),
                    deferredIslandMapOffers).getOrThrow());
        }
        // Equipment data is saved only for adults; the variant number is saved next to the stack
        // for readers of the older variant format.
        if (isAdultHooligan()) {
            nbt.method_10566(PRIMARY_WEAPON_TAG,
                    persistentPrimaryWeapon.method_57358(method_56673()));
            nbt.method_10566(SHIELD_STACK_TAG,
                    persistentShield.method_57358(method_56673()));
            nbt.method_10569(SHIELD_VARIANT_TAG, RoundShieldVariants.get(persistentShield));
            nbt.method_10569(BOLA_COOLDOWN_TAG, Math.max(0, bolaCooldownTicks));
        }
    }

    /**
     * The schema version is clamped to zero or more. Saves with offers from before the food
     * schema, or with the legacy tag, keep the food-less trade pool.
     */
    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        fenceGateGoal.load(nbt);
        this.tradeSchemaVersion = Math.max(0, nbt.method_10550(TRADE_SCHEMA_TAG));
        this.legacyEquipmentTradePool = nbt.method_10577(LEGACY_EQUIPMENT_TRADE_POOL_TAG)
                || nbt.method_10545("Offers") && tradeSchemaVersion < RANDOM_FOOD_TRADE_SCHEMA;
        greetingMemory.load(nbt.method_10562("BdaGreetingMemory"));
        this.deferredIslandMapOffers = nbt.method_10545(DEFERRED_ISLAND_MAP_OFFERS_TAG)
                ? class_1916.field_48850.parse(
                        method_56673().method_57093(class_2509.field_11560),
                        nbt.method_10580(DEFERRED_ISLAND_MAP_OFFERS_TAG)).getOrThrow()
                : new class_1916();
        if (nbt.method_10545(VILLAGE_CENTER_TAG)) {
            villageCenter = class_2338.method_10092(nbt.method_10537(VILLAGE_CENTER_TAG));
        }
        assignedHome = readPosition(nbt, HOME_TAG);
        exteriorDoor = readPosition(nbt, EXTERIOR_DOOR_TAG);
        interiorDoor = readPosition(nbt, INTERIOR_DOOR_TAG);
        assignedBed = readPosition(nbt, BED_TAG);
        assignedRestSlot = readPosition(nbt, REST_SLOT_TAG);
        meetingPoint = readPosition(nbt, MEETING_POINT_TAG);
        residentSpawn = readPosition(nbt, RESIDENT_SPAWN_TAG);
        hasSettlementKey = nbt.method_10545(SETTLEMENT_KEY_TAG);
        settlementKey = nbt.method_10537(SETTLEMENT_KEY_TAG);
        // Treats an unmarked save as having the constructor's default center when the center
        // equals class_2338.field_10980, no residency data exists and method_37268 of the position
        // exceeds 128 squared. Such a center is left unassigned, so ensureVillageCenter reassigns
        // it at the current position.
        boolean legacyConstructorOrigin = !nbt.method_10545(VILLAGE_CENTER_ASSIGNED_TAG)
                && villageCenter.equals(class_2338.field_10980)
                && !hasSettlementKey && assignedHome == null && assignedBed == null
                && assignedRestSlot == null && meetingPoint == null && residentSpawn == null
                && method_19538().method_37268() > 128.0 * 128.0;
        // Assigned needs a saved center that is not that default; saves without the assigned tag
        // count as assigned, and saves with it follow its value.
        villageCenterAssigned = nbt.method_10545(VILLAGE_CENTER_TAG) && !legacyConstructorOrigin
                && (!nbt.method_10545(VILLAGE_CENTER_ASSIGNED_TAG)
                        || nbt.method_10577(VILLAGE_CENTER_ASSIGNED_TAG));
        lastCombatGameTime = nbt.method_10537(LAST_COMBAT_TAG);
        // A missing restock tag keeps Long.MIN_VALUE, so the first tick records a slot instead of
        // restocking.
        if (nbt.method_10545(LAST_RESTOCK_SLOT_TAG)) {
            lastRestockSlot = nbt.method_10537(LAST_RESTOCK_SLOT_TAG);
        }
        alertUntilGameTime = nbt.method_10537(ALERT_UNTIL_TAG);
        wakeLockUntilGameTime = nbt.method_10537(WAKE_LOCK_UNTIL_TAG);
        retaliationTarget = nbt.method_25928("BdaPersonalAttacker")
                ? nbt.method_25926("BdaPersonalAttacker") : null;
        retaliationFocusUntil = nbt.method_10537("BdaPersonalRetaliationUntil");
        hostilePlayers.clear();
        // Reads at most 16 compound entries (type 10); entries without a UUID are skipped, and
        // expiry is judged at the current game time.
        class_2499 hostileList = nbt.method_10554(HOSTILE_PLAYERS_TAG, 10);
        for (int index = 0; index < Math.min(hostileList.size(), 16); index++) {
            class_2487 hostile = hostileList.method_10602(index);
            if (hostile.method_25928("Player")) {
                hostilePlayers.rememberUntil(hostile.method_25926("Player"),
                        hostile.method_10537("Until"), method_37908().method_8510());
            }
        }
        // Meeting and hiding state is not saved and restarts empty after every load.
        meetingDestination = null;
        nextMeetingGameTime = 0L;
        lastThreatPosition = null;
        if (isAdultHooligan()) {
            // Weapon order: saved weapon, then an acceptable non-bola main-hand item, then the
            // UUID-derived choice.
            class_1799 storedPrimary = readSavedPrimaryWeapon(nbt);
            if (HooliganEquipmentRules.mayBePrimaryWeapon(storedPrimary.method_7909())) {
                persistentPrimaryWeapon = storedPrimary.method_7972();
            } else if (HooliganEquipmentRules.mayBePrimaryWeapon(method_6047().method_7909())
                    && !method_6047().method_31574(BDAItems.HOOLIGAN_BOLAS.get())) {
                persistentPrimaryWeapon = method_6047().method_7972();
            } else {
                UUID identity = method_5667();
                persistentPrimaryWeapon = HooliganEquipmentRules.selectPrimaryWeapon(
                        identity.getMostSignificantBits(), identity.getLeastSignificantBits());
            }
            // Shield order: saved stack, then a round shield in the off hand, else empty. The raw
            // tag is read from the saved stack or from the second "HandItems" entry for older
            // saves.
            class_1799 storedShield = readSavedStack(nbt, SHIELD_STACK_TAG);
            boolean readableShield = RoundShieldVariants.isShield(storedShield);
            persistentShield = readableShield ? storedShield.method_7972()
                    : RoundShieldVariants.isShield(method_6079())
                            ? method_6079().method_7972() : class_1799.field_8037;
            class_2487 shieldTag = readableShield ? nbt.method_10562(SHIELD_STACK_TAG)
                    : nbt.method_10554("HandItems", 10).method_10602(1);
            // The legacy item id, or the legacy shield item, is rebuilt as a round shield. The
            // variant comes from the saved variant or the stack's custom model data, and falls
            // back to the UUID-derived choice when that number is not an assigned variant; the
            // stack count is kept.
            boolean legacyShield = shieldTag.method_10558("id").equals("bda:hooligan_round_shield")
                    || persistentShield.method_31574(BDAItems.HOOLIGAN_ROUND_SHIELD.get());
            if (legacyShield || persistentShield.method_7960()) {
                int variant = nbt.method_10545(SHIELD_VARIANT_TAG)
                        ? nbt.method_10550(SHIELD_VARIANT_TAG)
                        : shieldTag.method_10562("components").method_10550("minecraft:custom_model_data");
                if (!RoundShieldVariants.isAssigned(variant)) {
                    UUID identity = method_5667();
                    variant = HooliganEquipmentRules.selectShieldVariant(
                            identity.getMostSignificantBits(), identity.getLeastSignificantBits());
                }
                persistentShield = persistentShield.method_7960()
                        ? new class_1799(BDAItems.roundShield(variant))
                        : persistentShield.method_56701(BDAItems.roundShield(variant),
                                persistentShield.method_7947());
            }
            // Bolas are always rebuilt fresh and only the cooldown is read, clamped to zero or
            // more.
            secondaryBolas = new class_1799(BDAItems.HOOLIGAN_BOLAS.get());
            bolaCooldownTicks = Math.max(0, nbt.method_10550(BOLA_COOLDOWN_TAG));
            restorePersistentLoadout();
        } else {
            clearChildLoadout();
        }
        // The resting flag is rebuilt from method_6113; restingWithoutBed is not saved, so bedless
        // rest does not resume after a load.
        field_6011.method_12778(DATA_RESTING, method_6113());
        method_18408(residencyCenter(), HOME_ROAM_RADIUS);
    }

    /**
     * Reads the current stack form first, then a plain item id string; an unknown id gives an
     * empty stack, which the caller replaces.
     */
    private class_1799 readSavedPrimaryWeapon(class_2487 nbt) {
        class_1799 savedStack = readSavedStack(nbt, PRIMARY_WEAPON_TAG);
        if (!savedStack.method_7960()) {
            return savedStack;
        }
        class_2960 savedId = class_2960.method_12829(nbt.method_10558(PRIMARY_WEAPON_TAG));
        class_1792 savedItem = savedId == null ? null
                : (class_1792) class_7923.field_41178.method_10223(savedId);
        return savedItem == null ? class_1799.field_8037 : new class_1799(savedItem);
    }

    /**
     * A missing key or a non-compound tag yields an empty stack.
     */
    private class_1799 readSavedStack(class_2487 nbt, String key) {
        return nbt.method_10580(key) instanceof class_2487 stackTag
                ? class_1799.method_57359(method_56673(), stackTag)
                : class_1799.field_8037;
    }

    @Nullable
    private static class_2338 readPosition(class_2487 nbt, String key) {
        return nbt.method_10545(key) ? class_2338.method_10092(nbt.method_10537(key)) : null;
    }

    /**
     * Uses the same filter as chooseDefenseTarget's candidates, but the choice itself is replaced
     * by chooseDefenseTarget, so scoring and retaliation focus apply. The search box is 16 blocks
     * on every axis whatever distance the base class passes.
     */
    private final class HooliganDefenseTargetGoal extends class_1400<class_1309> {
        private HooliganDefenseTargetGoal() {
            super(HooliganEntity.this, class_1309.class, 5, true, false,
                    candidate -> HooliganEntity.this.canProactivelyDefendAgainst(candidate)
                            || HooliganEntity.this.isWildDragonDefenseTarget(candidate));
        }

        @Override
        protected void method_18415() {
            field_6644 = HooliganEntity.this.chooseDefenseTarget(null);
        }

        @Override
        protected class_238 method_6321(double distance) {
            double horizontalRange = 16.0;
            return HooliganEntity.this.method_5829().method_1009(horizontalRange, horizontalRange, horizontalRange);
        }
    }

    /**
     * Holds the two listed flags while a throw is prepared. It starts only when mayBeginBolaThrow
     * approves using adulthood, the wild-threat check, sensing, distance and the cooldown, and
     * only while the dragon is out of method_42150 reach.
     */
    private final class HooliganWildDragonBolaGoal extends class_1352 {
        @Nullable
        private class_1309 dragon;
        private int windupTicks;
        private int reaimTicks;
        private boolean completed;

        private HooliganWildDragonBolaGoal() {
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            class_1309 target = HooliganEntity.this.method_5968();
              return target != null && HooliganEntity.this.method_18395(target)
                      && BdaDragonTargeting.canApplyBolas(target)
                      && !HooliganEntity.this.method_42150(target)
                      && HooliganDefenseRules.mayBeginBolaThrow(HooliganEntity.this.isAdultHooligan(),
                              HooliganEntity.this.isWildDragonThreat(target),
                              HooliganEntity.this.method_5985().method_6369(target),
                              HooliganEntity.this.method_5739(target), HooliganEntity.this.bolaCooldownTicks);
        }

        /**
         * Stops after a throw, once the target changes or the dragon comes within reach, or when
         * re-aim time runs out.
         */
        @Override
        public boolean method_6266() {
            return !completed && dragon != null && HooliganEntity.this.method_18395(dragon)
                    && HooliganEntity.this.method_5968() == dragon && dragon.method_5805()
                    && !HooliganEntity.this.method_42150(dragon)
                    && BdaDragonTargeting.canApplyBolas(dragon) && HooliganEntity.this.isWildDragonThreat(dragon)
                    && reaimTicks > 0;
        }

        /**
         * Navigation stops and the bola is shown during the windup.
         */
        @Override
        public void method_6269() {
            dragon = HooliganEntity.this.method_5968();
            windupTicks = HooliganGameplayConstants.BOLA_WINDUP_TICKS;
            reaimTicks = HooliganGameplayConstants.BOLA_REAIM_TIMEOUT_TICKS;
            completed = false;
            HooliganEntity.this.method_5942().method_6340();
            HooliganEntity.this.equipBolaTemporarily();
        }

        /**
         * Aims the head at the lead point every tick. Without line of sight, re-aim time counts
         * down and the entity moves toward the dragon each time the counter reaches a multiple of
         * 10. With sight it stands still, and windup counts down before the launch.
         */
        @Override
        public void method_6268() {
            if (dragon == null) {
                completed = true;
                return;
            }
            HooliganDefenseRules.ProjectileAim aim = HooliganEntity.this.bolaAimFrom(HooliganEntity.this.method_33571(), dragon);
            class_243 desired = new class_243(aim.x(), aim.y(), aim.z());
            HooliganEntity.this.method_5988().method_6230(desired.field_1352, desired.field_1351, desired.field_1350, 90.0f, 90.0f);
            if (!HooliganEntity.this.method_5985().method_6369(dragon)) {
                if (--reaimTicks % 10 == 0) {
                    HooliganEntity.this.method_5942().method_6335(dragon, 1.0);
                }
                return;
            }
            HooliganEntity.this.method_5942().method_6340();
            if (--windupTicks > 0) {
                return;
            }
            // A launch sets a 30-tick cooldown and completes the goal. A failed one uses a tick of
            // re-aim time and sets windup to 1, so the next sighted tick tries again.
            if (HooliganEntity.this.launchBolaAt(dragon)) {
                HooliganEntity.this.bolaCooldownTicks = 30;
                completed = true;
            } else {
                reaimTicks--;
                windupTicks = 1;
            }
        }

        /**
         * Restoring the loadout puts the primary weapon back in hand however the goal ended.
         */
        @Override
        public void method_6270() {
            HooliganEntity.this.restorePersistentLoadout();
            dragon = null;
            completed = false;
        }
    }

    /**
     * Both start and continue require an adult and a target that mayMeleeTarget accepts.
     */
    private final class HooliganMeleeGoal extends class_1366 {
        private HooliganMeleeGoal() {
            super(HooliganEntity.this, 1.0, true);
        }

        @Override
        public boolean method_6264() {
            class_1309 target = HooliganEntity.this.method_5968();
            return HooliganEntity.this.isAdultHooligan() && HooliganEntity.this.mayMeleeTarget(target)
                    && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return HooliganEntity.this.isAdultHooligan() && HooliganEntity.this.mayMeleeTarget(HooliganEntity.this.method_5968())
                    && super.method_6266();
        }

        @Override
        protected void method_6288(class_1309 target) {
            if (!HooliganEntity.this.mayMeleeTarget(target)) {
                return;
            }
            // When method_53715 accepts the target, the entity gets 6 ticks with its shield down
            // and any item use ended before super runs.
            if (method_53715(target)) {
                HooliganEntity.this.attackOpeningUntilGameTime = HooliganEntity.this.method_37908().method_8510()
                        + ATTACK_OPENING_TICKS;
                HooliganEntity.this.method_6021();
            }
            super.method_6288(target);
        }
    }

    /**
     * For both dragon types, reach is measured against the whole bounding box through
     * DragonBodyCombat.
     */
    @Override
    public boolean method_42150(class_1309 target) {
        if (target instanceof DragonEntity || target instanceof GronckleEntity) {
            // Dragons are reached through their body bounding box.
            return DragonBodyCombat.canReachBody(method_53511(), target.method_5829());
        }
        return super.method_42150(target);
    }

    /**
     * Allies are refused even when method_18395 passes.
     */
    private boolean mayMeleeTarget(@Nullable class_1309 target) {
        return target != null && method_18395(target) && !method_5722(target);
    }

    /**
     * Adults greet players they are not fighting, one at a time. While the goal runs it holds the
     * two flags, turns to face the player and then shows the greeting flag; greetingMemory decides
     * who may be greeted and how often.
     */
    private final class HooliganGreetingGoal extends class_1352 {
        @Nullable
        private class_1657 recipient;
        private int turnTicks;
        private int waveTicks;

        private HooliganGreetingGoal() {
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18405));
        }

        /**
         * Greeting needs an adult that is alive, awake and idle, without method_18009 or
         * method_5809 and without a target.
         */
        private boolean canGreet() {
            return isAdultHooligan() && method_5805() && !isResting() && !method_18009()
                    && !method_5809() && method_5968() == null;
        }

        private boolean validRecipient(class_1657 player) {
            return player.method_5805() && !player.method_7325() && !isHostilePlayer(player)
                    && method_5985().method_6369(player);
        }

        @Override
        public boolean method_6264() {
            if (!canGreet()) {
                return false;
            }
            // Picks the nearest player within 6 blocks that is valid and allowed by
            // greetingMemory, then lets considerVisit decide using a method_43048(2401) roll.
            recipient = method_37908().method_8604(method_23317(), method_23318(), method_23321(), 6.0,
                    player -> player instanceof class_1657 candidate && validRecipient(candidate)
                            && greetingMemory.mayGreet(candidate.method_5667(), method_37908().method_8510()));
                  return recipient != null && greetingMemory.considerVisit(method_5667(), recipient.method_5667(),
                          method_37908().method_8510(), method_59922().method_43048(2401));
        }

        /**
         * Ends if the player leaves 8 blocks (64 squared), if turning lasts 20 ticks without the
         * greeting starting, or after 51 ticks of waving.
         */
        @Override
        public boolean method_6266() {
            return canGreet() && recipient != null && validRecipient(recipient)
                    && method_5858(recipient) <= 64.0 && (isGreeting() || turnTicks < 20)
                    && waveTicks < 51;
        }

        @Override
        public void method_6269() {
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            turnTicks = 0;
            waveTicks = 0;
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        @Override
        public void method_6268() {
            if (recipient == null) {
                return;
            }
            method_5942().method_6340();
            double deltaX = recipient.method_23317() - method_23317();
            double deltaZ = recipient.method_23321() - method_23321();
            // Turns toward the player at most 25 degrees per call; body and head follow the same
            // yaw.
            float desiredYaw = (float) (class_3532.method_15349(deltaZ, deltaX) * 57.2957763671875) - 90.0f;
            method_36456(class_3532.method_15388(method_36454(), desiredYaw, 25.0f));
            method_5636(method_36454());
            method_5988().method_6226(recipient, 30.0f, 30.0f);
            if (!isGreeting()) {
                turnTicks++;
                // The greeting starts only once body yaw is within 10 degrees, head yaw within 15,
                // and the entity is nearly still (squared speed at most 0.0001).
                if (Math.abs(class_3532.method_15393(desiredYaw - method_36454())) > 10.0f
                        || Math.abs(class_3532.method_15393(desiredYaw - method_5791())) > 15.0f
                        || method_18798().method_37268() > 0.0001) {
                    return;
                }
                field_6011.method_12778(DATA_GREETING, true);
                greetingMemory.greeted(recipient.method_5667(),
                        method_37908().method_8510(), method_59922().method_43048(2401));
            } else {
                waveTicks++;
            }
        }

        /**
         * Any ending clears the flag and reports an interruption to greetingMemory.
         */
        @Override
        public void method_6270() {
            field_6011.method_12778(DATA_GREETING, false);
            recipient = null;
            greetingMemory.interrupted(method_37908().method_8510());
        }
    }

    /**
     * Sends adults to a free spot near their meeting point during the morning window. Each spot
     * must have a complete planned route, travel is limited to 400 ticks, and a stay of 180 to 279
     * ticks starts on arrival. The goal re-routes at most twice more when stuck or when the spot
     * is taken.
     */
    private final class HooliganMeetingGoal extends class_1352 {
        private final DragonNavigationProgress progress = new DragonNavigationProgress(80, 400);
        @Nullable
        private class_11 route;
        private long travelDeadline;
        private long visitDeadline;
        private long lastRepathGameTime;
        private int routeAttempts;
        private boolean completed;

        private HooliganMeetingGoal() {
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18407));
        }

        /**
         * Outside the window or before nextMeetingGameTime nothing is checked. If no destination
         * with a full route is found, the next try waits 300 ticks.
         */
        @Override
        public boolean method_6264() {
            long gameTime = method_37908().method_8510();
            long dayTime = java.lang.Math.floorMod(method_37908().method_8532(), 24_000L);
            if (!isAdultHooligan() || gameTime < nextMeetingGameTime
                    || dayTime < MEETING_START_TICK || dayTime >= MEETING_END_TICK) {
                return false;
            }
            HooliganResidencyService.ensureAssignment(HooliganEntity.this);
            if (!meetingStateAllowsUse()) {
                return false;
            }
            if (chooseDestination(0)) {
                return true;
            }
            nextMeetingGameTime = gameTime + 300L;
            return false;
        }

        @Override
        public boolean method_6266() {
            return !completed && meetingStateAllowsUse();
        }

        /**
         * Checked at start and on every continue, so a target, hiding, rest or the window closing
         * ends the meeting.
         */
        private boolean meetingStateAllowsUse() {
            long dayTime = java.lang.Math.floorMod(method_37908().method_8532(), 24_000L);
            return isAdultHooligan() && meetingPoint != null
                    && dayTime >= MEETING_START_TICK && dayTime < MEETING_END_TICK
                    && method_5968() == null && !method_18009()
                    && !isHiding() && !isResting();
        }

        /**
         * Reuses the route planned in method_6264, so the path is not planned twice.
         */
        @Override
        public void method_6269() {
            long gameTime = method_37908().method_8510();
            completed = false;
            routeAttempts = 1;
            travelDeadline = gameTime + 400L;
            visitDeadline = -1L;
            lastRepathGameTime = gameTime;
            progress.reset();
            method_5942().method_6334(route, 0.72);
        }

        @Override
        public void method_6268() {
            class_2338 destination = meetingDestination;
            long gameTime = method_37908().method_8510();
            // Ends when no destination is left, when the stay is over, or when travel has run 400
            // ticks without arrival.
            if (destination == null || visitDeadline >= 0L && gameTime >= visitDeadline
                    || visitDeadline < 0L && gameTime >= travelDeadline) {
                completed = true;
                return;
            }
            double distance =
                    method_19538().method_1022(class_243.method_24955(destination));
            // Within 0.8 blocks of a free spot the stay begins once; its length is offset by the
            // UUID hash modulo 100 so neighbours leave at different times.
            if (distance <= 0.8 && !occupied(destination)) {
                if (visitDeadline < 0L) {
                    method_5942().method_6340();
                    visitDeadline = gameTime + 180L
                            + java.lang.Math.floorMod(method_5667().hashCode(), 100);
                }
                return;
            }

            // While progress.tick reports no stall and the spot is free, navigation is re-issued
            // at most every 20 ticks and only when method_6357 holds.
            if (!progress.tick(distance) && !occupied(destination)) {
                if (gameTime - lastRepathGameTime >= 20L && method_5942().method_6357()) {
                    method_5942().method_6337(destination.method_10263() + 0.5,
                            destination.method_10264(), destination.method_10260() + 0.5, 0.72);
                    lastRepathGameTime = gameTime;
                }
                return;
            }

            // A stall or a taken spot moves to the next route attempt; after the third, or when no
            // candidate works, the meeting ends.
            if (++routeAttempts > 3 || !chooseDestination(routeAttempts)) {
                completed = true;
                return;
            }
            progress.reset();
            method_5942().method_6334(route, 0.72);
            lastRepathGameTime = gameTime;
        }

        /**
         * Bases come from HooliganMeetingRules for this UUID and attempt. Each base is tried at
         * heights 0, +1, -1, +2, -2, and only a route that reaches its target (method_21655) is
         * accepted. After 8 failed route plans the search gives up, and spots that are not
         * walkable or are occupied cost no route plan.
         */
        private boolean chooseDestination(int attempt) {
            if (meetingPoint == null) {
                return false;
            }
            int routeChecks = 0;
            for (class_2338 base : HooliganMeetingRules.candidates(
                    meetingPoint, method_5667(), attempt)) {
                for (int yOffset : new int[] {0, 1, -1, 2, -2}) {
                    class_2338 candidate = base.method_10069(0, yOffset, 0);
                    if (!walkable(candidate) || occupied(candidate)) {
                        continue;
                    }
                    class_11 plannedRoute = method_5942().method_6348(candidate, 0);
                    if (plannedRoute != null && plannedRoute.method_21655()) {
                        meetingDestination = candidate.method_10062();
                        route = plannedRoute;
                        return true;
                    }
                    routeChecks++;
                    if (routeChecks >= 8) {
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Walkable means both blocks are loaded, the spot has no fluid, the block below has a
         * non-empty collision shape, and the entity's box moved to the spot has no collisions.
         */
        private boolean walkable(class_2338 position) {
            class_1937 level = method_37908();
            if (!level.method_22340(position) || !level.method_22340(position.method_10074())) {
                return false;
            }
            return level.method_8316(position).method_15769()
                    && !level.method_8320(position.method_10074())
                            .method_26220(level, position.method_10074()).method_1110()
                    && level.method_8587(HooliganEntity.this,
                            method_5829().method_997(class_243.method_24955(position)
                                    .method_1020(method_19538())));
        }

        /**
         * Taken when another hooligan stands at squared distance below 1.75 from the spot's
         * center, or has its own destination within squared distance 3.5.
         */
        private boolean occupied(class_2338 target) {
            class_243 center = class_243.method_24955(target);
            return !method_37908().method_8390(HooliganEntity.class,
                    new class_238(center, center).method_1014(64.0),
                    villager -> villager != HooliganEntity.this
                            && (villager.method_19538().method_1025(center) < 1.75
                                    || villager.meetingDestination != null
                                            && villager.meetingDestination.method_10262(target) < 3.5)).isEmpty();
        }

        /**
         * The next meeting waits 300 ticks plus the UUID hash modulo 100.
         */
        @Override
        public void method_6270() {
            method_5942().method_6340();
            meetingDestination = null;
            nextMeetingGameTime = method_37908().method_8510() + 300L
                    + java.lang.Math.floorMod(method_5667().hashCode(), 100);
            route = null;
        }
    }

    /**
     * Walks to the bed or rest slot through the residence doors and rests there. Without any rest
     * place it walks to residencyCenter but never rests.
     */
    private final class HooliganSleepGoal extends class_1352 {
        @Nullable
        private class_2338 bed;
        @Nullable
        private class_2338 destination;
        private List<class_2338> route = List.of();
        private int routeIndex;
        private long nextPathAttempt;
        private long nextDestinationRefresh;
        private boolean hasRestPlace;

        private HooliganSleepGoal() {
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18407));
        }

        /**
         * Starting requires maySleepNow; an entity already resting keeps its destination, and
         * otherwise the destination is refreshed first.
         */
        @Override
        public boolean method_6264() {
            if (!maySleepNow()) {
                return false;
            }
            if (isResting()) {
                return true;
            }
            refreshDestination();
            return true;
        }

        @Override
        public boolean method_6266() {
            return maySleepNow();
        }

        @Override
        public void method_6269() {
            if (!isResting()) {
                nextPathAttempt = 0L;
                moveToCurrentWaypoint();
            }
        }

        /**
         * Refreshes when the assigned bed has changed, or every 200 ticks while still walking.
         * Once resting, the goal only waits for maySleepNow to fail.
         */
        @Override
        public void method_6268() {
            long gameTime = method_37908().method_8510();
            if (!Objects.equals(bed, assignedBed)
                    || !isResting() && gameTime >= nextDestinationRefresh) {
                refreshDestination();
            }
            if (destination == null || isResting()) {
                return;
            }
            // A waypoint counts as reached within 1.5 blocks; the final waypoint is never skipped
            // this way.
            if (routeIndex < route.size() - 1
                    && distanceToWaypointSquared(route.get(routeIndex)) <= 1.5 * 1.5) {
                routeIndex++;
                moveToCurrentWaypoint();
                return;
            }
            // Rest needs squared distance at most 3.0 and a clear ray. A bed block is used only if
            // its class_2244.field_9968 value is false; with no bed but a rest slot, the entity
            // rests without a bed. In other cases nothing happens and the goal keeps waiting.
            if (distanceToWaypointSquared(destination) <= 3.0 && canReachRestPlace()) {
                method_5942().method_6340();
                if (bed != null && method_37908().method_8320(bed).method_26204() instanceof class_2244
                        && !(Boolean) method_37908().method_8320(bed)
                                .method_11654(class_2244.field_9968)) {
                    method_18403(bed);
                } else if (bed == null && hasRestPlace) {
                    enterBedlessRestState();
                }
            } else if (method_5942().method_6357()) {
                moveToCurrentWaypoint();
            }
        }

        /**
         * Falls back to residencyCenter with hasRestPlace false. The route is rebuilt only when
         * the destination or bed changed or no route exists, so progress along the doors is kept
         * across refreshes.
         */
        private void refreshDestination() {
            class_2338 selected = restDestination();
            class_2338 selectedBed = assignedBed;
            this.hasRestPlace = selected != null;
            if (selected == null) {
                selected = residencyCenter();
            }
            boolean changed = !Objects.equals(destination, selected)
                    || !Objects.equals(bed, selectedBed) || route.isEmpty();
            destination = selected;
            bed = selectedBed;
            if (changed) {
                route = hasRestPlace ? routeToRest() : List.of(destination);
                routeIndex = 0;
            }
            nextDestinationRefresh = method_37908().method_8510() + RESIDENCY_REVALIDATE_TICKS;
        }

        /**
         * Casts from the eyes to a point 0.8 above the destination and succeeds only if no block
         * is hit.
         */
        private boolean canReachRestPlace() {
            class_243 targetEye = class_243.method_24955(destination).method_1031(0.0, 0.8, 0.0);
            class_239 result = method_37908().method_17742(new class_3959(method_33571(), targetEye,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, HooliganEntity.this));
            return result.method_17783() == class_239.class_240.field_1333;
        }

        private List<class_2338> routeToRest() {
            return destination == null ? List.of() : routeIntoResidence(destination);
        }

        private double distanceToWaypointSquared(class_2338 waypoint) {
            return method_5649(waypoint.method_10263() + 0.5, waypoint.method_10264(),
                    waypoint.method_10260() + 0.5);
        }

        /**
         * Path requests are limited to one per 40 ticks; only the final waypoint gets the accuracy
         * for a last waypoint.
         */
        private void moveToCurrentWaypoint() {
            long gameTime = method_37908().method_8510();
            if (routeIndex >= route.size() || gameTime < nextPathAttempt) {
                return;
            }
            nextPathAttempt = gameTime + 40L;
            class_2338 waypoint = route.get(routeIndex);
            method_5942().method_58160(waypoint.method_10263() + 0.5, waypoint.method_10264(),
                    waypoint.method_10260() + 0.5,
                    HooliganDefenseRules.residencePathAccuracy(routeIndex == route.size() - 1), 0.70);
        }

        /**
         * Leaving the goal always ends rest, so a rest never outlives the sleep conditions.
         */
        @Override
        public void method_6270() {
            method_5942().method_6340();
            leaveRestState();
        }
    }

    /**
     * Children run to their residence, or away from the threat when no suitable shelter exists,
     * for as long as isHiding is true.
     */
    private final class HooliganHideGoal extends class_1352 {
        private class_2338 destination = method_24515();
        private List<class_2338> route = List.of();
        private int routeIndex;
        private final DragonNavigationProgress progress = new DragonNavigationProgress(80, 400);
        private long lastReplanTime;
        private boolean fleeingWithoutShelter;

        private HooliganHideGoal() {
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return isHiding();
        }

        @Override
        public boolean method_6266() {
            return isHiding();
        }

        /**
         * Sets the method_5660 flag and first tries the assigned shelter.
         */
        @Override
        public void method_6269() {
            method_5660(true);
            planShelterRoute(false);
        }

        @Override
        public void method_6268() {
            long gameTime = method_37908().method_8510();
            double distance = method_19538().method_1022(class_243.method_24955(destination));
            // At the fallback spot, still being within 10 blocks of the threat counts as a reason
            // to move on.
            boolean tooCloseToFallbackThreat = fleeingWithoutShelter && lastThreatPosition != null
                    && method_19538().method_1025(lastThreatPosition) < 10.0 * 10.0;
            // A stall counts only when more than 1.5 blocks away. Replanning is limited to once
            // per 20 ticks and skips the shelter so the entity flees.
            boolean stalled = distance > 1.5 && progress.tick(distance);
            if ((stalled || distance <= 1.5 && tooCloseToFallbackThreat)
                    && gameTime - lastReplanTime >= 20L) {
                planShelterRoute(true);
            } else if (routeIndex < route.size() - 1
                    && method_5649(route.get(routeIndex).method_10263() + 0.5,
                            route.get(routeIndex).method_10264(),
                            route.get(routeIndex).method_10260() + 0.5) <= 1.5 * 1.5) {
                routeIndex++;
                moveToCurrentWaypoint();
            } else if (method_5942().method_6357() && method_5649(destination.method_10263() + 0.5,
                    destination.method_10264(), destination.method_10260() + 0.5) > 4.0) {
                moveToCurrentWaypoint();
            }
        }

        /**
         * A shelter within 4 blocks (squared 16) of the threat is rejected. The flee point from
         * class_5532.method_31511 is kept only if it is farther from the threat than the current
         * position. If neither exists, the destination is the current block, so the entity stays
         * put.
         */
        private void planShelterRoute(boolean afterBlocked) {
            class_2338 shelter = afterBlocked ? null : hidingDestination();
            class_243 threat = lastThreatPosition;
            if (shelter != null && threat != null
                    && class_243.method_24955(shelter).method_1025(threat) < 16.0) {
                shelter = null;
            }
            fleeingWithoutShelter = shelter == null;
            if (shelter == null && threat != null) {
                class_243 away = class_5532.method_31511(HooliganEntity.this, 16, 7, threat);
                if (away != null && away.method_1025(threat) > method_19538().method_1025(threat)) {
                    shelter = class_2338.method_49638(away);
                }
            }
            destination = shelter == null ? method_24515() : shelter;
            route = fleeingWithoutShelter
                    ? List.of(destination) : routeIntoResidence(destination);
            routeIndex = 0;
            progress.reset();
            lastReplanTime = method_37908().method_8510();
            moveToCurrentWaypoint();
        }

        /**
         * Hiding moves at speed 1.15, faster than the 0.70 used for going to rest.
         */
        private void moveToCurrentWaypoint() {
            if (routeIndex >= route.size()) {
                return;
            }
            class_2338 waypoint = route.get(routeIndex);
            method_5942().method_6337(waypoint.method_10263() + 0.5, waypoint.method_10264(),
                    waypoint.method_10260() + 0.5, 1.15);
        }

        /**
         * Keeps the method_5660 flag when the goal stops while hiding is still active.
         */
        @Override
        public void method_6270() {
            if (!isHiding()) {
                method_5660(false);
            }
        }
    }
}
