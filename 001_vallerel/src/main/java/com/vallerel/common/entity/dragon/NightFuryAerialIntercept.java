package com.vallerel.common.entity.dragon;

import net.minecraft.class_243;

/** Linear projectile interception for a dragon that only receives visible target samples. */
public final class NightFuryAerialIntercept {
	/** Longest lead, in ticks, that the default aim predicts ahead. */
	public static final double MAXIMUM_LEAD_TICKS=6.0;
	private NightFuryAerialIntercept(){}

	/** Leads the visible target by the earliest interception time, capped at the lead horizon. */
	public static class_243 aim(class_243 origin,class_243 visibleCenter,class_243 visibleVelocity,double projectileSpeed){return aim(origin,visibleCenter,visibleVelocity,projectileSpeed,MAXIMUM_LEAD_TICKS);}
	public static class_243 aim(class_243 origin,class_243 visibleCenter,class_243 visibleVelocity,double projectileSpeed,double maximumLeadTicks){
		if(!Double.isFinite(maximumLeadTicks)||maximumLeadTicks<=0)throw new IllegalArgumentException("Prediction horizon must be finite and positive");if(!finite(origin)||!finite(visibleCenter)||!finite(visibleVelocity)||!Double.isFinite(projectileSpeed)||projectileSpeed<=0)throw new IllegalArgumentException("Aerial interception requires finite observed inputs and positive speed");
		// Solve |(visibleCenter - origin) + visibleVelocity * t| = projectileSpeed * t.
		class_243 offset=visibleCenter.method_1020(origin);double a=visibleVelocity.method_1027()-projectileSpeed*projectileSpeed,b=2*offset.method_1026(visibleVelocity),c=offset.method_1027();double time=Double.POSITIVE_INFINITY;
		// With a near-zero quadratic term the equation is linear; otherwise the smallest
		// non-negative root is taken.
		if(Math.abs(a)<1.0E-9){if(Math.abs(b)>1.0E-9&&-c/b>=0)time=-c/b;}else{double disc=b*b-4*a*c;if(disc>=0){double s=Math.sqrt(disc),t1=(-b-s)/(2*a),t2=(-b+s)/(2*a);if(t1>=0)time=t1;if(t2>=0)time=Math.min(time,t2);}}
		// When no interception time exists, aim at the visible position without lead.
		if(!Double.isFinite(time))return visibleCenter;
		// Lead is capped, e.g. a root of 10 ticks with the default cap predicts only 6 ticks
		// ahead.
		return visibleCenter.method_1019(visibleVelocity.method_1021(Math.min(maximumLeadTicks,time)));
	}
	private static boolean finite(class_243 value){return value!=null&&Double.isFinite(value.field_1352)&&Double.isFinite(value.field_1351)&&Double.isFinite(value.field_1350);}
}
