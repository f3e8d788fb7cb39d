/*
 * Lets a hooligan pass a closed fence gate on its path. The start check scans the next few path
 * nodes for a usable gate within reach that the hooligan must cross. Starting opens that gate and
 * records its axis, the side approached from and the game time, and each tick then nudges nearby
 * animals back to the side they were first seen on. Once the goal stops, tickClosure keeps the
 * gate open while any live hooligan stands in the gateway and closes it otherwise. openedGate is
 * the shared state: while it is set the goal will not start again, save and load carry it across
 * reloads, ownerRemoved can pass it to another hooligan, and takeClosure accepts such a hand-over.
 */
package com.vallerel.common.entity.hooligan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1429;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5712;
import net.minecraft.class_9;

import org.jetbrains.annotations.Nullable;

/**
 * Opens a closed fence gate on the hooligan's path, keeps nearby animals on their own side while it
 * is open, and closes it again once no hooligan stands in the gateway.
 *
 * If the opener goes away, the duty of closing the gate can be handed to another hooligan standing
 * in the gateway.
 */
final class HooliganFenceGateGoal extends class_1352 {
    /**
     * Caps how long the goal may keep running after the gate was opened: 80 ticks.
     */
    private static final long MAXIMUM_OPEN_TICKS = 80L;
    private final HooliganEntity human;
    /**
     * Animal UUID to its required side of the gate plane, +1 or -1. It is fixed the first time
     * each animal is seen near the open gate and cleared whenever a gate is opened or forgotten.
     */
    private final Map<UUID, Integer> animalSides = new HashMap<>();
    /**
     * Gate found by the start check and consumed by the start; openedGate below is the gate this
     * hooligan is responsible for closing.
     */
    @Nullable private class_2338 candidate;
    @Nullable private class_2338 openedGate;
    private class_2350.class_2351 axis = class_2350.class_2351.field_11051;
    /**
     * +1 or -1: the side of the gate plane the opener stood on when it opened the gate.
     */
    private int approachSide;
    private long openedAt;
    /**
     * True while the goal runs; tickClosure only closes the gate once this is false.
     */
    private boolean active;

    HooliganFenceGateGoal(HooliganEntity human) {
        this.human = human;
    }

    @Override
    public boolean method_6264() {
        // A gate already held open blocks any new start.
        if (openedGate != null || human.method_6113() || human.method_18009()) return false;
        class_11 path = human.method_5942().method_6345();
        if (path == null || path.method_46()) return false;

        // The window runs from one node before the path's current index to three after it, capped
        // at the path length.
        int first = Math.max(0, path.method_39() - 1);
        int last = Math.min(path.method_38(), path.method_39() + 3);
        for (int index = first; index < last; index++) {
            class_9 node = path.method_40(index);
            class_2338 pos = new class_2338(node.field_40, node.field_39, node.field_38);
            class_2680 state = human.method_37908().method_8320(pos);
            // Skips anything that is not a closed, usable fence gate, gates with field_11021 set,
            // and gates farther than 1.5 blocks from the hooligan (squared distance 2.25).
            if (!(state.method_26204() instanceof class_2349)
                    || state.method_11654(class_2349.field_11026)
                    || state.method_11654(class_2349.field_11021)
                    || !HooliganGatePassage.isFunctional(human.method_37908(), pos, state)
                    || human.method_5707(class_243.method_24955(pos)) > 2.25D) continue;

            class_9 next = path.method_29301();
            class_243 nextPosition = class_243.method_24955(new class_2338(next.field_40, next.field_39, next.field_38));
            class_2350.class_2351 passageAxis = state.method_11654(class_2349.field_11177).method_10166();
            if (!needsPassage(human.method_19538(), nextPosition, pos, passageAxis)) continue;

            candidate = pos;
            return true;
        }
        return false;
    }

    /**
     * True when the resident stands close to the gate plane or the next path node lies on the other
     * side of it.
     */
    static boolean needsPassage(class_243 resident, class_243 nextNode, class_2338 gate, class_2350.class_2351 axis) {
        // Offsets are measured from the gate's centre plane along the passage axis: x for an
        // X-axis gate, otherwise z. Example: gate at x = 10, resident at x = 9.2 and next node
        // centred at 11.5 give -1.3 and 1.0; the product is negative, so the passage is needed.
        double residentPlanar = axis == class_2350.class_2351.field_11048
                ? resident.field_1352 - gate.method_10263() - 0.5D
                : resident.field_1350 - gate.method_10260() - 0.5D;
        double nextPlanar = axis == class_2350.class_2351.field_11048
                ? nextNode.field_1352 - gate.method_10263() - 0.5D
                : nextNode.field_1350 - gate.method_10260() - 0.5D;
        return Math.abs(residentPlanar) <= 0.65D || residentPlanar * nextPlanar <= 0.0D;
    }

    @Override
    public void method_6269() {
        if (candidate == null) return;
        // The block is read again because it may have changed since the start check; if it no
        // longer qualifies, openedGate stays null and the continue check ends the goal.
        class_2680 state = human.method_37908().method_8320(candidate);
        if (!(state.method_26204() instanceof class_2349)
                || state.method_11654(class_2349.field_11026)
                || state.method_11654(class_2349.field_11021)
                || !HooliganGatePassage.isFunctional(human.method_37908(), candidate, state)) return;

        openedGate = candidate;
        axis = state.method_11654(class_2349.field_11177).method_10166();
        // The sign of the opener's offset records the side it came from; an offset of exactly 0
        // counts as +1.
        approachSide = signedDistance(human.method_19538()) >= 0.0D ? 1 : -1;
        openedAt = human.method_37908().method_8510();
        active = true;
        // Sides are recorded before the gate opens, so each animal is held to the side it stood on
        // while the gate was still closed.
        animalSides.clear();
        keepAnimalsOnTheirSide();
        setOpen(state, true);
    }

    @Override
    public boolean method_6266() {
        // The goal ends 80 ticks after opening, or once the opener is more than 0.65 blocks past
        // the plane on the far side: with approachSide = 1, an offset of -0.8 fails the last test.
        return openedGate != null
                && human.method_5805()
                && !human.method_6113()
                && !human.method_18009()
                && human.method_37908().method_8510() - openedAt < MAXIMUM_OPEN_TICKS
                && signedDistance(human.method_19538()) * approachSide > -0.65D;
    }

    @Override
    public boolean method_38846() {
        // Running every tick keeps the push on the animals continuous while the gate is open.
        return true;
    }

    @Override
    public void method_6268() {
        keepAnimalsOnTheirSide();
    }

    @Override
    public void method_6270() {
        // Clearing active before tickClosure lets it close the gate at once when no hooligan
        // stands in the gateway.
        active = false;
        candidate = null;
        tickClosure();
    }

    void tickClosure() {
        // Does nothing without a claimed gate, and waits while the gate's position is not loaded.
        if (openedGate == null) return;
        if (!human.method_37908().method_22340(openedGate)) return;

        class_2680 state = human.method_37908().method_8320(openedGate);
        // If the block is no longer an open gate, or has field_11021 set, the claim is dropped
        // without touching the block.
        if (!(state.method_26204() instanceof class_2349)
                || !state.method_11654(class_2349.field_11026)
                || state.method_11654(class_2349.field_11021)) {
            forgetGate();
            return;
        }
        // While the goal runs, the gate stays open and untouched here.
        if (active) return;

        keepAnimalsOnTheirSide();
        // The gateway box comes from the closed state's collision shape, offset to the gate and
        // grown by 0.05, so there is a box to test against even though the gate is open.
        class_238 portal = state.method_11657(class_2349.field_11026, false)
                .method_26220(human.method_37908(), openedGate)
                .method_1107()
                .method_996(openedGate)
                .method_1014(0.05D);
        // The result includes this hooligan itself, so the opener standing in the gateway also
        // keeps the gate open.
        List<HooliganEntity> residents = human.method_37908().method_8390(
                HooliganEntity.class, portal, class_1309::method_5805);
        if (!residents.isEmpty()) {
            // Step out of the gateway when standing in it with nowhere else to go.
            if (!human.method_5829().method_994(portal)
                    || !human.method_5942().method_6357()
                    || human.method_18009()
                    || human.method_6113()) return;
            // It walks to a point two blocks from the gate along the passage axis, on the side
            // chosen from approachSide, while the gate stays open.
            class_2350 toward = class_2350.method_10156(
                    approachSide > 0 ? class_2350.class_2352.field_11060 : class_2350.class_2352.field_11056,
                    axis);
            class_2338 clear = openedGate.method_10079(toward, 2);
            human.method_5942().method_6337(
                    clear.method_10263() + 0.5D, clear.method_10264(), clear.method_10260() + 0.5D, 0.8D);
            return;
        }

        setOpen(state, false);
        forgetGate();
    }

    private void keepAnimalsOnTheirSide() {
        if (openedGate == null) return;
        for (class_1429 animal : human.method_37908().method_18467(
                class_1429.class,
                new class_238(openedGate).method_1014(2.0D))) {
            double gateDistance = axis == class_2350.class_2351.field_11048
                    ? Math.abs(animal.method_23321() - openedGate.method_10260() - 0.5D)
                    : Math.abs(animal.method_23317() - openedGate.method_10263() - 0.5D);
            // Only animals within the gate's width are steered: at most half a block plus half the
            // animal's width off the centre line across the passage.
            if (gateDistance > 0.5D + animal.method_17681() * 0.5D) continue;
            double side = signedDistance(animal.method_19538());
            // The first recorded side is kept as long as the gate stays claimed.
            int required = animalSides.computeIfAbsent(
                    animal.method_5667(),
                    ignored -> side >= 0.0D ? 1 : -1);
            // Animals more than 1.25 blocks inside their own side are left alone. Closer ones, or
            // ones on the wrong side, are stopped and get a speed of 0.16 toward their side along
            // the passage axis. Example: required = 1 and side = -0.3 give -0.3, so an animal at
            // an X-axis gate is pushed toward +x.
            if (side * required > 1.25D) continue;

            animal.method_5942().method_6340();
            class_243 motion = animal.method_18798();
            animal.method_18799(axis == class_2350.class_2351.field_11048
                    ? new class_243(required * 0.16D, motion.field_1351, motion.field_1350)
                    : new class_243(motion.field_1352, motion.field_1351, required * 0.16D));
        }
    }

    private double signedDistance(class_243 position) {
        // Returns 0 without a gate; positive values lie on the side of increasing x or z.
        if (openedGate == null) return 0.0D;
        return axis == class_2350.class_2351.field_11048
                ? position.field_1352 - (openedGate.method_10263() + 0.5D)
                : position.field_1350 - (openedGate.method_10260() + 0.5D);
    }

    private void setOpen(class_2680 closed, boolean open) {
        if (openedGate == null) return;
        // Flag 3 updates neighbours and clients; the sound and the game event announce the gate's
        // change to nearby listeners.
        human.method_37908().method_8652(openedGate, closed.method_11657(class_2349.field_11026, open), 3);
        human.method_37908().method_8396(
                null,
                openedGate,
                open ? class_3417.field_14766 : class_3417.field_14861,
                class_3419.field_15245,
                0.6F,
                1.0F);
        human.method_37908().method_33596(
                human,
                open ? class_5712.field_28168 : class_5712.field_28169,
                openedGate);
    }

    private void forgetGate() {
        // Drops the claim only; the block is never changed here.
        openedGate = null;
        active = false;
        animalSides.clear();
    }

    /**
     * Only the claim is saved; openedAt and active are not saved, so after load the gate is
     * handled by tickClosure as if the goal had stopped.
     */
    void save(class_2487 tag) {
        if (openedGate == null) return;
        class_2487 grant = new class_2487();
        grant.method_10544("Position", openedGate.method_10063());
        grant.method_10556("XAxis", axis == class_2350.class_2351.field_11048);
        grant.method_10569("ApproachSide", approachSide);
        grant.method_10582("Dimension", human.method_37908().method_27983().method_29177().toString());
        tag.method_10566("BdaOpenFenceGate", grant);
    }

    void load(class_2487 tag) {
        // Any current claim is cleared first, so a missing tag leaves the goal with no gate.
        forgetGate();
        if (!tag.method_10545("BdaOpenFenceGate")) return;
        class_2487 grant = tag.method_10562("BdaOpenFenceGate");
        // A claim saved in another dimension is ignored.
        if (!grant.method_10558("Dimension").equals(
                human.method_37908().method_27983().method_29177().toString())) return;
        openedGate = class_2338.method_10092(grant.method_10537("Position"));
        axis = grant.method_10577("XAxis") ? class_2350.class_2351.field_11048 : class_2350.class_2351.field_11051;
        // Normalises the stored side to +1 or -1; 0 becomes +1.
        approachSide = grant.method_10550("ApproachSide") >= 0 ? 1 : -1;
    }

    /**
     * Marks the goal inactive and tries to close the gate now. If the gate is still open and
     * loaded, it is offered to other live hooligans within half a block of it, and the first to
     * accept takes it while this goal forgets it.
     */
    void ownerRemoved() {
        active = false;
        tickClosure();
        if (openedGate == null || !human.method_37908().method_22340(openedGate)) return;
        List<HooliganEntity> passers = human.method_37908().method_8390(
                HooliganEntity.class,
                new class_238(openedGate).method_1014(0.5D),
                entity -> entity != human && entity.method_5805());
        for (HooliganEntity passer : passers) {
            if (!passer.takeFenceGateClosure(openedGate, axis, approachSide)) continue;
            forgetGate();
            return;
        }
    }

    boolean takeClosure(class_2338 gate, class_2350.class_2351 gateAxis, int gateApproachSide) {
        // Refuses while a different gate is held; taking the same gate again only refreshes the
        // axis and side. active is false, so a later tickClosure may close the gate.
        if (openedGate != null && !openedGate.equals(gate)) return false;
        openedGate = gate.method_10062();
        axis = gateAxis;
        approachSide = gateApproachSide;
        active = false;
        return true;
    }
}
