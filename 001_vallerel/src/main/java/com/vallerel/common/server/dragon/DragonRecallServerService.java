/*
 * Runs dragon recalls for each server as a small state machine. request checks ownership and
 * registers a Recall. tick, run each server tick, moves every Recall through searching, arriving
 * and approaching until finish removes it and may report a final status to the owner. Recalls live
 * in a weak map keyed by server; each entry holds an insertion-ordered map from dragon id to
 * Recall, and it is dropped once it empties. Public queries tell, for one dragon, whether a recall
 * runs, whether it is approaching a given owner, and where it should land.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.dragon.DragonLandingSurface;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.network.dragon.DragonRecallStatusPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of "call a dragon": finds the owned dragon (loading its last known chunk with a
 * ticket when it is not loaded), places it at a staging point near the owner when it cannot fly
 * there itself, then lets its follow goal fly or walk it in and reports each step to the owner.
 */
public final class DragonRecallServerService {
    /** Ticks a search may wait for the dragon to load, and a placed dragon to reappear. */
    private static final int SEARCH_TIMEOUT_TICKS = 200;
    /** Ticks without meaningful progress after which an approach counts as stalled. */
    private static final int STALL_TIMEOUT_TICKS = 200;
    /** A dragon that can fly is placed this many blocks above the staging ground. */
    private static final double STAGING_ALTITUDE = 16.0D;
    /**
     * releaseTicket passes this same radius, chunk and dragon id, so it removes exactly the ticket
     * that search added.
     */
    private static final int TICKET_RADIUS = 2;
    /**
     * The ticket key is the dragon id, compared as UUIDs, so two recalled dragons can hold tickets
     * on the same chunk without clashing.
     */
    private static final class_3230<UUID> RECALL_TICKET =
            class_3230.method_20628("bda_dragon_recall", UUID::compareTo, 40);
    /**
     * Weak keys let a server's recalls go once the server object is unreachable. Each inner
     * LinkedHashMap keeps request order, which is the order tick handles them in. Neither map is
     * synchronized.
     */
    private static final Map<MinecraftServer, Map<UUID, Recall>> RECALLS = new WeakHashMap<>();

    private DragonRecallServerService() {
    }

    /**
     * A recall leaves these phases only through finish, which removes it; there is no finished
     * phase.
     */
    private enum Phase { SEARCHING, ARRIVING, APPROACHING }

    /**
     * State for one recall; only the dragon and owner ids are fixed, and every other field is
     * rewritten as phases change.
     */
    private static final class Recall {
        final UUID dragonId;
        final UUID ownerId;
        DragonRecallOrigin origin;
        Phase phase = Phase.SEARCHING;
        /**
         * Tick the current phase began; the timeouts in searching and arriving are measured from
         * it.
         */
        long phaseStart;
        /**
         * Absolute tick by which an approach must end; set afresh each time startApproach runs.
         */
        long deadline;
        long lastProgressTick;
        /**
         * Closest squared horizontal distance seen during the approach; startApproach resets it to
         * infinity.
         */
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        /**
         * True once the dragon had to be looked for through the ticket. It feeds the staging
         * decision and is cleared when an approach falls back to searching.
         */
        boolean resolvedFromTicket;
        /**
         * Set once the dragon has been placed; after that, a stalled approach fails instead of
         * placing it again.
         */
        boolean materialized;
        class_3218 ticketLevel;
        class_1923 ticketChunk;
        /**
         * Block where the placed dragon should turn up; awaitArrival checks the dragon's block
         * against it.
         */
        class_2338 expectedArrival;
        /**
         * Cached landing point and the owner position it was worked out for; landingTarget reuses
         * it until the owner moves more than 2 blocks.
         */
        class_243 landing;
        class_243 landingOwnerPosition;
        /**
         * Fixed once the dragon comes within commit distance, together with the owner's box at
         * that moment; arrival is then measured against that box, not the owner's live one.
         */
        class_243 committedLanding;
        class_238 committedOwnerBox;

        Recall(UUID dragonId, UUID ownerId, DragonRecallOrigin origin, long now) {
            this.dragonId = dragonId;
            this.ownerId = ownerId;
            this.origin = origin;
            this.phaseStart = now;
        }
    }

    /**
     * A null server or dragon id does nothing. Otherwise this either reports on a running recall
     * by the same owner or validates the dragon and starts a new recall.
     */
    public static void request(class_3222 player, UUID dragonId) {
        MinecraftServer server = player.method_5682();
        if (server == null || dragonId == null) {
            return;
        }
        // Creates the server's map on the first request; tick drops it again once it is empty.
        Map<UUID, Recall> recalls = RECALLS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        Recall running = recalls.get(dragonId);
        // A recall of this dragon held by another owner is not reported here; it is replaced below
        // if this player passes the checks.
        if (running != null && running.ownerId.equals(player.method_5667())) {
            // A repeated call does not restart a recall; the owner only hears where it stands.
            send(player, dragonId, running.phase == Phase.APPROACHING
                    ? DragonRecallStatusPayload.Status.COMING : DragonRecallStatusPayload.Status.SEARCHING);
            return;
        }
        DragonProfilesSavedData data = DragonProfilesSavedData.get(server);
        // The stored profile counts only when its schema is supported, no death is settled for the
        // dragon, and it is found with this player as owner.
        boolean known = data.supportsLoadedSchema() && !data.isDeathSettled(dragonId)
                && data.findDragon(dragonId, player.method_5667()).isPresent();
        // The condition below groups as (neither stored nor loaded) or (loaded and ridden), so a
        // loaded owned dragon can be recalled even without a stored profile.
        DragonProfileHost loaded = DragonProfileServerService.findLoadedOwnedDragon(player, dragonId).orElse(null);
        // A dragon that carries a rider is not taken away from under it.
        if (!known && loaded == null || loaded != null && loaded.profileEntity().method_5782()) {
            send(player, dragonId, DragonRecallStatusPayload.Status.FAILED);
            return;
        }
        if (running != null) {
            // Ends the other owner's recall with no status sent and releases its ticket before the
            // new recall takes the slot.
            finish(server, running, null);
        }
        // The origin is the requester's dimension and position, and the search timeout counts from
        // the current server tick.
        recalls.put(dragonId, new Recall(dragonId, player.method_5667(),
                DragonRecallOrigin.requested(player.method_37908().method_27983(), player.method_19538()),
                server.method_3780()));
        send(player, dragonId, DragonRecallStatusPayload.Status.SEARCHING);
    }

    /**
     * Moves every recall of the server on by one step; meant to be called once per server tick.
     */
    public static void tick(MinecraftServer server) {
        Map<UUID, Recall> recalls = RECALLS.get(server);
        if (recalls == null) {
            return;
        }
        long now = server.method_3780();
        // Iterates over a copy because each phase handler may remove the recall through finish.
        for (Recall recall : new ArrayList<>(recalls.values())) {
            class_3222 owner = server.method_3760().method_14602(recall.ownerId);
            // An owner who is not found on the server, or who fails the second check, ends the
            // recall with no status sent.
            if (owner == null || !owner.method_5805()) {
                finish(server, recall, null);
                continue;
            }
            // A dragon counts only if it is loaded and still owned by the recall's owner;
            // otherwise the handlers get null.
            DragonProfileHost dragon = LoadedDragonProfileRegistry.find(server, recall.dragonId)
                    .filter(host -> recall.ownerId.equals(host.profileEntity().method_6139()))
                    .orElse(null);
            switch (recall.phase) {
                case SEARCHING -> search(server, recall, owner, dragon, now);
                case ARRIVING -> awaitArrival(server, recall, owner, dragon, now);
                case APPROACHING -> approach(server, recall, owner, dragon, now);
            }
        }
        // Removes the server's entry once its last recall has ended, so an idle server keeps no
        // map.
        if (recalls.isEmpty()) {
            RECALLS.remove(server);
        }
    }

    private static void search(MinecraftServer server, Recall recall, class_3222 owner,
                               @Nullable DragonProfileHost dragon, long now) {
        // The dragon is not loaded, so its last stored location is looked up and that chunk is
        // kept loaded by the ticket until the dragon registers.
        if (dragon == null) {
            var location = DragonProfilesSavedData.get(server).findDragon(recall.dragonId, recall.ownerId)
                    .flatMap(DragonProfilesSavedData.ServerProfile::lastKnownLocation).orElse(null);
            class_3218 level = location == null ? null : server.method_3847(location.dimension());
            // Fails when no location is stored, when its dimension is not loaded on the server, or
            // when 200 ticks have passed since the phase began.
            if (level == null || now - recall.phaseStart >= SEARCH_TIMEOUT_TICKS) {
                finish(server, recall, DragonRecallStatusPayload.Status.FAILED);
                return;
            }
            // The ticket is renewed every tick while searching and expires soon after it stops.
            recall.ticketLevel = level;
            recall.ticketChunk = new class_1923(location.position());
            level.method_14178().method_17297(RECALL_TICKET, recall.ticketChunk, TICKET_RADIUS, recall.dragonId);
            // Records that the dragon came from a ticket-loaded chunk; shouldMaterialize reads
            // this flag below.
            recall.resolvedFromTicket = true;
            return;
        }
        class_1321 entity = dragon.profileEntity();
        // A dragon that now carries a rider, or that is in a level that is not a server level,
        // fails the recall.
        if (entity.method_5782() || !(entity.method_37908() instanceof class_3218 level)) {
            finish(server, recall, DragonRecallStatusPayload.Status.FAILED);
            return;
        }
        // The dragon has been found, so the search ticket is no longer needed.
        releaseTicket(recall);
        // The origin takes the dragon's actual dimension and position, and longDistance is judged
        // from them.
        recall.origin = recall.origin.resolved(level.method_27983(), entity.method_19538());
        boolean sameDimension = level == owner.method_37908();
        // The dragon is placed when the rule accepts the ticket flag, the dimension match and the
        // level check on its block, or when the origin counts as long distance. Otherwise it
        // travels on its own.
        if (DragonRecallRules.shouldMaterialize(recall.resolvedFromTicket, sameDimension,
                level.method_37118(entity.method_24515())) || recall.origin.longDistance()) {
            materialize(server, recall, owner, dragon, now);
        } else {
            startApproach(recall, owner, dragon, now);
        }
    }

    /** Places the dragon at a staging point around the owner, on one of the rule's candidates. */
    private static void materialize(MinecraftServer server, Recall recall, class_3222 owner,
                                    DragonProfileHost dragon, long now) {
        if (!(owner.method_37908() instanceof class_3218 ownerLevel)) {
            finish(server, recall, DragonRecallStatusPayload.Status.FAILED);
            return;
        }
        class_1321 entity = dragon.profileEntity();
        class_5321<class_1937> from = entity.method_37908().method_27983();
        // The staging distance comes from the owner's setting and the server's simulation
        // distance, through the rules.
        int distance = DragonRecallRules.approachDistanceBlocks(owner.method_52371(),
                server.method_3760().getSimulationDistance());
        boolean flying = dragon.supportsRecallFlight();
        class_2338 ownerBlock = owner.method_24515();
        // Tries candidate offsets in attempt order, up to CANDIDATE_DIRECTIONS times
        // CANDIDATE_RINGS of them, and stops at the first one where the dragon can be put.
        for (int attempt = 0; attempt < DragonRecallRules.CANDIDATE_DIRECTIONS * DragonRecallRules.CANDIDATE_RINGS; attempt++) {
            class_2338 offset = DragonRecallRules.candidateOffset(recall.dragonId, distance, attempt);
            int x = ownerBlock.method_10263() + offset.method_10263();
            int z = ownerBlock.method_10260() + offset.method_10260();
            // The distance is measured from the owner's exact position to the centre of the
            // candidate block. For example, an owner at x 10.3 and a candidate at x 12 give dx
            // 2.2.
            double dx = x + 0.5D - owner.method_23317();
            double dz = z + 0.5D - owner.method_23321();
            class_2338 probe = new class_2338(x, ownerBlock.method_10264(), z);
            // Skips a candidate at an unsafe distance, or one whose probe block at the owner's
            // height fails either level check.
            if (!DragonRecallRules.isSafeStagingDistance(dx * dx + dz * dz)
                    || !ownerLevel.method_22340(probe) || !ownerLevel.method_37118(probe)) {
                continue;
            }
            class_2338 feet = DragonLandingSurface.feetAt(ownerLevel, x, z);
            double ground = DragonLandingSurface.surfaceY(ownerLevel, feet);
            // A walker needs solid ground; a flyer may be placed over water or other soft ground.
            if (Double.isNaN(ground) && !flying) {
                continue;
            }
            // For example, a flyer over ground at 64.0 goes to y 80.0, a flyer with no ground and
            // feet at 62 goes to 78.0, and a walker over ground at 64.0 stays at 64.0.
            double y = (Double.isNaN(ground) ? feet.method_10264() : ground) + (flying ? STAGING_ALTITUDE : 0.0D);
            // The entity's own call with the block centre and its current rotations decides; a
            // false result moves on to the next candidate.
            if (entity.method_48105(ownerLevel, x + 0.5D, y, z + 0.5D, Set.of(),
                    entity.method_36454(), entity.method_36455())) {
                // Records the dimension move in the origin, the block to watch for and that
                // placement happened. It also clears the cached landing, which was worked out for
                // the old position.
                recall.origin = recall.origin.transferred(from, ownerLevel.method_27983());
                recall.expectedArrival = new class_2338(x, (int) Math.floor(y), z);
                recall.materialized = true;
                recall.landing = null;
                recall.phase = Phase.ARRIVING;
                recall.phaseStart = now;
                return;
            }
        }
        // No candidate took the dragon.
        finish(server, recall, DragonRecallStatusPayload.Status.FAILED);
    }

    /** Waits for the placed dragon (a new instance after a change of dimension) to show up. */
    private static void awaitArrival(MinecraftServer server, Recall recall, class_3222 owner,
                                     @Nullable DragonProfileHost dragon, long now) {
        // Arrival counts only in the owner's level and near the expected block; until then the
        // dragon may be missing or somewhere else.
        if (dragon != null && dragon.profileEntity().method_37908() == owner.method_37908()
                && DragonRecallRules.isNearExpectedArrival(dragon.profileEntity().method_24515(), recall.expectedArrival)) {
            if (dragon.supportsRecallFlight()) {
                dragon.beginRecallFlight();
            }
            startApproach(recall, owner, dragon, now);
        } else if (now - recall.phaseStart >= SEARCH_TIMEOUT_TICKS) {
            finish(server, recall, DragonRecallStatusPayload.Status.FAILED);
        }
    }

    private static void startApproach(Recall recall, class_3222 owner, DragonProfileHost dragon, long now) {
        dragon.prepareRecallJourney();
        recall.phase = Phase.APPROACHING;
        recall.phaseStart = now;
        recall.lastProgressTick = now;
        recall.bestDistanceSquared = Double.POSITIVE_INFINITY;
        // The deadline comes from approachTimeoutTicks, applied to the dragon's distance measure
        // to the owner at the start.
        recall.deadline = now + DragonRecallRules.approachTimeoutTicks(dragon.profileEntity().method_5858(owner));
        send(owner, recall.dragonId, DragonRecallStatusPayload.Status.COMING);
    }

    private static void approach(MinecraftServer server, Recall recall, class_3222 owner,
                                 @Nullable DragonProfileHost dragon, long now) {
        // A dragon that unloads or is left behind in another dimension is searched for again.
        if (dragon == null || dragon.profileEntity().method_37908() != owner.method_37908()) {
            recall.phase = Phase.SEARCHING;
            recall.phaseStart = now;
            // Clears the ticket flag and both landings so the next search decides placement
            // afresh.
            recall.resolvedFromTicket = false;
            recall.landing = null;
            recall.committedLanding = null;
            return;
        }
        // Arrival is checked before the deadline, so a dragon that arrives on the deadline tick
        // still succeeds.
        if (hasReachedOwner(recall, dragon.profileEntity(), owner)) {
            DragonProfileServerService.confirmRecallArrival(owner, dragon);
            finish(server, recall, DragonRecallStatusPayload.Status.ARRIVED);
            return;
        }
        class_1321 entity = dragon.profileEntity();
        double dx = entity.method_23317() - owner.method_23317();
        double dz = entity.method_23321() - owner.method_23321();
        // Squared horizontal distance, so the rules compare it without a square root; for example,
        // dx 6 and dz 8 give 100, which is 10 blocks.
        double horizontal = dx * dx + dz * dz;
        // A landing is committed at most once per approach, and only when a point exists;
        // otherwise the commit is tried again next tick.
        if (recall.committedLanding == null && DragonRecallRules.shouldCommitLanding(horizontal)) {
            class_243 target = landingTarget(recall, dragon, owner);
            if (target != null) {
                recall.committedLanding = target;
                recall.committedOwnerBox = owner.method_5829();
            }
        }
        // The best distance and the stall clock move only when the rule accepts the new distance
        // as progress.
        if (DragonRecallRules.madeMeaningfulProgress(recall.bestDistanceSquared, horizontal)) {
            recall.bestDistanceSquared = horizontal;
            recall.lastProgressTick = now;
        }
        // The hard deadline is checked before the stall test, so a dragon past its deadline is
        // never placed again.
        if (now >= recall.deadline) {
            finish(server, recall, DragonRecallStatusPayload.Status.FAILED);
        } else if (DragonRecallRules.hasStalled(now, recall.lastProgressTick, STALL_TIMEOUT_TICKS)) {
            // A stuck dragon that has not been placed yet gets placed once; otherwise the call fails.
            if (recall.materialized || recall.committedLanding != null) {
                finish(server, recall, DragonRecallStatusPayload.Status.FAILED);
            } else {
                materialize(server, recall, owner, dragon, now);
            }
        }
    }

    /** Whether a recall holds the dragon's stored location while it runs. */
    public static boolean suppressesLocationUpdate(MinecraftServer server, UUID dragonId) {
        Map<UUID, Recall> recalls = server == null ? null : RECALLS.get(server);
        return recalls != null && recalls.containsKey(dragonId);
    }

    /**
     * Ends every recall this player owns with no status sent, releasing each ticket.
     */
    public static void clearPlayerState(class_3222 player) {
        MinecraftServer server = player.method_5682();
        Map<UUID, Recall> recalls = server == null ? null : RECALLS.get(server);
        if (recalls == null) {
            return;
        }
        for (Recall recall : new ArrayList<>(recalls.values())) {
            if (recall.ownerId.equals(player.method_5667())) {
                finish(server, recall, null);
            }
        }
    }

    /**
     * Drops the server's whole map without calling finish, so no status is sent.
     */
    public static void clearServerState(MinecraftServer server) {
        RECALLS.remove(server);
    }

    /**
     * Any phase counts, but only while the recall's owner still matches the dragon's owner.
     */
    public static boolean isRecalling(DragonProfileHost dragon) {
        return recall(dragon) != null;
    }

    public static boolean isApproachingOwner(DragonProfileHost dragon, class_1309 owner) {
        Recall recall = recall(dragon);
        return recall != null && recall.phase == Phase.APPROACHING && owner != null
                && recall.ownerId.equals(owner.method_5667());
    }

    /**
     * Requires the approaching phase, then applies the arrival rule, using the committed owner box
     * once a landing is fixed.
     */
    public static boolean hasReachedOwner(DragonProfileHost dragon, class_1309 owner) {
        return isApproachingOwner(dragon, owner) && hasReachedOwner(recall(dragon), dragon.profileEntity(), owner);
    }

    /**
     * A landing point beside the owner, or null while none is safe. Once the dragon is within the
     * commit distance, the point stays fixed until the recall ends.
     */
    @Nullable
    public static class_243 recallLandingTarget(DragonProfileHost dragon, class_1309 owner) {
        if (!isApproachingOwner(dragon, owner)) {
            return null;
        }
        Recall recall = recall(dragon);
        // Before a commit, the point follows the cached or newly searched landing.
        return recall.committedLanding != null ? recall.committedLanding : landingTarget(recall, dragon, owner);
    }

    @Nullable
    private static class_243 landingTarget(Recall recall, DragonProfileHost dragon, class_1309 owner) {
        class_1321 entity = dragon.profileEntity();
        // A dragon in another level gets no point.
        if (entity.method_37908() != owner.method_37908()) {
            return null;
        }
        // The point is worked out again only once the owner has moved more than 2 blocks.
        if (recall.landing != null && owner.method_19538().method_1025(recall.landingOwnerPosition) <= 4.0D) {
            return recall.landing;
        }
        // The dragon's centre lands one block beyond touching the owner, on the side it comes from,
        // then around the owner in steps of 45 degrees.
        double reach = (entity.method_17681() + owner.method_17681()) / 2.0D + 1.0D;
        // Bearing from the owner to the dragon, in radians. Step 0 aims at the dragon's side and
        // each step turns 45 degrees, so eight steps go once round the owner. For example, widths
        // 3 and 0.6 give a reach of 2.8, and a dragon due east of an owner at (0, 0) is first
        // tried at cell (2, 0).
        double bearing = Math.atan2(entity.method_23321() - owner.method_23321(), entity.method_23317() - owner.method_23317());
        // Cleared so the loop runs until a step yields a point. If none of the eight does, landing
        // stays null, and because reuse needs a non-null point, the next call searches again.
        recall.landing = null;
        for (int step = 0; step < 8 && recall.landing == null; step++) {
            double angle = bearing + step * Math.PI / 4.0D;
            recall.landing = dragon.recallLandingAt(
                    (int) Math.floor(owner.method_23317() + Math.cos(angle) * reach),
                    (int) Math.floor(owner.method_23321() + Math.sin(angle) * reach));
        }
        // Stored so the 2-block reuse check compares against where the owner stood when the point
        // was found.
        recall.landingOwnerPosition = owner.method_19538();
        return recall.landing;
    }

    /**
     * Takes the horizontal gap between the dragon's box and either the committed or the live owner
     * box, plus the difference of their lower heights. The matching rule then decides, with a
     * third input read from the entity.
     */
    private static boolean hasReachedOwner(Recall recall, class_1321 entity, class_1309 owner) {
        class_238 body = entity.method_5829();
        class_238 target = recall.committedLanding != null ? recall.committedOwnerBox : owner.method_5829();
        double gap = DragonRecallRules.horizontalBodyGapSquared(body.field_1323, body.field_1320,
                body.field_1321, body.field_1324, target.field_1323, target.field_1320, target.field_1321, target.field_1324);
        double height = body.field_1322 - target.field_1322;
        return recall.committedLanding != null
                ? DragonRecallRules.hasReachedCommittedLanding(gap, height, entity.method_24828())
                : DragonRecallRules.hasReachedOwner(gap, height, entity.method_24828());
    }

    @Nullable
    private static Recall recall(DragonProfileHost dragon) {
        // Only a dragon in a server level can have a recall; its map is found through that level's
        // server.
        if (dragon == null || !(dragon.profileEntity().method_37908() instanceof class_3218 level)) {
            return null;
        }
        Map<UUID, Recall> recalls = RECALLS.get(level.method_8503());
        Recall recall = recalls == null ? null : recalls.get(dragon.profileEntity().method_5667());
        // Returns the recall only while its owner matches the dragon's current owner, so after an
        // owner change every query sees no recall.
        return recall != null && recall.ownerId.equals(dragon.profileEntity().method_6139()) ? recall : null;
    }

    /**
     * Releases the ticket, removes the recall and, when the status is non-null, sends it to the
     * owner if the owner is found.
     */
    private static void finish(MinecraftServer server, Recall recall, @Nullable DragonRecallStatusPayload.Status status) {
        releaseTicket(recall);
        Map<UUID, Recall> recalls = RECALLS.get(server);
        if (recalls != null) {
            // The two-argument remove leaves a newer recall for the same dragon in place.
            recalls.remove(recall.dragonId, recall);
        }
        // A null status means the recall ends with no message sent.
        class_3222 owner = status == null ? null : server.method_3760().method_14602(recall.ownerId);
        if (owner != null) {
            send(owner, recall.dragonId, status);
        }
    }

    /**
     * Removes the ticket with the same type, chunk, radius and key that search added, then clears
     * the fields so a repeated call does nothing.
     */
    private static void releaseTicket(Recall recall) {
        if (recall.ticketLevel != null) {
            recall.ticketLevel.method_14178().method_17300(RECALL_TICKET, recall.ticketChunk, TICKET_RADIUS, recall.dragonId);
            recall.ticketLevel = null;
            recall.ticketChunk = null;
        }
    }

    private static void send(class_3222 player, UUID dragonId, DragonRecallStatusPayload.Status status) {
        BDANetwork.sendPacket(player, new DragonRecallStatusPayload(dragonId, status));
    }
}
