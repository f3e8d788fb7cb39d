/*
 * Tracks a wild dragon's feeding toward taming: up to three distinct player offerings plus counted
 * stack meals, capped together at the dragon's food target, and a calm-tick counter that only
 * grows once it has eaten. Trust and readiness compare that capped meal count with a target that
 * is normally the lifetime four-to-twelve value fixed from a birth offset, or a species' own meal
 * count when a legacy readiness bit is set. save writes everything under a NaturalTaming compound;
 * load rebuilds it with every value clamped, and migrateLegacy converts an old trust value only
 * when no such compound exists.
 */
package com.vallerel.common.entity.dragon;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * Natural taming progress of a wild dragon: accepted offerings, eaten stack meals, calm time
 * and the per-dragon Night Fury food target, persisted under {@code NaturalTaming}.
 */
public final class NaturalTamingProgress {
	/**
	 * An offset of 0 to 8 maps onto these bounds, giving targets of 4 to 12.
	 */
	public static final int NIGHT_FURY_MINIMUM_MEALS = 4;
	public static final int NIGHT_FURY_MAXIMUM_MEALS = 12;
	public enum Species {
		NIGHT_FURY(3, 400), DEADLY_NADDER(3, 480), GRONCKLE(2, 320);
		final int meals, calmTicks;
		Species(int m,int c){meals=m;calmTicks=c;}
	}

	private final Set<UUID> offerings=new LinkedHashSet<>();
	/**
	 * A nightFuryFoodTarget of 0 means unset: nightFuryFoodTarget() then reports 4 while
	 * capacity() caps meals at 3.
	 */
	private int calmTicks,consumedStackMeals,nightFuryFoodTarget;
	private boolean legacyNadderReady, legacyGronckleReady;

	/** Fixes the lifetime food target from a birth offset; every species shares the Night Fury target. */
	public void initializeFoodTarget(Species species,int offsetZeroToEight){initializeNightFuryFoodTarget(offsetZeroToEight);}

	public int foodTarget(Species species){
		// A Gronckle with its legacy bit needs only 2 meals; without it every species falls back
		// to the shared target.
		return species==Species.GRONCKLE&&legacyGronckleReady?species.meals
			:species==Species.DEADLY_NADDER&&legacyNadderReady?species.meals:nightFuryFoodTarget();
	}

	/** Fixes a particular dragon's four-to-twelve lifetime food target from a birth integer. */
	public void initializeNightFuryFoodTarget(int offsetZeroToEight){
		// Only the first call fixes the target, so the offset 0 passed by acceptConsumedStackMeal
		// never overrides an earlier birth offset.
		if(nightFuryFoodTarget!=0)return;
		if(offsetZeroToEight<0||offsetZeroToEight>NIGHT_FURY_MAXIMUM_MEALS-NIGHT_FURY_MINIMUM_MEALS)
			throw new IllegalArgumentException("Night Fury food target offset outside 0..8");
		nightFuryFoodTarget=NIGHT_FURY_MINIMUM_MEALS+offsetZeroToEight;
	}
	public boolean hasNightFuryFoodTarget(){return nightFuryFoodTarget!=0;}
	public int nightFuryFoodTarget(){return nightFuryFoodTarget==0?NIGHT_FURY_MINIMUM_MEALS:nightFuryFoodTarget;}
	public boolean needsNightFuryFood(){return mealCount()<nightFuryFoodTarget();}
	public boolean needsFood(Species species){return mealCount()<foodTarget(species);}
	private int capacity(){return nightFuryFoodTarget==0?3:nightFuryFoodTarget;}

	/** Records one eaten stack item while the species still needs food. */
	public void acceptConsumedStackMeal(){acceptConsumedStackMeal(Species.NIGHT_FURY);}
	public void acceptConsumedStackMeal(Species species) {
		// If no target was set yet, the first stack meal fixes it at the minimum of 4.
		initializeFoodTarget(species,0);
		if(needsFood(species))consumedStackMeals++;
	}
	/**
	 * With 3 offerings, 5 stack meals and a target of 6, the count is min(6, 8) = 6.
	 */
	private int mealCount(){return Math.min(capacity(),offerings.size()+consumedStackMeals);}
	public boolean acceptOffering(UUID player){
		// At most three offerings are kept, and a repeat player returns false because the set
		// rejects duplicates.
		if(offerings.size()>=3)return false;
		return offerings.add(player);
	}

	/** Advances calm time while calm, once the dragon has eaten at least once. */
	public void observeCalm(boolean calm){if(calm&&mealCount()>0)calmTicks=Math.min(480,calmTicks+1);}
	public void interrupt(boolean aggressive){if(aggressive)calmTicks=Math.max(0,calmTicks-100);}

	/**
	 * With 2 meals against a target of 8, trust is 25.
	 */
	public float trust(Species species){return Math.min(100.0F,100F*mealCount()/foodTarget(species));}
	public boolean ready(Species species){return !needsFood(species);}
	public boolean hasAcceptedOffering(UUID player){return offerings.contains(player);}public boolean interested(){return mealCount()>0;}
	public int acceptedOfferings(){return mealCount();}
	public int calmTicks(){return calmTicks;}

	/**
	 * The food target survives clear; load resets it separately.
	 */
	public void clear(){offerings.clear();calmTicks=0;consumedStackMeals=0;legacyNadderReady=false;legacyGronckleReady=false;}

	/** Converts old continuous profiles into bounded opaque slots and safe readiness bits. */
	public void migrateLegacy(class_2487 source,float oldTrust,Species species){
		if(source.method_10573("NaturalTaming",10)||!Float.isFinite(oldTrust)||oldTrust<=0F)return;
		// A Gronckle at trust 70 gets 1 + 40 / 20 = 3 meals, and the loop below caps that at the
		// species' 2.
		int migratedMeals=species==Species.GRONCKLE
			?1+(int)Math.max(0,oldTrust-30)/20
			:1+(int)Math.max(0,oldTrust-20)/15;
		for(int i=0;i<Math.min(species.meals,migratedMeals);i++)offerings.add(new UUID(4775013300755185987L,i));
		// Stack meals fill the gap so offerings plus meals reach the target exactly.
		if(species==Species.NIGHT_FURY&&oldTrust>=100){initializeFoodTarget(species,0);consumedStackMeals=nightFuryFoodTarget()-offerings.size();}
		// A Nadder at trust 72 gets (27 / 55) × 480 ≈ 235 calm ticks.
		calmTicks=oldTrust>=(species==Species.GRONCKLE?70:100)
			?species.calmTicks
			:(int)(Math.max(0,oldTrust-45)/55F*species.calmTicks);
		if(species==Species.DEADLY_NADDER&&oldTrust>=100)legacyNadderReady=true;
		if(species==Species.GRONCKLE&&oldTrust>=70)legacyGronckleReady=true;
	}

	public void save(class_2487 root){
		class_2487 tag=new class_2487();
		tag.method_10569("Version",4);
		if(nightFuryFoodTarget!=0)tag.method_10569("NightFuryFoodTarget",nightFuryFoodTarget);
		if(legacyNadderReady)tag.method_10556("LegacyNadderReady",true);
		if(legacyGronckleReady)tag.method_10556("LegacyGronckleReady",true);
		tag.method_10569("CalmTicks",calmTicks);tag.method_10569("ConsumedStackMeals",consumedStackMeals);
		// Offerings are written as Offering0 to Offering2 in acceptance order.
		int i=0;for(UUID id:offerings)tag.method_25927("Offering"+i++,id);
		root.method_10566("NaturalTaming",tag);
	}
	public void load(class_2487 root){
		// clear keeps the food target, so it is zeroed here before reading.
		clear();nightFuryFoodTarget=0;
		if(!root.method_10573("NaturalTaming",10))return;
		class_2487 tag=root.method_10562("NaturalTaming");
		int version=tag.method_10550("Version");
		// An unknown version leaves the progress empty.
		if(version<1||version>4)return;
		int savedTarget=tag.method_10550("NightFuryFoodTarget");
		if(savedTarget>=NIGHT_FURY_MINIMUM_MEALS&&savedTarget<=NIGHT_FURY_MAXIMUM_MEALS)nightFuryFoodTarget=savedTarget;
		for(int i=0;i<3;i++)if(tag.method_25928("Offering"+i))offerings.add(tag.method_25926("Offering"+i));
		// The clamp keeps offerings plus stack meals within capacity; the upper bound is never
		// negative because capacity is at least 3.
		consumedStackMeals=Math.clamp(tag.method_10550("ConsumedStackMeals"),0,capacity()-offerings.size());
		calmTicks=mealCount()==0?0:Math.clamp(tag.method_10550("CalmTicks"),0,480);
		// Saves older than version 3 infer Nadder readiness from calm time when no target was
		// stored; newer saves read the explicit bit.
		legacyNadderReady=mealCount()>=Species.DEADLY_NADDER.meals&&((version<3&&nightFuryFoodTarget==0&&calmTicks>=Species.DEADLY_NADDER.calmTicks)||(version>=3&&tag.method_10577("LegacyNadderReady")));
		legacyGronckleReady=mealCount()>=Species.GRONCKLE.meals&&((version<4&&nightFuryFoodTarget==0&&calmTicks>=Species.GRONCKLE.calmTicks)||(version>=4&&tag.method_10577("LegacyGronckleReady")));
	}
}
