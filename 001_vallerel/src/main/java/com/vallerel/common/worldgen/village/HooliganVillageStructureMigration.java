/*
 * Rewrites a structures tag in place, moving the start and reference entries saved under the old
 * id over to the village id. A valid old start is merged into a valid village start by adding the
 * children it lacks and keeping the larger reference count; a valid old start with no valid
 * village start is copied in instead. References are combined without duplicates, with village
 * values first. Both old keys are removed afterwards.
 */
package com.vallerel.common.worldgen.village;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

/**
 * Moves saved structure starts and references from {@code bda:hooligan_marine} to
 * {@code bda:hooligan_village}, merging child pieces into an existing village start.
 */
public final class HooliganVillageStructureMigration {
    private static final String OLD = "bda:hooligan_marine";
    private static final String VILLAGE = "bda:hooligan_village";

    private HooliganVillageStructureMigration() {
    }

    public static void migrate(class_2487 structures) {
        class_2487 starts = structures.method_10562("starts");
        if (starts.method_10573(OLD, 10)) {
            class_2487 old = starts.method_10562(OLD);
            class_2487 current = starts.method_10562(VILLAGE);
            if (valid(old)) {
                if (valid(current)) {
                    class_2499 children = current.method_10554("Children", 10);
                    for (class_2520 child : old.method_10554("Children", 10)) {
                        // contains compares tags by equality, so a child already present in the
                        // village start is not added twice; each added child is a copy, so the
                        // list does not share the old start's tags.
                        if (!children.contains(child)) {
                            children.add(child.method_10707());
                        }
                    }
                    // Written back so that the village start holds the merged list.
                    current.method_10566("Children", children);
                    current.method_10569("references",
                            Math.max(current.method_10550("references"), old.method_10550("references")));
                } else {
                    // The village start is missing or invalid, so a copy of the old start replaces
                    // it and is given the village id below.
                    current = old.method_10553();
                }
                current.method_10582("id", VILLAGE);
                starts.method_10566(VILLAGE, current);
            } else if (!starts.method_10545(VILLAGE)) {
                starts.method_10566(VILLAGE, old.method_10553());
            }
            // The old key is removed in every branch.
            starts.method_10551(OLD);
        }

        class_2487 references = structures.method_10562("References");
        if (references.method_10573(OLD, 12)) {
            // LinkedHashSet keeps the village references first, then appends any new old ones,
            // each in their saved order, and drops duplicates.
            LinkedHashSet<Long> combined = new LinkedHashSet<>();
            Arrays.stream(references.method_10565(VILLAGE)).forEach(combined::add);
            Arrays.stream(references.method_10565(OLD)).forEach(combined::add);
            references.method_10564(VILLAGE, combined.stream().mapToLong(Long::longValue).toArray());
            references.method_10551(OLD);
        }
    }

    private static boolean valid(class_2487 start) {
        // A start counts as valid when its id is not INVALID and it has at least one child.
        return !start.method_10558("id").equals("INVALID")
                && !start.method_10554("Children", 10).isEmpty();
    }
}
