/*
 * Gives one mob senses that feed a DragonMemory. Each server tick, tick refreshes eye and look and
 * records new hurts. On a scheduled scan that DragonSenseBudget allows, it checks sight for the
 * current target and a selected batch of other entities, smell on its own interval, and new
 * hearing events by sequence number. Memory is wiped when the dimension changes or game time runs
 * backwards. clear releases the budget registration tied to the level and id that tick recorded.
 * Accessors and Snapshot expose memory, the decision trace and diagnostic counters.
 */
package com.vallerel.common.entity.dragon.perception;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.BdaDragonTargeting;
import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonThreat;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.hooligan.HooliganEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/** Mob-owned, dimension-scoped dragon senses and memory. */
public final class DragonAwareness {
	/**
	 * A point-in-time copy of the sense state and cumulative counters, built by snapshot for
	 * inspection.
	 */
	public record Snapshot(DragonSenseProfile profile, class_243 eye, class_243 look, long scanTick,
		List<DragonMemory.Actor> actors, List<DragonMemory.Sound> sounds, List<DragonMemory.Scent> scents,
		List<UUID> visible, long scans, long candidates, long rays, long deferred,
		long totalNanos, long maximumNanos) {
	}

	private final DragonMemory memory = new DragonMemory();
	private final DragonDecisionTrace decisions = new DragonDecisionTrace();
	private DragonSenseProfile profile = DragonSenseProfile.NIGHT_FURY;
	/**
	 * Long.MIN_VALUE here means no scan is scheduled yet, and tick turns it into an immediate
	 * first scan.
	 */
	private long nextScanTick = Long.MIN_VALUE;
	private long nextSmellTick = Long.MIN_VALUE;
	private long lastScanTick = Long.MIN_VALUE;
	/**
	 * Sequence number of the newest hearing event already read; only later events are fetched.
	 */
	private long lastSound = 0L;
	private int lastHurtTimestamp = Integer.MIN_VALUE;
	private long scans;
	private long candidates;
	private long rays;
	private long deferred;
	private long totalNanos;
	private long maximumNanos;
	private class_243 eye = class_243.field_1353;
	private class_243 look = new class_243(0.0D, 0.0D, 1.0D);
	private class_5321<class_1937> dimension;
	private long previousTick = Long.MIN_VALUE;
	private int scanOffset;
	private int smellOffset;
	/**
	 * Kept so clear can call DragonSenseBudget.release on the same level and mob id.
	 */
	private class_3218 registeredLevel;
	private UUID registeredId;

	/** Advances senses once per server entity tick. */
	public void tick(class_1308 mob) {
		if (!(mob.method_37908() instanceof class_3218 level) || !mob.method_5805() || mob.method_31481()) {
			return;
		}
		long time = level.method_8510();
		// The && pair groups first, so a dimension change is only detected once one is recorded.
		// Time going backwards also resets, because every schedule is an absolute tick.
		if (dimension != null && dimension != level.method_27983() || time < previousTick) {
			clear();
		}
		dimension = level.method_27983();
		registeredLevel = level;
		registeredId = mob.method_5667();
		previousTick = time;
		profile = profileFor(mob);
		class_1309 goalTarget = mob.method_5968() != null ? mob.method_5968() : mob.method_6065();
		// This runs before expire, so expiry is told the current target's id, or null.
		memory.protectActor(goalTarget == null ? null : goalTarget.method_5667());
		memory.expire(time);
		eye = mob.method_33571();
		look = class_243.method_1030(class_3532.method_15363(mob.method_36455(), -80.0f, 80.0f), mob.method_5791());
		class_1309 attacker = mob.method_6065();
		// A hurt is handled once, when its timestamp differs from the last handled one. An unseen
		// attacker farther than 4 blocks (squared distance 16) leaves only an impact at the
		// dragon's own position. A nearer or visible attacker is recorded by identity.
		if (attacker != null && attacker.method_5805() && mob.method_6117() != lastHurtTimestamp) {
			lastHurtTimestamp = mob.method_6117();
			if (attacker.method_5858(mob) > 16.0D && !canSee(mob, attacker)) {
				memory.localImpact(mob.method_19538(), time);
			} else {
				memory.struck(attacker.method_5667(), attacker.method_5628(), kind(attacker), attacker.method_19538(), time);
			}
		}
		if (nextScanTick == Long.MIN_VALUE) {
			nextScanTick = time;
		}
		if (time < nextScanTick) {
			return;
		}
		// A refusal leaves nextScanTick unchanged, so the scan is retried next tick and the
		// refusal is counted as deferred.
		if (!DragonSenseBudget.acquire(level, mob.method_5667(), time)) {
			deferred++;
			return;
		}
		long start = System.nanoTime();
		try {
			memory.beginVisualScan(time);
			class_1309 currentTarget = mob.method_5968();
			// Entities in the sight box are kept if they are the current target, hostile, a BDA
			// dragon within 28 blocks, or within passive notice range. Spectators and the mob
			// itself are excluded.
			List<class_1309> visible = level.method_8390(class_1309.class,
				mob.method_5829().method_1014(profile.sightRange()),
				e -> e != mob && e.method_5805() && !e.method_7325() && (e == currentTarget
					|| hostile(mob, e) || BdaDragonTargeting.isBdaDragon(e) && mob.method_5858(e) <= 28.0D * 28.0D
					|| mob.method_5858(e) <= profile.passiveNoticeRange() * profile.passiveNoticeRange()));
			visible.sort(Comparator.comparingInt((class_1309 e) -> e == currentTarget ? 0 : 1)
				.thenComparingDouble(mob::method_5858));
			// The target is taken out of the list so its sight check sits outside the capped
			// selection and never runs twice.
			if (currentTarget != null && visible.remove(currentTarget) && canSee(mob, currentTarget)) {
				memory.see(currentTarget.method_5667(), currentTarget.method_5628(), kind(currentTarget),
					currentTarget.method_19538(), hostile(mob, currentTarget), time);
			}
			DragonSenseCandidates.Selection<class_1309> playerSelection = DragonSenseCandidates.select(visible,
				entity -> entity instanceof class_1657, 31, 8, scanOffset);
			for (class_1309 entity : playerSelection.candidates()) {
				candidates++;
				if (canSee(mob, entity)) {
					memory.see(entity.method_5667(), entity.method_5628(), kind(entity), entity.method_19538(),
						hostile(mob, entity), time);
				}
			}
			scanOffset = playerSelection.nextOffset();
			// nextSmellTick advances even when no entity is smelled.
			if (time >= nextSmellTick) {
				List<class_1309> scentCandidates = visible.stream()
					.filter(entity -> (entity instanceof class_1429 || entity instanceof class_1657
						|| entity instanceof HooliganEntity
						|| entity instanceof class_1569)
						&& !(entity instanceof DragonThreat)
						&& eye.method_1025(entity.method_33571()) <= profile.smellRange() * profile.smellRange())
					.toList();
				DragonSenseCandidates.Selection<class_1309> scentSelection = DragonSenseCandidates.select(
					scentCandidates, entity -> entity instanceof class_1657, 8,
					2, smellOffset);
				smellOffset = scentSelection.nextOffset();
				for (class_1309 entity : scentSelection.candidates()) {
					if (!loadedPassage(level, eye, entity.method_33571())) {
						continue;
					}
					rays++;
					// A scent is recorded only when the ray from eye to eye reports a miss,
					// meaning no block lies between them.
					if (level.method_17742(new class_3959(eye, entity.method_33571(), class_3959.class_3960.field_17558,
						class_3959.class_242.field_1348, mob)).method_17783() == class_239.class_240.field_1333) {
						memory.smell(entity.method_5667(), entity.method_19538(), hostile(mob, entity), time);
					}
				}
				nextSmellTick = time + profile.smellIntervalTicks();
			}
			for (DragonHearingEvents.Sound sound : DragonHearingEvents.after(level, lastSound)) {
				// The cursor passes every event read, including ones rejected below, so none is
				// examined again.
				lastSound = Math.max(lastSound, sound.sequence());
				if (mob.method_5667().equals(sound.emitter())) {
					continue;
				}
				double range = sound.range() * profile.hearingScale();
				if (eye.method_1025(sound.position()) > range * range
					|| !loadedPassage(level, eye, sound.position())) {
					continue;
				}
				boolean muffled = level.method_17742(new class_3959(eye, sound.position(), class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348, mob)).method_17783() != class_239.class_240.field_1333;
				rays++;
				// A sound whose ray hits something is heard only within half its scaled range,
				// e.g. a range of 20 reaches 10, because squared range is scaled by 0.25.
				if (muffled && eye.method_1025(sound.position()) > range * range * 0.25D) {
					continue;
				}
				memory.hear(sound.sequence(), sound.kind(), sound.emitter(), sound.position(),
					sound.threatening(), sound.tick());
			}
			// These advance only when the scan completes. The finally block still charges elapsed
			// time to the level budget if the scan throws.
			scans++;
			lastScanTick = time;
			nextScanTick = time + profile.scanIntervalTicks();
		} finally {
			long duration = System.nanoTime() - start;
			totalNanos += duration;
			maximumNanos = Math.max(maximumNanos, duration);
			DragonSenseBudget.spent(level, duration);
		}
	}

	private boolean canSee(class_1308 mob, class_1309 target) {
		class_243 targetEye = target.method_33571();
		// Sight rays use a different block shape mode from smell and hearing rays.
		if (!DragonSenseGeometry.inView(look, targetEye.method_1020(eye), profile)
			|| !loadedPassage((class_3218) mob.method_37908(), eye, targetEye)) {
			return false;
		}
		rays++;
		return mob.method_37908().method_17742(new class_3959(eye, targetEye, class_3959.class_3960.field_23142,
			class_3959.class_242.field_1348, mob)).method_17783() == class_239.class_240.field_1333;
	}

	/**
	 * Checks every chunk column in the XZ rectangle spanned by the segment. Shifting the floored
	 * coordinate by 4 gives the chunk index, e.g. X from 15.5 to 33 covers chunks 0 to 2.
	 */
	private static boolean loadedPassage(class_3218 level, class_243 from, class_243 to) {
		int minimumX = class_3532.method_15357(Math.min(from.field_1352, to.field_1352)) >> 4;
		int maximumX = class_3532.method_15357(Math.max(from.field_1352, to.field_1352)) >> 4;
		int minimumZ = class_3532.method_15357(Math.min(from.field_1350, to.field_1350)) >> 4;
		int maximumZ = class_3532.method_15357(Math.max(from.field_1350, to.field_1350)) >> 4;
		for (int x = minimumX; x <= maximumX; x++) {
			for (int z = minimumZ; z <= maximumZ; z++) {
				if (!level.method_8393(x, z)) {
					return false;
				}
			}
		}
		return true;
	}

	public DragonMemory memory() {
		return memory;
	}

	/**
	 * Marks the current hurt timestamp as handled, so the next tick does not record it again.
	 */
	public void acknowledgeRetaliation(class_1308 mob) {
		lastHurtTimestamp = mob.method_6117();
	}

	/**
	 * May run between ticks, so profile, eye and look are refreshed first. An unseen shooter is
	 * identified only by its newest projectile sound that passes tick's range and muffling rules.
	 * Rays here are not counted.
	 */
	public void noticeProjectileHit(class_1308 mob, class_1309 shooter) {
		if (!(mob.method_37908() instanceof class_3218 level)) {
			return;
		}
		profile = profileFor(mob);
		eye = mob.method_33571();
		look = class_243.method_1030(class_3532.method_15363(mob.method_36455(), -80.0f, 80.0f), mob.method_5791());
		if (canSee(mob, shooter)) {
			memory.struck(shooter.method_5667(), shooter.method_5628(), kind(shooter), shooter.method_19538(),
				level.method_8510());
			return;
		}
		for (DragonHearingEvents.Sound sound : DragonHearingEvents.after(level, 0L).reversed()) {
			if (shooter.method_5667().equals(sound.emitter()) && sound.kind().equals("projectile")) {
				double range = sound.range() * profile.hearingScale();
				if (eye.method_1025(sound.position()) > range * range
					|| !loadedPassage(level, eye, sound.position())) {
					continue;
				}
				boolean muffled = level.method_17742(new class_3959(eye, sound.position(), class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348, mob)).method_17783() != class_239.class_240.field_1333;
				if (muffled && eye.method_1025(sound.position()) > range * range * 0.25D) {
					continue;
				}
				memory.identifyHeardAttacker(shooter.method_5667(), shooter.method_5628(), kind(shooter), sound.position(),
					sound.tick());
				return;
			}
		}
	}

	public DragonDecisionTrace decisions() {
		return decisions;
	}

	public DragonSenseProfile profile() {
		return profile;
	}

	public boolean visible(class_1309 target, long time) {
		return memory.isVisible(target.method_5667(), time);
	}

	public Optional<class_243> knownPosition(class_1309 target, long time) {
		return memory.location(target.method_5667(), time, profile.locationMemoryTicks()).map(DragonMemory.Actor::position);
	}

	public void clear() {
		if (registeredLevel != null && registeredId != null) {
			DragonSenseBudget.release(registeredLevel, registeredId);
		}
		registeredLevel = null;
		registeredId = null;
		decisions.clear();
		memory.clear();
		// Diagnostic counters, profile, eye, look and dimension survive; only schedules, cursors,
		// memory and the registration reset.
		nextScanTick = nextSmellTick = lastScanTick = Long.MIN_VALUE;
		lastSound = 0L;
		previousTick = Long.MIN_VALUE;
		lastHurtTimestamp = Integer.MIN_VALUE;
		scanOffset = smellOffset = 0;
	}

	public Snapshot snapshot(long time) {
		List<DragonMemory.Actor> actors = memory.actors();
		// Visibility is evaluated at the requested time, not at the last scan.
		return new Snapshot(profile, eye, look, lastScanTick, actors, memory.sounds(), memory.scents(),
			actors.stream().filter(actor -> memory.isVisible(actor.id(), time)).map(DragonMemory.Actor::id).toList(),
			scans, candidates, rays, deferred, totalNanos, maximumNanos);
	}

	public static void clearWorlds() {
		DragonHearingEvents.clear();
		DragonSenseBudget.clear();
	}

	/**
	 * The instanceof checks run in this order, and any other mob gets the Night Fury profile.
	 */
	public static DragonSenseProfile profileFor(class_1308 mob) {
		return mob instanceof RedDeathEntity ? DragonSenseProfile.RED_DEATH
			: mob instanceof GronckleEntity ? DragonSenseProfile.GRONCKLE
				: mob instanceof DeadlyNadderEntity ? DragonSenseProfile.NADDER : DragonSenseProfile.NIGHT_FURY;
	}

	private static String kind(class_1309 entity) {
		return class_7923.field_41177.method_10221(entity.method_5864()).toString();
	}

	private static boolean hostile(class_1308 mob, class_1309 entity) {
		// Never hostile when method_5722 holds. Otherwise hostile if it is a class_1569, the mob's
		// last attacker, or a HooliganEntity facing an untamed, ownerless tamable mob.
		return !mob.method_5722(entity) && (entity instanceof class_1569 || mob.method_6065() == entity
			|| entity instanceof HooliganEntity && mob instanceof class_1321 tamable
				&& !tamable.method_6181() && tamable.method_6139() == null);
	}
}
