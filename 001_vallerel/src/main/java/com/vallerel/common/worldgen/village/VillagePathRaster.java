/*
 * Turns a two-segment village path (start to bend, then bend to end) into columns keyed by packed
 * x and z. Each entry point sends both segments, index 0 and then 1, through one walker that
 * samples a wobbling line and hands each center to a CenterSink. The sink either stamps a widened
 * footprint into a map that keeps the highest y per column, tests cells against a predicate and
 * stops early, or sorts cells into clipped path and clearing layers.
 */
package com.vallerel.common.worldgen.village;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_3532;

final class VillagePathRaster {
    private VillagePathRaster() {}
    // The sink stops the walk as soon as a widened cell satisfies the condition.
    static boolean anyCellMatches(VillagePathConnection path,HorizontalPredicate condition){int low=-Math.floorDiv(path.width(),2);int high=low+path.width()-1;CenterSink sink=(x,y,z)->{for(int ox=low;ox<=high;ox++)for(int oz=low;oz<=high;oz++)if(containsWidthOffset(ox,oz,low,high)&&condition.test(x+ox,z+oz))return false;return true;};return !rasterizeSegment(sink,path.startX(),0,path.startZ(),path.bendX(),0,path.bendZ(),0)||!rasterizeSegment(sink,path.bendX(),0,path.bendZ(),path.endX(),0,path.endZ(),1);}
    /**
     * Only the centerline is kept here: width 1 adds just the sampled centers, and the key set
     * keeps their first-visit order.
     */
    static Set<Long> connectionNodes(VillagePathConnection path){return connectionNodes(path,path.startX(),path.startZ());}
    /**
     * The start can be overridden, while the bend and end still come from the path; every y is 0,
     * so only the keys matter.
     */
    static Set<Long> connectionNodes(VillagePathConnection path,int startX,int startZ){return cells(startX,0,startZ,path.bendX(),0,path.bendZ(),path.endX(),0,path.endZ(),1).keySet();}

    /**
     * Both segments write into one map. A column hit more than once, such as near the bend or
     * where the wobble doubles back, keeps the larger y. The LinkedHashMap keeps keys in
     * first-visit order.
     */
    static Map<Long,Integer> cells(
            int startX,int startY,int startZ,int bendX,int bendY,int bendZ,int endX,int endY,int endZ,int width) {
        Map<Long,Integer> result=new LinkedHashMap<>();
        rasterizeSegment(result,startX,startY,startZ,bendX,bendY,bendZ,width,0);
        rasterizeSegment(result,bendX,bendY,bendZ,endX,endY,endZ,width,1);
        return result;
    }

    /**
     * The bounds minX..maxX and minZ..maxZ are inclusive world coordinates, and cells outside them
     * are never visited, so all three layers come back already clipped.
     */
    static ClippedLayers clippedLayers(int startX,int startY,int startZ,int bendX,int bendY,int bendZ,int endX,int endY,
            int endZ,int pathWidth,int guaranteedClearingWidth,int featheredClearingWidth,
            int minX,int maxX,int minZ,int maxZ){ClippedLayerAccumulator sink=new ClippedLayerAccumulator(
            pathWidth,guaranteedClearingWidth,featheredClearingWidth,minX,maxX,minZ,maxZ);
        rasterizeSegment(sink,startX,startY,startZ,bendX,bendY,bendZ,0);
        rasterizeSegment(sink,bendX,bendY,bendZ,endX,endY,endZ,1);
        return sink.layers();
    }

    /**
     * Stamps a width-wide shape around each center and always returns true, so the whole segment
     * is walked.
     */
    private static void rasterizeSegment(Map<Long,Integer> result,int fromX,int fromY,int fromZ,int toX,int toY,int toZ,
            int width,int segmentIndex){rasterizeSegment((centerX,centerY,centerZ)->{addWidth(result,centerX,centerY,centerZ,width);return true;},
            fromX,fromY,fromZ,toX,toY,toZ,segmentIndex);}

    // Walks the segment with a sinusoidal sideways wobble that fades out near both endpoints.
    private static boolean rasterizeSegment(CenterSink visitor,int fromX,int fromY,int fromZ,int toX,
            int toY,int toZ,int segmentIndex){int dx=toX-fromX, dz=toZ-fromZ; int steps=Math.max(Math.abs(dx), Math.abs(dz))*2;if(steps==0)return visitor.accept(fromX,fromY,fromZ);
        // (px, pz) is the unit vector perpendicular to the segment, so the wobble only moves
        // sideways. Example: from (0,0) to (10,0) gives steps 20, len 10 and (px, pz) = (0, 1), so
        // the wobble shifts z.
        double len=Math.sqrt((double)dx*dx+(double)dz*dz),px=-dz/len, pz=dx/len;double phase=hashUnit(fromX,fromZ,toX,toZ,segmentIndex)*Math.PI*2.0;
        // wave is 0 at both ends and 1 at the midpoint. endpointClearance is the block distance to
        // the nearer endpoint, which is 5 at t = 0.5 in the example above.
        for(int i=0;i<=steps;i++){double t=(double)i/steps,wave=Math.sin(Math.PI*t);double endpointClearance=Math.min(t,1.0-t)*len;
            // The fade input (endpointClearance - 2) / 2 is 0 at 2 blocks from an endpoint and 1
            // at 4 blocks; it is passed to method_15350 together with 0.0 and 1.0.
            double entryFade=class_3532.method_15350((endpointClearance-2.0)/2.0,0.0,1.0);
            double offset=Math.sin(phase+t*Math.PI*2.0)*wave*1.35*entryFade;int x=fromX+class_3532.method_15357(t*dx+px*offset+0.5);
            // y follows a straight line between the two endpoint heights and gets no wobble.
            int z=fromZ+class_3532.method_15357(t*dz+pz*offset+0.5); int y=fromY+class_3532.method_15357(t*(toY-(double)fromY)+0.5);
            if(!visitor.accept(x,y,z))return false;}return true;}

    /**
     * Offsets run from low to high inclusive: width 3 gives -1..1 and width 4 gives -2..1, so even
     * widths lean toward negative x and z, and width 0 stamps nothing.
     */
    private static void addWidth(Map<Long,Integer> result,int x,int y,int z,int width){int low=-Math.floorDiv(width,2);int high=low+width-1; for(int ox=low;ox<=high;ox++)for(int oz=low;oz<=high;oz++)if(containsWidthOffset(ox,oz,low,high))result.merge(pack(x+ox,z+oz),y,Math::max);}
    /**
     * size is width - 1. Widths up to 4 fill the whole square; wider ones keep a circle, tested in
     * doubled coordinates. Example, width 5: (2,0) gives 16 <= 16 and is kept, (2,1) gives 20 and
     * is dropped.
     */
    private static boolean containsWidthOffset(int ox,int oz,int low,int high){if(ox<low||ox>high||oz<low||oz>high)return false;int size=high-low;if(size<4)return true;int tx=2*ox-low-high,tz=2*oz-low-high;return tx*tx+tz*tz<=size*size;}
    static int unpackX(long key){return (int)(key>>32);}
    static int unpackZ(long key){return (int)key;}
    /**
     * z is masked so that a negative z does not overwrite the x half: x = 1, z = -1 packs to
     * 0x1_FFFF_FFFF and unpacks back to 1 and -1.
     */
    private static long pack(int x,int z){return (long)x<<32|(z&0xFFFF_FFFFL);}
    // Deterministic value in [0, 1) derived from the segment's direction and index.
    private static double hashUnit(int fromX,int fromZ,int toX,int toZ,int segmentIndex){long h=((long)toX-fromX)*341873128712L;h^=((long)toZ-fromZ)*132897987541L;h^=segmentIndex*-7046029254386353131L;h^=h>>>33;h*=-49064778989728563L;h^=h>>>33;return (h>>>11)*(1.0/(1L<<53));}
    /**
     * Receives each sampled center; returning false stops the walk at once.
     */
    private interface CenterSink {boolean accept(int x,int y,int z);}

    @FunctionalInterface
    interface HorizontalPredicate {boolean test(int x,int z);}
    /**
     * pathCells and featheredClearingCells map packed keys to the highest y seen there, while
     * guaranteedClearingCells stores keys only.
     */
    record ClippedLayers(Map<Long,Integer> pathCells,Set<Long> guaranteedClearingCells,
                Map<Long,Integer> featheredClearingCells){}

    /**
     * Stamps three footprints of different widths around each center and always returns true, so
     * the whole path is walked.
     */
    private static final class ClippedLayerAccumulator implements CenterSink {
        private final Map<Long,Integer> pathCells=new LinkedHashMap<>();private final Set<Long> guaranteedClearingCells=new HashSet<>();
        private final Map<Long,Integer>featheredClearingCells=new LinkedHashMap<>();
        private final int pathLow,pathHigh,guaranteedLow,guaranteedHigh, featheredLow,featheredHigh,minX,maxX,minZ,maxZ; private ClippedLayerAccumulator(
                int pathWidth,int guaranteedClearingWidth,int featheredClearingWidth,int minX,int maxX,
                int minZ,int maxZ){this.pathLow=lowOffset(pathWidth);this.pathHigh=highOffset(pathWidth);
            this.guaranteedLow=lowOffset(guaranteedClearingWidth);
            this.guaranteedHigh=highOffset(guaranteedClearingWidth);
            this.featheredLow=lowOffset(featheredClearingWidth);this.featheredHigh=highOffset(featheredClearingWidth);
            this.minX=minX;this.maxX=maxX;this.minZ=minZ;this.maxZ=maxZ;}
        /**
         * The offset limits keep x + ox within minX..maxX and z + oz within minZ..maxZ. For a
         * center too far outside, min exceeds max and nothing runs.
         */
        @Override public boolean accept(int x,int y,int z){int offsetMinX=Math.max(featheredLow,minX-x),offsetMaxX=Math.min(featheredHigh,maxX-x),
                offsetMinZ=Math.max(featheredLow,minZ-z),offsetMaxZ=Math.min(featheredHigh,maxZ-z);
            for(int ox=offsetMinX;ox<=offsetMaxX;ox++)for(int oz=offsetMinZ;oz<=offsetMaxZ;oz++){
                // Only offsets inside the feathered shape are visited, so path and guaranteed
                // cells are always feathered cells too.
                if(!containsWidthOffset(ox,oz,featheredLow,featheredHigh))continue;long key=pack(x+ox,z+oz);
                featheredClearingCells.merge(key,y,Math::max);
                if(containsOffset(ox,oz,guaranteedLow,guaranteedHigh))guaranteedClearingCells.add(key);
                if(containsOffset(ox,oz,pathLow,pathHigh))pathCells.merge(key,y,Math::max);}return true;}
        private ClippedLayers layers(){return new ClippedLayers(pathCells,guaranteedClearingCells,featheredClearingCells);}
        private static boolean containsOffset(int ox,int oz,int low,int high){return containsWidthOffset(ox,oz,low,high);}
        private static int lowOffset(int width){return -Math.floorDiv(width,2);}
        private static int highOffset(int width){return lowOffset(width)+width-1;}
    }
}
