/*
 * Holds the outcome of one layout attempt, with the constructor rejecting any mix of success and
 * failure data.
 */
package com.vallerel.common.worldgen.village;

import java.util.List;
import java.util.Objects;

/**
 * Result of a village layout attempt: either a successful set of placements and paths, or a
 * failure reason with no partial layout.
 */
public record VillageLayoutPlan(
        boolean successful,
        VillagePlanFailure failure,
        List<VillagePiecePlacement> placements,
        List<VillagePathConnection> paths
) {
    public VillageLayoutPlan {
        Objects.requireNonNull(failure, "failure");
        // `List.copyOf` makes both lists unmodifiable and throws on null elements, so a plan
        // cannot be changed through the caller's lists.
        placements = List.copyOf(Objects.requireNonNull(placements, "placements"));
        paths = List.copyOf(Objects.requireNonNull(paths, "paths"));
        // `failure` must be NONE exactly when the plan succeeded; a failed plan must also have
        // empty placements and paths.
        if (successful && failure != VillagePlanFailure.NONE) {
            throw new IllegalArgumentException("A successful village plan cannot have a failure reason");
        }
        if (!successful && (failure == VillagePlanFailure.NONE || !placements.isEmpty() || !paths.isEmpty())) {
            throw new IllegalArgumentException("A failed village plan requires a reason and no partial layout");
        }
    }

    /**
     * For callers that have no path connections; paths default to an empty list.
     */
    public VillageLayoutPlan(
            boolean successful,
            VillagePlanFailure failure,
            List<VillagePiecePlacement> placements
    ) {
        this(successful, failure, placements, List.of());
    }

    public static VillageLayoutPlan success(List<VillagePiecePlacement> placements) {
        return success(placements, List.of());
    }

    public static VillageLayoutPlan success(
            List<VillagePiecePlacement> placements,
            List<VillagePathConnection> paths
    ) {
        return new VillageLayoutPlan(true, VillagePlanFailure.NONE, placements, paths);
    }

    /**
     * Passing NONE here throws, since a failed plan must carry a real reason.
     */
    public static VillageLayoutPlan failure(VillagePlanFailure failure) {
        return new VillageLayoutPlan(false, failure, List.of(), List.of());
    }
}
