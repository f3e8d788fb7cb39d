package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

/**
 * Terrain predicates for natural taming: reaching an offering, choosing ground destinations
 * and checking that a body position stands on stable, dry ground.
 */
public final class NaturalTamingTerrain {
	private NaturalTamingTerrain(){}

	/** Checks intake from the point of the dragon's body nearest to the offering. */
	static boolean offeringIntakeClear(class_1308 dragon,class_1542 offering){
		class_238 mouth=dragon.method_5829(), item=offering.method_5829();
		class_243 c=item.method_1005();
		// The nearest body point is clamped just inside the vertical bounds so the ray does not
		// start exactly on a floor or ceiling face.
		class_243 from=new class_243(class_3532.method_15350(c.field_1352,mouth.field_1323,mouth.field_1320),class_3532.method_15350(c.field_1351,mouth.field_1322+1.0E-4,mouth.field_1325-1.0E-4),class_3532.method_15350(c.field_1350,mouth.field_1321,mouth.field_1324));
		return offeringIntakeClear(dragon,offering,from);
	}

	/** True when the offering is loaded, unobstructed and in block line of sight from {@code from}. */
	static boolean offeringIntakeClear(class_1308 dragon,class_1542 offering,class_243 from){
		class_238 item=offering.method_5829();
		class_243 target=item.method_1005();
		// The loaded check covers the box spanning the ray and the item, so the block clip and
		// collision queries read only loaded chunks.
		return DragonBodyPassage.loaded(dragon,new class_238(from,target).method_991(item).method_1014(1.0E-6))
			&&dragon.method_37908().method_52569(dragon,item.method_1011(1.0E-6))
			&&dragon.method_37908().method_17742(new class_3959(from,target,class_3959.class_3960.field_17558,class_3959.class_242.field_1348,dragon)).method_17783()==class_239.class_240.field_1333;
	}

	/** Remembers ground destinations already rejected for this dragon. */
	public static final class RouteSelection{
		private final List<class_243> rejected=new ArrayList<>(); private boolean requested;
		public void reset(){rejected.clear();requested=false;}
		public void requested(){requested=true;} public void selected(){requested=false;}
		/**
		 * Two destinations match when their heights differ by under 0.25 and their squared
		 * distance is under 0.25.
		 */
		public boolean permits(class_243 position){return rejected.stream().noneMatch(previous->Math.abs(previous.field_1351-position.field_1351)<0.25&&previous.method_1020(position).method_37268()<0.25);}
		/** Rejects a destination that lost support or that the taming route search could not reach. */
		public boolean invalidate(class_1308 dragon,class_243 target){
			// A failure only counts after a taming route search finished with no route in region,
			// and not when the last rejected passage was a moving body, which may clear.
			boolean blocked=!supportedAndClear(dragon,target,false);boolean failed=requested&&dragon.method_5942() instanceof DragonGroundNavigation g&&!g.isAwaitingGroundRoute()&&(g.method_6345()==null||!g.method_6345().method_21655())&&dragon instanceof DragonNavigationAccess a&&a.navigationSnapshot().owner()==DragonNavigationSnapshot.Owner.TAMING&&a.navigationSnapshot().searchOutcome()==DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION&&(a.navigationSnapshot().rejectedPassages().isEmpty()||a.navigationSnapshot().rejectedPassages().getLast().reason()!=DragonNavigationSnapshot.Rejection.MOVING_BODY);
			if(!blocked&&failed&&directApproach(dragon,target)){requested=false;failed=false;} // A level straight approach still works without a route.
			// The rejected list stops growing at 32 entries; a rejection also stops the current
			// navigation.
			if(blocked||failed){if(rejected.size()<32)rejected.add(target);requested=false;dragon.method_5942().method_6340();return true;}
			return false;
		}
	}

	/** Collision tops usable as feet heights near the dragon and player, nearest to the candidate first. */
	public static List<class_243> supportingPositions(class_1308 dragon,class_243 footprint,double eyeY){
		class_238 local=DragonBodyPassage.localBody(dragon);double lowY=Math.min(dragon.method_23318(),eyeY)-1.25,highY=Math.max(dragon.method_23318(),eyeY)+1.25;
		class_238 column=new class_238(footprint.field_1352+local.field_1323,lowY+local.field_1322,footprint.field_1350+local.field_1321,footprint.field_1352+local.field_1320,highY+local.field_1322,footprint.field_1350+local.field_1324);
		// An unloaded column yields no positions rather than a partial scan.
		if(!DragonBodyPassage.loaded(dragon,column))return List.of();
		// Feet heights sort by distance from the candidate's height, with ties broken by the lower
		// height, and duplicate heights collapse.
		TreeSet<Double>feet=new TreeSet<>(Comparator.<Double>comparingDouble(y->Math.abs(y-footprint.field_1351)).thenComparingDouble(Double::doubleValue));
		// Each collision box top becomes a feet height by subtracting the local body's bottom
		// offset.
		for(class_265 shape:dragon.method_37908().method_20812(dragon,column))for(class_238 box:shape.method_1090()){double feetY=box.field_1325-local.field_1322;if(feetY>=lowY&&feetY<=highY)feet.add(feetY);}
		return feet.stream().map(y->new class_243(footprint.field_1352,y,footprint.field_1350)).toList();
	}

	/** True when the body fits at {@code feet} on dry, stable ground. */
	public static boolean supportedAndClear(class_1308 dragon,class_243 feet){return supportedAndClear(dragon,feet,true);}
	private static boolean supportedAndClear(class_1308 dragon,class_243 feet,boolean entities){
		class_238 body=DragonBodyPassage.localBody(dragon).method_997(feet);
		// Body fit is swept with a fixed probe budget; entity overlap is skipped when validating
		// route destinations so other mobs don't reject them.
		if(!DragonBodyPassage.loaded(dragon,body.method_1012(0,-1.25,0))||DragonBodyPassage.sweep(dragon,DragonBodyPassage.localBody(dragon),feet,feet,new DragonBodyPassage.ProbeBudget(8192L))!=null||entities&&!dragon.method_37908().method_20743(dragon,body.method_1011(1.0E-6)).isEmpty()||dragon.method_37908().method_22345(body)||dragon.method_37908().method_52569(dragon,body.method_989(0,-0.05,0)))return false;
		// Grid points step by half the radius, so five samples span from minus to plus the radius
		// on each axis.
		double radius=Math.max(0.40,dragon.method_17681()*0.43);boolean[]supported=new boolean[25];
		// Probe a 5x5 grid under the footprint for the first solid top below the feet.
		for(int x=0;x<5;x++)column:for(int z=0;z<5;z++){double px=feet.field_1352-radius+radius*x/2,pz=feet.field_1350-radius+radius*z/2;for(int y=class_3532.method_15357(body.field_1322-0.01);y>=class_3532.method_15357(body.field_1322-1.25);y--){class_2338 p=class_2338.method_49637(px,y,pz);if(!dragon.method_37908().method_8316(p).method_15769())break;class_265 shape=dragon.method_37908().method_8320(p).method_26220(dragon.method_37908(),p);for(class_238 part:shape.method_1090()){double top=p.method_10264()+part.field_1325;if(px>=p.method_10263()+part.field_1323&&px<=p.method_10263()+part.field_1320&&pz>=p.method_10260()+part.field_1321&&pz<=p.method_10260()+part.field_1324&&top>=body.field_1322-1.25&&top<=body.field_1322+0.18){supported[x*5+z]=true;continue column;}}}}
		return DragonGroundSupport.measure(supported).stable();
	}

	/** True while the dragon keeps walking over a loaded, dry and unobstructed foot band. */
	public static boolean continuingGroundStep(class_1308 dragon){if(dragon.method_5740()||dragon.method_5816()||dragon.method_5771()||dragon.method_18798().field_1351<-0.8||dragon.method_18798().field_1351>.65)return false;double y=dragon.method_5829().field_1322;class_238 foot=new class_238(dragon.method_23317()-.10,y-1.5,dragon.method_23321()-.10,dragon.method_23317()+.10,y+.01,dragon.method_23321()+.10);return DragonBodyPassage.loaded(dragon,foot)&&!dragon.method_37908().method_22345(foot)&&!dragon.method_37908().method_52569(dragon,foot);}
	/**
	 * Only a near-level target within 0.12 in height with an unblocked ground passage counts as a
	 * direct approach.
	 */
	public static boolean directApproach(class_1308 dragon,class_243 target){return Math.abs(target.field_1351-dragon.method_23318())<=0.12&&DragonGroundNavigation.groundPassage(dragon,dragon.method_19538(),target,new DragonBodyPassage.ProbeBudget(8192L))==null;}
}
