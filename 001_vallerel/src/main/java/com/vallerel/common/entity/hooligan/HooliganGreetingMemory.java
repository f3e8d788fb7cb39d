/*
 * Tracks which visitors a hooligan has met and when it may greet next, and makes the greet-or-not
 * decision. observe refreshes last-seen times and drops visitors who have left. considerVisit
 * checks eligibility, rolls isGreetingVisit and then records the visit through greeted, which also
 * starts the shared cooldown. Visitors are kept in a LinkedHashMap in greeting order, so the
 * oldest greeting is evicted first once there are more than sixteen, and save and load keep that
 * order.
 */
package com.vallerel.common.entity.hooligan;

import static com.vallerel.common.entity.hooligan.HooliganGameplayConstants.GREETING_CHANCE_DENOMINATOR;
import static com.vallerel.common.entity.hooligan.HooliganGameplayConstants.GREETING_COOLDOWN_JITTER_TICKS;
import static com.vallerel.common.entity.hooligan.HooliganGameplayConstants.GREETING_COOLDOWN_TICKS;
import static com.vallerel.common.entity.hooligan.HooliganGameplayConstants.GREETING_DEPARTURE_TICKS;
import static com.vallerel.common.entity.hooligan.HooliganGameplayConstants.GREETING_VISITOR_COOLDOWN_TICKS;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Greeting memory of a hooligan.
 *
 * Recently met visitors are remembered and not greeted again.  A visitor is forgotten once its
 * cooldown has passed and it has not been seen for a while; at most sixteen are kept.
 */
public final class HooliganGreetingMemory {
    private static final int MAXIMUM_VISITORS = 16;
    private final LinkedHashMap<UUID, Visit> visitors = new LinkedHashMap<>();
    private long nextGreetingTime;
    private long encounters;

    void observe(long gameTime, Collection<UUID> nearbyVisitors) {
        // Only lastSeen is refreshed for visitors still nearby; nextEligible is kept, so staying
        // close does not extend the cooldown.
        visitors.replaceAll((visitor, visit) -> nearbyVisitors.contains(visitor)
                ? new Visit(gameTime, visit.nextEligible())
                : visit);
        // Example: a visitor greeted at tick 1000 becomes removable from tick 13000, but only if
        // it has not been seen since tick 12400 or earlier.
        visitors.entrySet().removeIf(entry -> gameTime >= entry.getValue().nextEligible()
                && gameTime - entry.getValue().lastSeen() >= GREETING_DEPARTURE_TICKS);
    }

    boolean mayGreet(UUID visitor, long gameTime) {
        return gameTime >= nextGreetingTime && !visitors.containsKey(visitor);
    }

    /**
     * Each eligible encounter uses up one deterministic 1 in 12 roll and starts the cooldown,
     * whether or not it leads to a greeting.
     */
    boolean considerVisit(UUID resident, UUID visitor, long gameTime, int cooldownJitter) {
        if (!mayGreet(visitor, gameTime)) return false;
        // The counter advances on every eligible encounter, so the same pair gets a fresh roll
        // next time.
        boolean welcome = isGreetingVisit(resident, visitor, encounters++);
        greeted(visitor, gameTime, cooldownJitter);
        return welcome;
    }

    /** Deterministic 1 in 12 roll derived from both ids and the encounter count. */
    public static boolean isGreetingVisit(UUID resident, UUID visitor, long encounter) {
        long mixed = resident.getMostSignificantBits()
                ^ Long.rotateLeft(resident.getLeastSignificantBits(), 17)
                ^ visitor.getMostSignificantBits()
                ^ Long.rotateLeft(visitor.getLeastSignificantBits(), 31)
                ^ encounter * 0x9E3779B97F4A7C15L;
        // Xor-shift and multiply rounds spread the combined bits before the modulo.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return Math.floorMod(mixed, GREETING_CHANCE_DENOMINATOR) == 0;
    }

    void greeted(UUID visitor, long gameTime, int cooldownJitter) {
        // Removing first moves a re-greeted visitor to the end of the insertion order, so
        // pollFirstEntry evicts the visitor greeted longest ago.
        visitors.remove(visitor);
        visitors.put(visitor, new Visit(
                gameTime, gameTime + GREETING_VISITOR_COOLDOWN_TICKS));
        while (visitors.size() > MAXIMUM_VISITORS) {
            visitors.pollFirstEntry();
        }
        // Example: at tick 1000 with a jitter of 3000, the jitter is clamped to 2400 and the next
        // greeting is allowed from tick 9400; a negative jitter counts as 0.
        nextGreetingTime = gameTime + GREETING_COOLDOWN_TICKS
                + Math.clamp(cooldownJitter, 0, GREETING_COOLDOWN_JITTER_TICKS);
    }

    void interrupted(long gameTime) {
        // Delays greetings by at least 40 ticks but never makes the next greeting come earlier.
        nextGreetingTime = Math.max(nextGreetingTime, gameTime + 40L);
    }

    class_2487 save() {
        class_2487 root = new class_2487();
        root.method_10544("NextGreeting", nextGreetingTime);
        root.method_10544("Encounters", encounters);
        class_2499 list = new class_2499();
        visitors.forEach((visitor, visit) -> {
            class_2487 tag = new class_2487();
            tag.method_25927("Visitor", visitor);
            tag.method_10544("LastSeen", visit.lastSeen());
            tag.method_10544("NextEligible", visit.nextEligible());
            list.add(tag);
        });
        root.method_10566("Visits", list);
        return root;
    }

    void load(class_2487 root) {
        visitors.clear();
        nextGreetingTime = root.method_10537("NextGreeting");
        // Negative stored counts are raised to 0.
        encounters = Math.max(0L, root.method_10537("Encounters"));
        // Type 10 limits the list to compound entries; only the first sixteen are read, and
        // entries without a UUID are skipped.
        class_2499 list = root.method_10554("Visits", 10);
        for (int index = 0; index < Math.min(list.size(), MAXIMUM_VISITORS); index++) {
            class_2487 tag = list.method_10602(index);
            if (!tag.method_25928("Visitor")) continue;
            visitors.put(tag.method_25926("Visitor"), new Visit(
                    tag.method_10537("LastSeen"), tag.method_10537("NextEligible")));
        }
    }

    int rememberedVisitors() {
        return visitors.size();
    }

    /**
     * lastSeen drives forgetting in observe; nextEligible is the end of the per-visitor cooldown.
     */
    private record Visit(long lastSeen, long nextEligible) {}
}
