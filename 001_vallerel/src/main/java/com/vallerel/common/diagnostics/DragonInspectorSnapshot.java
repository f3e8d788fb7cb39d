/*
 * Builds one inspector sample for a mob: a set of coloured line segments and a HUD text summary,
 * and optionally a JSON record of the same state. The public entry points read navigation,
 * execution-trace and awareness snapshots once, then walk each inspector layer in a fixed order; a
 * layer only adds geometry or detail text when its bit is set in the render mask. The text, line,
 * cross, ring and box helpers are the only writers to the two shared lists, and they drop output
 * once the frame caps are reached, so layers earlier in the method win when space runs out. The
 * frame keeps the caller's full mask even when rendering is turned off.
 */
package com.vallerel.common.diagnostics;

import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonFlightProfile;
import com.vallerel.common.entity.dragon.DragonFlightTelemetry;
import com.vallerel.common.entity.dragon.MountedDragonHost;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_7923;

public final class DragonInspectorSnapshot {
    private static final Gson JSON = new Gson();
    private DragonInspectorSnapshot() {}

    /**
     * Pairs the built frame with its JSON text; json is null when the caller did not ask for a
     * capture.
     */
    public record Sample(DragonInspectorFrame frame, String json) {}

    /**
     * Convenience form that always renders, passing true for the render flag of the full overload.
     */
    public static Sample sample(class_1308 dragon, int mask, boolean capture) {
        return sample(dragon, mask, capture, true);
    }

    /**
     * With render false the layer checks all see a zero mask, so no layer geometry or detail text
     * is produced, yet the summary, the frame and the capture are still built, and both record the
     * unmodified mask.
     */
    public static Sample sample(class_1308 dragon, int mask, boolean capture,
                                boolean render) {
        int renderMask = render ? mask : 0;
        // Clamps the world time to zero or more, so the age and freshness checks below never
        // compare against a negative tick.
        long now = Math.max(0L, dragon.method_37908().method_8510());
        // Each snapshot is taken independently by an instanceof check, so an entity without the
        // matching interface leaves that value null and every layer below has to handle the null
        // case.
        DragonNavigationSnapshot nav = dragon instanceof DragonNavigationAccess navAccess
                ? navAccess.navigationSnapshot() : null;
        DragonExecutionTrace.Snapshot exec = dragon instanceof DragonNavigationAccess execAccess
                ? execAccess.dragonNavigation().executionTrace().snapshot() : null;
        DragonAwareness awareness = dragon instanceof DragonAwarenessAccess awarenessAccess
                ? awarenessAccess.dragonAwareness() : null;
        // A non-null bypass target replaces the planned route in the route drawing and takes first
        // place in the summary's reason line.
        class_243 bypassTarget = dragon instanceof DragonNavigationAccess navigationAccess
                ? navigationAccess.dragonNavigation().activeAvoidanceTarget() : null;
        // The awareness snapshot is taken once at now, so every layer reads the same actors,
        // sounds and scents.
        DragonAwareness.Snapshot aware = awareness == null ? null : awareness.snapshot(now);
        // lines and detailText are filled by every layer in turn; detail text only reaches the
        // frame later, when the DETAILS layer is enabled.
        ArrayList<DragonInspectorFrame.Line> lines = new ArrayList<>();
        ArrayList<String> detailText = new ArrayList<>();
        // Registry id of the entity type; it heads the detail text and is reused as the species
        // field of the capture.
        String type = class_7923.field_41177.method_10221(dragon.method_5864()).toString();
        text(detailText, "AI " + type + " #" + dragon.method_5628() + " | /bdaai off");
        // Centre of the entity's method_5829 box, reused as the origin of the flight and steering
        // lines.
        class_243 center = dragon.method_5829().method_1005();

        if (DragonInspectorLayer.ROUTE.enabled(renderMask)) {
            if (nav == null) {
                text(detailText, "Route: no autonomous controller");
            } else {
                text(detailText, "Route: " + nav.owner() + "/" + nav.mode() + "/" + nav.phase()
                        + " " + nav.status());
                text(detailText, "Route " + nav.routeId() + " node " + nav.routeIndex() + "/"
                        + nav.route().size() + " " + nav.replanReason()
                        + " | search " + nav.searchOutcome());
                // Route geometry is skipped while navigation is suspended, idle or complete, so a
                // stale route is not drawn after it stops being followed.
                if (nav.phase() != DragonNavigationSnapshot.Phase.SUSPENDED
                        && nav.status() != DragonNavigationSnapshot.Status.IDLE
                        && nav.status() != DragonNavigationSnapshot.Status.COMPLETE) {
                    // routePrefix receives 10.0 as its last argument; with a bypass active, the
                    // only route passed is the bypass target from index 0, so the drawn path runs
                    // straight from the current position to it.
                    List<class_243> route = bypassTarget == null
                            ? DragonInspectorGeometry.routePrefix(dragon.method_19538(), nav.route(),
                                    nav.routeIndex(), 10.0)
                            : DragonInspectorGeometry.routePrefix(dragon.method_19538(),
                                    List.of(bypassTarget), 0, 10.0);
                    // Starting at 1 joins each consecutive pair; the first point gets no cross, so
                    // three returned points give two segments and two crosses.
                    for (int i = 1; i < route.size(); i++) {
                        // Both ends are raised by 0.12 through method_1031 so the path is drawn
                        // slightly off the points it joins.
                        class_243 previous = route.get(i - 1).method_1031(0.0, 0.12, 0.0);
                        class_243 current = route.get(i).method_1031(0.0, 0.12, 0.0);
                        line(lines, previous, current, DragonInspectorLayer.ROUTE.color);
                        cross(lines, current, 0.12, DragonInspectorLayer.ROUTE.color);
                    }
                }
                // The larger 0.6 destination cross appears only for FOLLOWING or PARTIAL routes
                // that are not suspended.
                if (nav.destination() != null
                        && (nav.status() == DragonNavigationSnapshot.Status.FOLLOWING
                        || nav.status() == DragonNavigationSnapshot.Status.PARTIAL)
                        && nav.phase() != DragonNavigationSnapshot.Phase.SUSPENDED) {
                    cross(lines, nav.destination(), 0.6, DragonInspectorLayer.ROUTE.color);
                }
            }
        }

        if (DragonInspectorLayer.CLEARANCE.enabled(renderMask)) {
            // First box is the entity's own method_5829 box; the next two come from the navigation
            // snapshot when one exists.
            box(lines, dragon.method_5829(), DragonInspectorLayer.CLEARANCE.color);
            if (nav != null) {
                // The mandatory body shape is moved to the entity's current position through
                // method_997 before drawing, so it lines up with the live entity.
                class_238 body = nav.mandatoryBody().method_997(dragon.method_19538());
                box(lines, body, DragonInspectorLayer.CLEARANCE.color);
                // The expanded margin box is drawn only for a positive margin, in its own fixed
                // colour.
                if (nav.desiredMargin() > 0.0) {
                    box(lines, body.method_1014(nav.desiredMargin()), -7769028);
                }
                var rejected = nav.rejectedPassages();
                // Draws only the newest three rejected passages: with five entries the loop covers
                // indices 2, 3 and 4.
                for (int i = Math.max(0, rejected.size() - 3); i < rejected.size(); i++) {
                    var passage = rejected.get(i);
                    line(lines, passage.from(), passage.to(), -2004925886);
                    cross(lines, passage.to(), 0.2, -1145216414);
                }
                text(detailText, "Clearance: margin " + number(nav.desiredMargin())
                        + " | rejected " + nav.rejectedPassages().size());
                var rejectedList = nav.rejectedPassages();
                // The text lists only the newest two rejections, so with five entries indices 3
                // and 4 are described.
                for (int i = Math.max(0, rejectedList.size() - 2); i < rejectedList.size(); i++)
                    text(detailText, "Rejected: " + rejectedList.get(i).reason()
                            + " at " + vector(rejectedList.get(i).to()));
            }
        }

        if (aware != null && DragonInspectorLayer.PERCEPTION.enabled(renderMask)) {
            // A negative scan tick, or one later than now, means no usable scan yet, so only a
            // pending line is shown and no sight geometry is drawn.
            if (aware.scanTick() < 0L || aware.scanTick() > now) {
                text(detailText, "Sight: scan pending");
            } else {
                class_243 eye = aware.eye();
                class_243 forward = aware.look().method_1029();
                double sight = aware.profile().sightRange();
                // Three rings share the eye as centre, one each for hearing, smell and near-sight
                // range, each in its own colour.
                ring(lines, eye, aware.profile().maximumHearingRange(), -2004917961);
                ring(lines, eye, aware.profile().smellRange(), -1142584122);
                ring(lines, eye, aware.profile().nearSightRange(), -2007636583);
                // Central ray of length sightRange along the look direction.
                line(lines, eye, eye.method_1019(forward.method_1021(sight)),
                        DragonInspectorLayer.PERCEPTION.color);
                // Half the horizontal field of view in radians; the arc below runs from -half to
                // +half.
                double half = Math.toRadians(aware.profile().horizontalFovDegrees() / 2.0);
                // Draws the far edge of the view cone as 24 chords; a 120 degree field gives half
                // = 60 degrees and each chord spans 5 degrees.
                for (int i = 0; i < 24; i++) {
                    float a = (float) (-half + 2.0 * half * i / 24.0);
                    float b = (float) (-half + 2.0 * half * (i + 1) / 24.0);
                    line(lines, eye.method_1019(forward.method_1024(a).method_1021(sight)),
                            eye.method_1019(forward.method_1024(b).method_1021(sight)),
                            -1722423911);
                }
                // The two edge rays of the horizontal cone, from the eye to both ends of the arc.
                for (double a : new double[]{-half, half})
                    line(lines, eye, eye.method_1019(forward.method_1024((float) a).method_1021(sight)),
                            DragonInspectorLayer.PERCEPTION.color);
                // The vertical field edges are built from yaw and pitch recovered from the forward
                // components, not by rotating forward.
                double vertical = Math.toRadians(aware.profile().verticalFovDegrees() / 2.0);
                double yaw = Math.atan2(forward.field_1352, forward.field_1350);
                double pitch = Math.asin(forward.field_1351);
                for (double offset : new double[]{-vertical, vertical}) {
                    // Clamps each edge pitch to plus or minus pi/2 so the ray cannot pass over the
                    // vertical; pitch 0.3 with vertical 1.4 gives 1.7, clamped to about 1.571.
                    double angle = Math.max(-Math.PI / 2.0, Math.min(Math.PI / 2.0, pitch + offset));
                    // Rebuilds a direction from yaw and the clamped angle using the same
                    // components that yaw and pitch were read from.
                    class_243 ray = new class_243(Math.sin(yaw) * Math.cos(angle), Math.sin(angle),
                            Math.cos(yaw) * Math.cos(angle));
                    line(lines, eye, eye.method_1019(ray.method_1021(sight)),
                            DragonInspectorLayer.PERCEPTION.color);
                }
                for (var actor : aware.actors()) {
                    // Only actors in the visible set are drawn here; remembered but unseen actors
                    // belong to the memory layer.
                    if (!aware.visible().contains(actor.id())) continue;
                    // Sight lines go only to hostile actors unless DETAILS is on, while every
                    // visible actor still gets a cross.
                    if (actor.hostile() || DragonInspectorLayer.DETAILS.enabled(renderMask))
                        line(lines, eye, actor.position(), DragonInspectorLayer.PERCEPTION.color);
                    cross(lines, actor.position(), 0.4, DragonInspectorLayer.PERCEPTION.color);
                }
                text(detailText, "Sight: " + aware.visible().size() + " visible | "
                        + number(sight) + "b | scan age " + age(now, aware.scanTick()));
            }
        }

        if (aware != null && DragonInspectorLayer.MEMORY.enabled(renderMask)) {
            for (var actor : aware.actors()) {
                // Memory marks skip actors that are visible now and actors whose position
                // DragonInspectorMemory.usefulPosition rejects for the profile's location memory
                // span.
                if (aware.visible().contains(actor.id())
                        || !DragonInspectorMemory.usefulPosition(
                                actor, now, aware.profile().locationMemoryTicks())) continue;
                // A cross with a 1.5 stroke above it marks the remembered position, unlike the
                // flat cross used for visible actors.
                cross(lines, actor.position(), 0.65, DragonInspectorLayer.MEMORY.color);
                line(lines, actor.position(), actor.position().method_1031(0.0, 1.5, 0.0),
                        DragonInspectorLayer.MEMORY.color);
            }
            // Sounds are ringed only for 0 to 120 ticks after their tick and scents for 0 to 80; a
            // tick in the future is skipped by the first test.
            for (var sound : aware.sounds())
                if (now >= sound.tick() && now - sound.tick() <= 120L)
                    ring(lines, sound.area(), 3.0, -1923233);
            for (var scent : aware.scents())
                if (now >= scent.tick() && now - scent.tick() <= 80L)
                    ring(lines, scent.area(), 3.0, -1733434);
            text(detailText, "Memory: " + aware.actors().size() + " actors / "
                    + aware.sounds().size() + " sound areas (purple = last known)");
            var remembered = aware.actors();
            // Describes only the newest four actors; the note after it says how many the capture
            // holds when more exist.
            for (int index = Math.max(0, remembered.size() - 4);
                    index < remembered.size(); index++) {
                var actor = remembered.get(index);
                text(detailText, DragonInspectorMemory.describe(
                        actor, now, aware.profile().locationMemoryTicks(),
                        aware.visible().contains(actor.id())));
            }
            if (remembered.size() > 4)
                text(detailText, "Memory: four latest records shown; capture includes all "
                        + remembered.size());
        }

        if (DragonInspectorLayer.DECISIONS.enabled(renderMask)) {
            // The fallback line appears when there is no awareness or no recorded decision; it
            // shows the navigation purpose when one is known.
            if (awareness == null || awareness.decisions().history().isEmpty())
                text(detailText, nav == null ? "Decision: no recorded transition"
                        : "Current purpose: " + nav.owner() + " / " + nav.phase()
                                + " / " + nav.status() + " (no recorded transition)");
            if (awareness != null) {
                var decisions = awareness.decisions().history();
                // Lists only the last two decisions, newest last.
                for (int i = Math.max(0, decisions.size() - 2); i < decisions.size(); i++) {
                    var decision = decisions.get(i);
                    text(detailText, "Decision " + age(now, decision.tick()) + ": "
                            + decision.behavior() + " / " + decision.reason());
                }
                var utility = awareness.decisions().utility();
                // Every utility candidate is listed, ineligible ones without a score, subject to
                // the HUD line cap.
                if (utility != null) {
                    text(detailText, "Ordinary choice " + age(now, utility.tick())
                            + ": " + utility.selected() + " / " + utility.reason());
                    for (var candidate : utility.candidates())
                        text(detailText, candidate.choice() + ": "
                                + (candidate.eligible() ? number(candidate.score()) : "ineligible")
                                + " / " + candidate.reason());
                }
            }
            if (exec != null) {
                var ownership = exec.ownership();
                // Lists only the last two ownership requests from the execution trace, with
                // priorities, outcome and age.
                for (int i = Math.max(0, ownership.size() - 2); i < ownership.size(); i++) {
                    var claim = ownership.get(i);
                    text(detailText, "Request " + claim.requestedOwner() + "("
                            + claim.requestedPriority() + ") vs "
                            + claim.currentOwner() + "(" + claim.currentPriority()
                            + "): " + (claim.granted() ? "granted" : "denied")
                            + " / " + claim.reason() + " / " + age(now, claim.tick()));
                }
            }
        }

        if (DragonInspectorLayer.FLIGHT.enabled(renderMask)) {
            // Steering geometry and limits need both an execution trace and a steering target.
            if (exec != null && exec.steeringTarget() != null) {
                line(lines, center, exec.steeringTarget(), -2236807);
                cross(lines, exec.steeringTarget(), 0.4, -2236807);
                text(detailText, "Steering: " + vector(exec.steeringTarget())
                        + " scale " + number(exec.speedScale()) + " terminal " + exec.terminal()
                        + " age " + age(now, exec.steeringTick()));
                var limits = exec.limits();
                // The UNAVAILABLE sentinel is compared with equals, so a limits value equal to it
                // reports as unavailable.
                if (limits.equals(DragonExecutionTrace.Limits.UNAVAILABLE))
                    text(detailText, "AI limits: unavailable for this steering request");
                else
                    text(detailText, "AI limits: speed " + number(limits.maxSpeed())
                            + " accel " + number(limits.maxAcceleration())
                            + " turn " + number(limits.maxTurnDegrees())
                            + " deg/t climb/down " + number(limits.maxClimbSpeed())
                            + "/" + number(limits.maxDescentSpeed()));
            }
            // Actual motion and requested velocity are both scaled by 12.0, so the two lines can
            // be compared at the same scale.
            line(lines, center, center.method_1019(dragon.method_18798().method_1021(12.0)),
                    DragonInspectorLayer.FLIGHT.color);
            if (nav != null)
                line(lines, center, center.method_1019(nav.requestedVelocity().method_1021(12.0)),
                        -5056769);
            text(detailText, "Motion " + vector(dragon.method_18798())
                    + " | ground " + dragon.method_24828()
                    + " | collision H:" + dragon.field_5976
                    + " V:" + dragon.field_5992);
            // Mounted telemetry is read for any MountedDragonHost, whether or not it is being
            // ridden.
            if (dragon instanceof MountedDragonHost mounted) {
                DragonFlightTelemetry flight = mounted.boundedMountedFlightTelemetry();
                text(detailText, "Mounted " + mounted.isMountedFlightActive()
                        + " hover " + mounted.isMountedHoverActive()
                        + " speed " + number(flight.speed())
                        + " stall " + number(flight.stall()));
                DragonFlightProfile profile = mounted.mountedFlightProfile();
                // Mounted limit lines are shown only when the profile is present.
                if (profile != null) {
                    text(detailText, "Mounted limits: speed "
                            + number(profile.absoluteSpeedCap()) + " climb "
                            + number(profile.maximumClimbSpeed()) + " descent "
                            + number(profile.maximumDiveSpeed()));
                    text(detailText, "Turn low/high "
                            + number(profile.lowSpeedTurnRateDegrees()) + "/"
                            + number(profile.highSpeedTurnRateDegrees())
                            + " deg/t | thrust "
                            + number(profile.thrustAcceleration()));
                }
            }
        }
        if (DragonInspectorLayer.LANDING.enabled(renderMask)) {
            // Landing phase text needs navigation; the rest of the landing data needs an execution
            // trace.
            if (nav != null) text(detailText, "Landing: " + nav.phase());
            if (exec != null) {
                if (exec.selectedLanding() != null) {
                    cross(lines, exec.selectedLanding(), 1.0, DragonInspectorLayer.LANDING.color);
                    text(detailText, "Selected landing: " + vector(exec.selectedLanding())
                            + " age " + age(now, exec.landingSelectionTick()));
                } else text(detailText, "No selected landing site");
                var checks = exec.landingChecks();
                // Every landing check gets a cross coloured by acceptance, but only the newest two
                // get text.
                for (var check : checks)
                    cross(lines, check.position(), 0.3, check.accepted() ? -10162262 : 0xffff5252);
                for (int i = Math.max(0, checks.size() - 2); i < checks.size(); i++)
                    text(detailText, "Landing check " + (checks.get(i).accepted() ? "accepted" : "rejected")
                            + ": " + checks.get(i).reason() + " " + age(now, checks.get(i).tick()));
                text(detailText, "Departure active " + exec.departureActive()
                        + " failed " + exec.departureFailed());
            }
            text(detailText, "Contact: below " + dragon.field_36331 + " gravity "
                    + !dragon.method_5740() + " water " + dragon.method_5816()
                    + " lava " + dragon.method_5771());
            // Thin slab from 0.04 below to 0.04 above method_23318, spanning the entity box's
            // other two extents, drawn in the landing colour.
            box(lines, new class_238(dragon.method_5829().field_1323, dragon.method_23318() - 0.04,
                    dragon.method_5829().field_1321, dragon.method_5829().field_1320,
                    dragon.method_23318() + 0.04, dragon.method_5829().field_1324),
                    DragonInspectorLayer.LANDING.color);
        }
        if (DragonInspectorLayer.PERFORMANCE.enabled(renderMask)) {
            if (nav != null) {
                text(detailText, "Nav nodes " + nav.nodeVisits() + " probes " + nav.bodyProbes()
                        + " replans " + nav.replans() + " pending "
                        + nav.pendingBudgetTicks() + "t");
                // Nanosecond counters are shown as milliseconds, so 2,500,000 becomes 2.50.
                text(detailText, "Nav total/max " + number(nav.planningNanos() / 1_000_000.0)
                        + "/" + number(nav.maximumPlanningNanos() / 1_000_000.0)
                        + "ms | stalls " + nav.stalledTicks() + " recovery "
                        + nav.recoveryAttempts());
                if (dragon instanceof DragonNavigationAccess navAccess)
                    text(detailText, "Departure deferred " + navAccess.dragonNavigation().departureDeferredTicks() + "t");
            }
            if (aware != null)
                text(detailText, "Sense scans " + aware.scans() + " rays " + aware.rays()
                        + " deferred " + aware.deferred() + " max "
                        + number(aware.maximumNanos() / 1_000_000.0) + "ms");
        }

        // The summary is built in a separate list from the detail text, so its lines come first in
        // the frame and detail lines are appended only after them.
        ArrayList<String> summary = new ArrayList<>();
        text(summary, "§b" + dragon.method_5477().getString() + " §7#" + dragon.method_5628()
                + " §7/bdaai off");
        if (nav != null) {
            // A ridden MountedDragonHost reports rider-controlled movement instead of the
            // autonomous route; this block runs only when navigation exists.
            if (dragon.method_5782() && dragon instanceof MountedDragonHost mount) {
                // HOVER needs active mounted flight plus the DragonEntity launch-hover flag;
                // without active flight the mode is WATER or GROUND from method_5816.
                String motion = mount.isMountedFlightActive()
                        ? (dragon instanceof DragonEntity fury
                                && fury.isMountedLaunchHoverActive() ? "HOVER" : "FLIGHT")
                        : (dragon.method_5816() ? "WATER" : "GROUND");
                text(summary, "§7Activity  §fMOUNTED §7| §f" + motion);
                text(summary, "§7Route  §7Rider controls movement");
            } else {
                text(summary, "§7Activity  §f" + nav.owner() + " §7| §f"
                        + nav.mode() + " / " + nav.phase());
                text(summary, "§7Route  §b" + nav.status() + " §7" + nav.routeIndex() + "/"
                        + nav.route().size() + " §7| §f" + number(nav.remainingDistance()) + "b");
            }
        }
        class_1309 target = dragon.method_5968();
        // A target counts as visible only when awareness exists and reports it visible at now;
        // otherwise it is shown as last known.
        text(summary, "§7Target  " + (target == null ? "§7none" : "§c"
                + target.method_5477().getString() + " §7"
                + (awareness != null && awareness.visible(target, now) ? "visible" : "last known")));
        if (aware != null) {
            text(summary, "§7Senses  §a" + (int) aware.profile().sightRange()
                    + "b sight §6" + (int) aware.profile().maximumHearingRange()
                    + "b loudest §d" + (int) aware.profile().smellRange() + "b scent");
            text(summary, "§7Aware  §a" + aware.visible().size() + " visible §d"
                    + aware.actors().size() + " remembered §7| "
                    + age(now, aware.scanTick()));
            text(summary, "§7Near sight §a" + (int) aware.profile().nearSightRange()
                    + "b §7| passive wildlife §a"
                    + (int) aware.profile().passiveNoticeRange() + "b");
        }
        // Reason line priority: active bypass, then region or terrain failure, then the latest
        // decision, then the navigation replan reason.
        if (bypassTarget != null)
            text(summary, "§7Reason  §eFollowing clear body bypass");
        else if (nav != null && (nav.status() == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                || nav.status() == DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN))
            text(summary, "§7Reason  §e" + (nav.status()
                    == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                    ? "No clear route; recovery pending"
                    : "Waiting for loaded terrain"));
        else if (awareness != null && !awareness.decisions().history().isEmpty()) {
            // getLast is reached only after the history was checked to be non-empty.
            var latest = awareness.decisions().history().getLast();
            text(summary, "§7Last decision  §e" + latest.reason()
                    + " §7(" + age(now, latest.tick()) + ")");
        } else if (nav != null)
            text(summary, "§7Reason  §e" + nav.replanReason());

        text(summary, "§bRoute  §aSight  §6Sound  §dScent §7| layer details true");
        // Detail lines are appended only with the DETAILS bit in the render mask, and the summary
        // cap still applies, so later details can be dropped.
        if (DragonInspectorLayer.DETAILS.enabled(renderMask)) {
            for (String detail : detailText) text(summary, detail);
        }

        // The frame stores the caller's mask, not renderMask, so a frame built with rendering off
        // still records the requested layers.
        DragonInspectorFrame frame = new DragonInspectorFrame(
                dragon.method_37908().method_27983().method_29177().toString(),
                dragon.method_5667(), now, mask, lines, summary);
        // Without capture no JSON is built and the sample carries a null string.
        if (!capture) return new Sample(frame, null);
        JsonObject root = new JsonObject();
        root.addProperty("record", "sample");
        root.addProperty("schema", 1);
        root.addProperty("tick", now);
        root.addProperty("dragon", dragon.method_5667().toString());
        root.addProperty("entityId", dragon.method_5628());
        root.addProperty("species", type);
        root.addProperty("dimension", frame.dimension());
        root.addProperty("layers", mask);
        // Position, motion and box are serialized by Gson reflection over their fields rather than
        // picked out by name.
        root.add("position", JSON.toJsonTree(dragon.method_19538()));
        root.add("motion", JSON.toJsonTree(dragon.method_18798()));
        root.add("body", JSON.toJsonTree(dragon.method_5829()));
        root.addProperty("yaw", dragon.method_36454());
        root.addProperty("pitch", dragon.method_36455());
        root.addProperty("horizontalCollision", dragon.field_5976);
        root.addProperty("verticalCollision", dragon.field_5992);
        root.addProperty("verticalCollisionBelow", dragon.field_36331);
        root.addProperty("onGround", dragon.method_24828());
        root.addProperty("noGravity", dragon.method_5740());
        root.addProperty("water", dragon.method_5816());
        root.addProperty("lava", dragon.method_5771());
        // A null snapshot passes through Gson's toJsonTree as JSON null, so missing subsystems
        // appear as null fields instead of being left out.
        root.add("navigation", JSON.toJsonTree(nav));
        root.add("awareness", JSON.toJsonTree(aware));
        root.add("activeBodyBypass", JSON.toJsonTree(bypassTarget));
        root.addProperty("mounted", dragon.method_5782());
        if (target != null) {
            root.addProperty("target", target.method_5667().toString());
            root.addProperty("targetVisible",
                    awareness != null && awareness.visible(target, now));
        }
        if (aware != null) {
            root.addProperty("smellRange", aware.profile().smellRange());
            root.addProperty("nearSightRange", aware.profile().nearSightRange());
            root.addProperty("passiveNoticeRange", aware.profile().passiveNoticeRange());
            root.addProperty("maximumHearingRange", aware.profile().maximumHearingRange());
        }
        if (dragon instanceof DragonNavigationAccess navAccess)
            root.addProperty("departureDeferredTicks",
                    navAccess.dragonNavigation().departureDeferredTicks());
        root.add("execution", JSON.toJsonTree(exec));
        // Unlike the HUD, the capture describes every remembered actor with its visibility and
        // usefulness.
        if (aware != null) {
            JsonArray observed = new JsonArray();
            for (var actor : aware.actors()) {
                JsonObject remembered = new JsonObject();
                remembered.addProperty("actor", actor.id().toString());
                remembered.addProperty("visible", aware.visible().contains(actor.id()));
                remembered.addProperty("usefulPosition",
                        DragonInspectorMemory.usefulPosition(
                                actor, now, aware.profile().locationMemoryTicks()));
                // Age is -1 when the observation tick is later than now; for example observed at
                // 90 with now 100 gives 10.
                remembered.addProperty("observationAgeTicks",
                        now >= actor.observedTick() ? now - actor.observedTick() : -1L);
                observed.add(remembered);
            }
            root.add("memoryStatus", observed);
        }
        if (awareness != null) {
            root.add("decisions", JSON.toJsonTree(awareness.decisions().history()));
            root.add("ordinaryUtility", JSON.toJsonTree(awareness.decisions().utility()));
        }
        if (dragon instanceof MountedDragonHost mounted) {
            root.add("mountedFlight", JSON.toJsonTree(mounted.boundedMountedFlightTelemetry()));
            root.add("mountedCapabilities", JSON.toJsonTree(mounted.mountedFlightProfile()));
        }
        // Command, behavior, launch hover and combat roll are recorded only for DragonEntity; roll
        // is read with 1.0F as its argument.
        if (dragon instanceof DragonEntity fury) {
            root.addProperty("command", fury.getCommand().name());
            root.addProperty("mountedLaunchHover", fury.isMountedLaunchHoverActive());
            root.addProperty("behavior", fury.getBehavior().name());
            root.addProperty("autonomousCombatRollDegrees",
                    fury.autonomousCombatRollDegrees(1.0F));
        }
        return new Sample(frame, JSON.toJson(root));
    }

    /**
     * A negative tick or one later than now gives "pending"; otherwise the difference plus "t", so
     * now 100 and tick 40 give "60t".
     */
    static String age(long now, long tick) { return tick < 0L || now < tick ? "pending" : now - tick + "t"; }
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale; 3.14159
     * becomes "3.14".
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.2f", value); }
    /**
     * Joins the three components, each at two decimals, separated by commas.
     */
    private static String vector(class_243 value) {
        return number(value.field_1352) + "," + number(value.field_1351) + "," + number(value.field_1350);
    }
    /**
     * Drops a line once the list holds MAX_HUD entries and cuts each kept line to MAX_TEXT
     * characters; the same rule limits both the detail list and the summary.
     */
    private static void text(List<String> lines, String value) {
        if (lines.size() < DragonInspectorFrame.MAX_HUD) lines.add(value.substring(0, Math.min(value.length(), DragonInspectorFrame.MAX_TEXT)));
    }
    /**
     * Silently drops segments once MAX_LINES is reached, so layers drawn earlier in sample keep
     * their geometry first.
     */
    private static void line(List<DragonInspectorFrame.Line> lines, class_243 a, class_243 b, int color) {
        if (lines.size() < DragonInspectorFrame.MAX_LINES) lines.add(new DragonInspectorFrame.Line(a, b, color));
    }
    /**
     * Three segments of length 2 × radius through the point, one along each argument position of
     * method_1031.
     */
    private static void cross(List<DragonInspectorFrame.Line> lines, class_243 point, double radius, int color) {
        line(lines, point.method_1031(-radius, 0.0, 0.0), point.method_1031(radius, 0.0, 0.0), color);
        line(lines, point.method_1031(0.0, -radius, 0.0), point.method_1031(0.0, radius, 0.0), color);
        line(lines, point.method_1031(0.0, 0.0, -radius), point.method_1031(0.0, 0.0, radius), color);
    }
    /**
     * Closed loop of 24 chords at 15 degree steps, placed in the first and third components and
     * lifted 0.1 in the second.
     */
    private static void ring(List<DragonInspectorFrame.Line> lines, class_243 center, double radius, int color) {
        for (int i = 0; i < 24; i++) {
            double angleA = Math.PI * i / 12.0;
            double angleB = Math.PI * (i + 1) / 12.0;
            line(lines, center.method_1031(Math.cos(angleA) * radius, 0.1, Math.sin(angleA) * radius),
                    center.method_1031(Math.cos(angleB) * radius, 0.1, Math.sin(angleB) * radius), color);
        }
    }
    private static void box(List<DragonInspectorFrame.Line> lines, class_238 box, int color) {
        // A null box draws nothing, so callers can pass an absent shape.
        if (box == null) return;
        class_243[] corners = new class_243[8];
        // Bits 1, 2 and 4 of the index choose the low or high bound of each of the three extents,
        // giving all eight corners.
        for (int i = 0; i < 8; i++)
            corners[i] = new class_243((i & 1) == 0 ? box.field_1323 : box.field_1320,
                    (i & 2) == 0 ? box.field_1322 : box.field_1325,
                    (i & 4) == 0 ? box.field_1321 : box.field_1324);
        // Each edge is drawn once, from the corner where the bit is clear to the one where it is
        // set: 8 corners × 3 bits / 2 gives 12 edges.
        for (int i = 0; i < 8; i++)
            for (int bit : new int[]{1, 2, 4})
                if ((i & bit) == 0) line(lines, corners[i], corners[i | bit], color);
    }
}
