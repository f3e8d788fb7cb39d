/*
 * Swaps one house for a pen when the selected layout has none. Houses are ranked by the distance
 * from their origin to the commons point, and at most the nearest eight are tried in turn. Each
 * try removes that house, puts a pen on its spot turned so its front door lies nearest the
 * commons, and gives the new list to the caller's fitting function; the first present result wins.
 * MergeBudget separately caps how many complete terrain fits a caller runs.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

final class VillagePenFallback {
    static final int MAXIMUM_PLOT_ATTEMPTS=8;

    private VillagePenFallback() {}
    static final class MergeBudget {
        static final int MAXIMUM_MERGES=2;
        /**
         * Counts every call that was started, whether or not it found a fit.
         */
        private int attempted;
        boolean exhausted(){return attempted>=MAXIMUM_MERGES;}
        <T> Optional<T> fit(Supplier<Optional<T>> completeTerrainFit){
            if(exhausted())return Optional.empty();
            attempted++;
            return completeTerrainFit.get();
        }
    }

    static <T> Optional<T> find(List<VillagePiecePlacement>selected,VillagePieceDefinition penDefinition,
            int minimumHouses,int commonsX,int commonsZ,
            Function<Replacement,Optional<T>>fitCompleteAssembly){
        // Ties in distance are broken by x, then z, then template id, so the order can be
        // repeated.
        List<VillagePiecePlacement>houses=selected.stream().filter(piece->piece.role()==VillagePieceRole.HOUSE)
                .sorted(Comparator.comparingLong((VillagePiecePlacement piece)->squaredDistance(piece.relativeX(),
                        piece.relativeZ(),commonsX,commonsZ))
                        .thenComparingInt(VillagePiecePlacement::relativeX)
                        .thenComparingInt(VillagePiecePlacement::relativeZ)
                        .thenComparing(VillagePiecePlacement::templateId)).toList();
        // More than minimumHouses houses are needed, so that at least that many remain after the
        // swap; minimumHouses 3 needs 4. A pen that is already selected stops the fallback.
        if(houses.size()<=minimumHouses||selected.stream().anyMatch(piece->piece.templateId()
                .equals(penDefinition.templateId())))return Optional.empty();

        for(VillagePiecePlacement house:houses.subList(0,Math.min(houses.size(),
                MAXIMUM_PLOT_ATTEMPTS))){
            VillagePiecePlacement pen=facingCommons(penDefinition,house,commonsX,commonsZ);
            List<VillagePiecePlacement>replacement=new ArrayList<>(selected);
            // remove drops the first element equal to this house.
            replacement.remove(house);
            replacement.add(pen);
            Optional<T>result=fitCompleteAssembly.apply(new Replacement(house,pen,List.copyOf(replacement)));
            if(result.isPresent())return result;
        }
        return Optional.empty();
    }

    /**
     * Keeps the house's x, y and z and tries all four turns; because the test is strictly
     * less-than, a tie keeps the lower turn count.
     */
    private static VillagePiecePlacement facingCommons(VillagePieceDefinition penDefinition,
            VillagePiecePlacement house,int commonsX,int commonsZ){VillagePiecePlacement best=null;long bestDistance=Long.MAX_VALUE;
        for(int turns=0;turns<4;turns++){VillagePiecePlacement candidate=new VillagePiecePlacement(
                penDefinition.templateId(),penDefinition.role(),penDefinition.collisionRole(),house.relativeX(),
                house.relativeY(),
                house.relativeZ(),turns,penDefinition.footprintWidth(),penDefinition.footprintDepth(),
                penDefinition.nativeDoorOffsetX(),penDefinition.nativeDoorOffsetZ());
            long distance=squaredDistance(candidate.frontDoorX(),candidate.frontDoorZ(),commonsX,
                    commonsZ);
            if(distance<bestDistance){bestDistance=distance;best=candidate;}}
        return best;}
    private static long squaredDistance(int x,int z,int targetX,int targetZ){long dx=(long)x-targetX,dz=(long)z-targetZ;return dx*dx+dz*dz;}

    record Replacement(
            VillagePiecePlacement removedHouse,VillagePiecePlacement pen,List<VillagePiecePlacement>selected){}
}
