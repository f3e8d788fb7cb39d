/*
 * Draws a developer panel in the top-left corner from two sources: an animation snapshot of one
 * selected dragon from DragonAnimationDiagnostics, and the current taming payload from
 * TamingDiagnosticsClientState. render() returns early unless developer tools and the
 * showTamingDiagnostics option are on, a player and level exist, and field_1842 is false. It then
 * gathers animation lines first, a blank separator, then taming lines, and renderPanel sizes a
 * bordered box to the widest line. lines() and animationLines() only format data, using the small
 * helpers at the end.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.BDADeveloperTools;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnostics;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3966;

public final class TamingDiagnosticsHud {
    private static final int LEFT = 6;
    private static final int TOP = 6;
    private static final int PADDING = 5;
    private static final int LINE_HEIGHT = 10;
    private static final int BACKGROUND = 0xD0101010;
    private static final int BORDER = 0xFF777777;
    private static final int TITLE = 0xFFFFD27F;
    private static final int TEXT = 0xFFF2F2F2;

    private TamingDiagnosticsHud() {
    }

    public static void render(class_332 graphics) {
        render(class_310.method_1551(), graphics);
    }

    public static void render(class_310 minecraft, class_332 graphics) {
        // BDAConstants.config is checked for null before its flag is read.
        if (!BDADeveloperTools.enabled() || BDAConstants.config == null
                || !BDAConstants.config.showTamingDiagnostics
                || minecraft.field_1724 == null || minecraft.field_1687 == null || minecraft.field_1690.field_1842) {
            return;
        }
        List<String> panelLines = new ArrayList<>();
        // Animation lines come first. The blank line is added only when both sections are present,
        // so a lone section has no gap.
        selectedAnimationSnapshot(minecraft).ifPresent(snapshot -> panelLines.addAll(animationLines(snapshot)));
        TamingDiagnosticsClientState.current().ifPresent(payload -> {
            if (!panelLines.isEmpty()) panelLines.add("");
            panelLines.addAll(lines(payload));
        });
        // With neither section present nothing is drawn, not even the empty box.
        if (panelLines.isEmpty()) return;
        renderPanel(graphics, minecraft.field_1772, panelLines);
    }

    private static void renderPanel(class_332 graphics, class_327 font, List<String> panelLines) {
        int contentWidth = panelLines.stream().mapToInt(font::method_1727).max().orElse(0);
        int width = contentWidth + PADDING * 2;
        // Example: 8 lines give 8*10 + 10 - 1 = 89 pixels of height. The width is the largest
        // font.method_1727 result plus 10.
        int height = panelLines.size() * LINE_HEIGHT + PADDING * 2 - 1;
        graphics.method_25294(LEFT, TOP, LEFT + width, TOP + height, BACKGROUND);
        graphics.method_49601(LEFT, TOP, width, height, BORDER);
        for (int index = 0; index < panelLines.size(); index++) {
            // Only index 0 gets the TITLE colour, so the taming heading is highlighted only when
            // no animation section comes before it.
            graphics.method_51433(font, panelLines.get(index), LEFT + PADDING, TOP + PADDING + index * LINE_HEIGHT,
                    index == 0 ? TITLE : TEXT, false);
        }
    }

    /**
     * Always eight lines in a fixed order. The lines starting with two spaces continue the feed or
     * bond line above them.
     */
    static List<String> lines(TamingDiagnosticsPayload payload) {
        TamingDiagnosticsPayload.FeedGates feed = payload.feedGates();
        TamingDiagnosticsPayload.BondGates bond = payload.bondGates();
        return List.of(
                "Taming: " + payload.dragonDisplayNameText() + " (" + payload.speciesText() + ")",
                "Phase " + payload.phaseText() + " | distance " + decimal(payload.distance())
                        + " | LOS " + yesNo(payload.lineOfSight()),
                "Suspicion " + decimal(payload.suspicion()) + "/100 | trust "
                        + decimal(payload.trust()) + "/100",
                "Feed cooldown " + ticks(payload.feedCooldownTicks()) + " | session "
                        + ticks(payload.sessionTicksRemaining()) + " | bond time "
                        + ticks(payload.bondTicksRemaining()),
                "Feed " + ready(payload.canFeed()) + ": food "
                        + yesNo(feed.correctFood()) + " | range " + yesNo(feed.withinDistance())
                        + " | posture " + yesNo(feed.correctPosture())
                        + " | still " + yesNo(feed.stationary()),
                "  safe " + yesNo(feed.noVisibleWeapon()) + " | suspicion "
                        + yesNo(feed.suspicionLowEnough()) + " | cooldown "
                        + yesNo(feed.cooldownElapsed()),
                "Bond " + ready(payload.canBond()) + ": trust "
                        + yesNo(bond.trustHighEnough()) + " | suspicion "
                        + yesNo(bond.suspicionLowEnough()) + " | empty hand "
                        + yesNo(bond.emptyHand()),
                "  final interaction " + yesNo(bond.bondWindowOpen()) + " | Survival only");
    }

    /**
     * Four context lines, then three lines per controller sorted by controllerName. The result is
     * an unmodifiable copy.
     */
    static List<String> animationLines(DragonAnimationDiagnostics.EntitySnapshot snapshot) {
        DragonAnimationDiagnostics.EntityContext context = snapshot.context();
        List<String> lines = new ArrayList<>();
        lines.add("Animation: " + context.displayName() + " (" + context.species()
                + " #" + context.entityId() + ")");
        lines.add("State " + context.locomotion() + " | command " + context.command()
                + " | action " + context.action());
        lines.add("Physical support " + yesNo(context.substantialSupport()) + " | ground "
                + yesNo(context.onGround()) + " | flight " + yesNo(context.flightPresentation())
                + " | no-gravity " + yesNo(context.noGravity()));
        // A negative pose epoch prints n/a instead of the number.
        lines.add("Motion h=" + decimal((float) context.horizontalSpeed())
                + " v=" + signedDecimal(context.verticalSpeed())
                + " | pose epoch " + (context.poseEpoch() < 0L
                ? "n/a"
                : context.poseEpoch()));
        snapshot.controllers().stream()
                .sorted(Comparator.comparing(
                        DragonAnimationDiagnostics.ControllerSnapshot::controllerName))
                .forEach(controller -> {
                    // Empty when the requested clip already plays, " (transition)" when it is the
                    // queued clip, and " !!" when it is neither active nor queued.
                    String transition = clipMatches(controller.requestedStage(), controller.activeStage())
                            ? ""
                            : clipMatches(controller.requestedStage(), controller.queuedStage())
                            ? " (transition)"
                            : " !!";
                    lines.add(controller.controllerName() + " want "
                            + shortClip(controller.requestedStage()) + " | active "
                            + shortClip(controller.activeStage()) + transition);
                    lines.add("  " + controller.controllerState() + "/" + controller.playState()
                            + " | queue " + controller.queueDepth()
                            + (controller.queueEmpty()
                            ? " EMPTY"
                            : " -> " + shortClip(controller.queuedStage()))
                            + (controller.needsReload() ? " | RELOAD" : "")
                            + " | tick " + decimal((float) controller.animationTick()));
                    lines.add("  resets " + controller.resetCount()
                            + " | recoveries " + controller.recoveryCount()
                            + " (" + controller.lastResetCause() + ")");
                });
        return List.copyOf(lines);
    }

    // Prefers the ridden dragon, then the one under the crosshair, then the nearest within 96 blocks.
    private static Optional<DragonAnimationDiagnostics.EntitySnapshot> selectedAnimationSnapshot(
            class_310 minecraft) {
        List<DragonAnimationDiagnostics.EntitySnapshot> snapshots = DragonAnimationDiagnostics.current();
        if (snapshots.isEmpty()) return Optional.empty();
        // A null vehicle gives an empty result from matchingSnapshot, so selection moves on to the
        // crosshair.
        class_1297 vehicle = minecraft.field_1724.method_5854();
        Optional<DragonAnimationDiagnostics.EntitySnapshot> mounted =
                matchingSnapshot(snapshots, vehicle);
        if (mounted.isPresent()) return mounted;
        // Only entity hit results are used for the crosshair step.
        if (minecraft.field_1765 instanceof class_3966 entityHit) {
            Optional<DragonAnimationDiagnostics.EntitySnapshot> lookedAt =
                    matchingSnapshot(snapshots, entityHit.method_17782());
            if (lookedAt.isPresent()) return lookedAt;
        }
        // The fallback keeps snapshots whose id still resolves to an entity with the same UUID and
        // whose method_5858 to the player is at most 96*96 = 9216. It then takes the lowest such
        // value.
        return snapshots.stream()
                .filter(snapshot -> resolvesToCurrentEntity(minecraft, snapshot))
                .filter(snapshot -> {
                    class_1297 entity = minecraft.field_1687.method_8469(snapshot.context().entityId());
                    return entity != null
                            && minecraft.field_1724.method_5858(entity) <= 96.0D * 96.0D;
                })
                .min(Comparator.comparingDouble(snapshot -> {
                    class_1297 entity = minecraft.field_1687.method_8469(snapshot.context().entityId());
                    return entity == null
                            ? Double.POSITIVE_INFINITY
                            : minecraft.field_1724.method_5858(entity);
                }));
    }

    private static Optional<DragonAnimationDiagnostics.EntitySnapshot> matchingSnapshot(
            List<DragonAnimationDiagnostics.EntitySnapshot> snapshots, class_1297 entity) {
        // Both the entity id and the UUID must match, so a snapshot whose id now points at a
        // different entity is ignored.
        if (entity == null) return Optional.empty();
        return snapshots.stream()
                .filter(snapshot -> snapshot.context().entityId() == entity.method_5628()
                        && snapshot.context().dragonId().equals(entity.method_5667()))
                .findFirst();
    }

    private static boolean resolvesToCurrentEntity(
            class_310 minecraft, DragonAnimationDiagnostics.EntitySnapshot snapshot) {
        class_1297 entity = minecraft.field_1687.method_8469(snapshot.context().entityId());
        return entity != null && snapshot.context().dragonId().equals(entity.method_5667());
    }

    private static boolean clipMatches(String expected, String observed) {
        return expected.equals(observed)
                || expected.equals("STOP") && observed.equals("<none>");
    }

    private static String shortClip(String clip) {
        // Example: "animation.bda.fly_idle" becomes "fly_idle", and any other name passes
        // unchanged.
        return clip.startsWith("animation.bda.")
                ? clip.substring("animation.bda.".length())
                : clip;
    }

    private static String decimal(float value) {
        // Locale.ROOT keeps the decimal point as "." whatever the user locale. For example, 3.26
        // prints as 3.3.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String signedDecimal(double value) {
        // Always prints a sign and two decimals, for example -0.5 as "-0.50" and 0 as "+0.00".
        return String.format(Locale.ROOT, "%+.2f", value);
    }

    private static String ticks(int remaining) {
        // Converts at 20 ticks per second: 30 prints "1.5s", 0 prints "0.0s", and any negative
        // value prints "n/a".
        return remaining < 0 ? "n/a" : String.format(Locale.ROOT, "%.1fs", remaining / 20.0D);
    }

    private static String ready(boolean value) {
        return value ? "READY" : "LOCKED";
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
