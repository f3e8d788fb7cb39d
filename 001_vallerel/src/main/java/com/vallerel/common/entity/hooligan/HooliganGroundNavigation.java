/*
 * Extends class_1409 so that path planning can route through class_2349 gate blocks and up or down
 * columns of blocks tagged class_3481.field_22414, and so that the entity is moved along such a
 * column directly. method_6336 installs GateNodeEvaluator, whose overrides add vertical climb
 * nodes and reclassify gates through HooliganGatePassage.isFunctional and gatePathType. While a
 * path is followed, method_6339, method_6360 and ladderTravelFacing share one test:
 * atClimbableColumn holds, the current node shares the feet's x and z
 * (targetsCurrentLadderColumn), and the node is more than 0.15 away vertically but within roughly
 * 0.6 blocks (squared distance 0.36). HooliganMoveControl reads that state through
 * ladderTravelFacing.
 */
package com.vallerel.common.entity.hooligan;

import net.minecraft.class_13;
import net.minecraft.class_1308;
import net.minecraft.class_14;
import net.minecraft.class_1409;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2399;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_7;
import net.minecraft.class_9;
import net.minecraft.class_9316;

import org.jetbrains.annotations.Nullable;

final class HooliganGroundNavigation extends class_1409 {
	HooliganGroundNavigation(class_1308 pMob, class_1937 pLevel) {
		super(pMob, pLevel);
	}

	/**
	 * A new GateNodeEvaluator is created on each call and stored in field_6678 before the class_13
	 * is built around it, so the navigation and the planner hold the same evaluator; both boolean
	 * setters are switched on before the evaluator is used.
	 */
	@Override
	protected class_13 method_6336(int pMaximumVisitedNodes) {
		// Uses the gate-aware node evaluator.
		field_6678 = new GateNodeEvaluator();
		field_6678.method_15(true);
		field_6678.method_20(true);
		return new class_13(field_6678, pMaximumVisitedNodes);
	}

	/**
	 * atClimbableColumn is added as a second way for this check to pass, so standing on the column
	 * counts even when the inherited test fails.
	 */
	@Override
	protected boolean method_6358() {
		return super.method_6358() || atClimbableColumn();
	}

	/**
	 * When the block at pPos or the block below it carries the field_22414 tag, the exact y of
	 * pPos is returned instead of the inherited value, so a height of 64.4 beside such a block
	 * stays 64.4.
	 */
	@Override
	protected double method_38065(class_243 pPos) {
		class_2338 body = class_2338.method_49638(pPos);
		return field_6677.method_8320(body).method_26164(class_3481.field_22414)
				|| field_6677.method_8320(body.method_10074()).method_26164(class_3481.field_22414)
				? pPos.field_1351
				: super.method_38065(pPos);
	}

	/**
	 * When the entity is on the column and aimed at a node in its own x/z column that is over 0.15
	 * above or below and under squared distance 0.36 away, the inherited step is skipped and
	 * method_6346 is called with method_6347's result, leaving the vertical move to method_6360.
	 */
	@Override
	protected void method_6339() {
		if (field_6681 != null && !field_6681.method_46()) {
			class_243 target = field_6681.method_49(field_6684);
			if (atClimbableColumn() && targetsCurrentLadderColumn()
					&& Math.abs(target.field_1351 - field_6684.method_23318()) > 0.15
					&& target.method_1020(field_6684.method_19538()).method_37268() < 0.36) {
				method_6346(method_6347());
				return;
			}
		}
		super.method_6339();
	}

	/**
	 * The inherited tick runs first, so the velocity set below overwrites whatever it produced,
	 * but only under the same column conditions as method_6339.
	 */
	@Override
	public void method_6360() {
		super.method_6360();
		if (field_6681 == null || field_6681.method_46() || !atClimbableColumn() || !targetsCurrentLadderColumn()) {
			return;
		}
		class_243 target = field_6681.method_49(field_6684);
		double y = target.field_1351 - field_6684.method_23318();
		if (Math.abs(y) <= 0.15 || target.method_1020(field_6684.method_19538()).method_37268() > 0.36) {
			return;
		}
		// Fixed vertical climb rate, cancelled when the swept box would collide;
		// horizontal drift is clamped toward the target.
		double velocityY = y > 0.0 ? 0.18 : -0.15;
		class_238 climbUp = field_6684.method_5829().method_1012(0.0, velocityY, 0.0).method_1011(1.0E-3);
		if (!field_6677.method_8587(field_6684, climbUp)) {
			velocityY = 0.0;
		}
		field_6684.method_18800(
				class_3532.method_15350((target.field_1352 - field_6684.method_23317()) * 0.2, -0.04, 0.04),
				velocityY,
				class_3532.method_15350((target.field_1350 - field_6684.method_23321()) * 0.2, -0.04, 0.04));
	}

	/**
	 * Returns null unless the column conditions hold (here with a strict < 0.36). It then checks
	 * the feet block and the block below, in that order, and returns method_10153 of the first
	 * class_2399's field_11253 value. Tagged blocks that are not class_2399 also yield null.
	 */
	@Nullable
	class_2350 ladderTravelFacing() {
		if (field_6681 == null || field_6681.method_46() || !atClimbableColumn() || !targetsCurrentLadderColumn()) {
			return null;
		}
		class_243 target = field_6681.method_49(field_6684);
		if (Math.abs(target.field_1351 - field_6684.method_23318()) <= 0.15
				|| target.method_1020(field_6684.method_19538()).method_37268() >= 0.36) {
			return null;
		}
		class_2338 feet = field_6684.method_24515();
		for (class_2338 sample : new class_2338[] { feet, feet.method_10074() }) {
			class_2680 climbable = field_6677.method_8320(sample);
			if (climbable.method_26204() instanceof class_2399) {
				return climbable.method_11654(class_2399.field_11253).method_10153();
			}
		}
		return null;
	}

	/**
	 * Only x and z of the current node (method_31032) are compared with the feet block, so a node
	 * directly above or below matches at any height; no path or a finished path gives false.
	 */
	private boolean targetsCurrentLadderColumn() {
		if (field_6681 == null || field_6681.method_46()) {
			return false;
		}
		class_2338 feet = field_6684.method_24515();
		class_2338 target = field_6681.method_31032();
		return target.method_10263() == feet.method_10263() && target.method_10260() == feet.method_10260();
	}

	/**
	 * True when method_6101 is true, or when the block below the feet is tagged and the entity
	 * stands less than 0.35 above its feet block's floor; at y 70.2 over such a block it counts,
	 * at 70.5 it does not.
	 */
	private boolean atClimbableColumn() {
		class_2338 feet = field_6684.method_24515();
		return field_6684.method_6101() || field_6677.method_8320(feet.method_10074()).method_26164(class_3481.field_22414)
				&& field_6684.method_23318() - feet.method_10264() < 0.35;
	}

	/**
	 * Node evaluator used by the planner; it changes the diagonal rule, the neighbour list and the
	 * node types around gates and tagged columns.
	 */
	static final class GateNodeEvaluator extends class_14 {
		@Override
		protected boolean method_29579(class_9 pRoot, @Nullable class_9 pXNode, @Nullable class_9 pZNode) {
			if (pXNode != null && pZNode != null && pXNode.field_41 == class_7.field_10
					&& pZNode.field_41 == class_7.field_10) {
				// Allow the diagonal when both flanking nodes have this type.
				return true;
			}
			return super.method_29579(pRoot, pXNode, pZNode);
		}

		@Override
		public int method_18(class_9[] pNeighbors, class_9 pRoot) {
			// Filtering works in place: kept neighbours are packed to the front of pNeighbors and
			// allowed becomes the new count, so entries past it are stale.
			int neighbours = super.method_18(pNeighbors, pRoot);
			class_2338 origin = new class_2338(pRoot.field_40, pRoot.field_39, pRoot.field_38);
			if (field_49416.method_57623(origin).method_26164(class_3481.field_22414)
					|| field_49416.method_57623(origin.method_10074()).method_26164(class_3481.field_22414)) {
				// Around a climbable column, drop neighbours that lie below a step
				// (unless in the same column) or whose body space is blocked.
				int allowed = 0;
				for (int i = 0; i < neighbours; i++) {
					class_9 neighbour = pNeighbors[i];
					class_2338 neighbourPosition = new class_2338(
							neighbour.field_40, neighbour.field_39, neighbour.field_38);
					double y = method_37003(neighbourPosition);
					boolean verticalSameColumn = neighbour.field_40 == pRoot.field_40
							&& neighbour.field_38 == pRoot.field_38;
					// A neighbour in another column is dropped when its floor height from
					// method_37003 lies below the root's y minus field_33's method_49476; with
					// root y 64 and a value of 1.0, floors under 63 are dropped.
					if (!verticalSameColumn && y < pRoot.field_39 - this.field_33.method_49476()) {
						continue;
					}
					// The box has field_33's width, is centred on the neighbour's block and runs
					// from just above its floor to just under floor plus height; the neighbour is
					// kept only when method_8587 returns true for it.
					double half = this.field_33.method_17681() * 0.5;
					class_238 profile = new class_238(neighbour.field_40 + 0.5 - half, y + 0.001,
							neighbour.field_38 + 0.5 - half, neighbour.field_40 + 0.5 + half,
							y + this.field_33.method_17682() - 0.001, neighbour.field_38 + 0.5 + half);
					if (this.field_33.method_37908().method_8587(this.field_33, profile)) {
						pNeighbors[allowed++] = neighbour;
					}
				}
				neighbours = allowed;
			}
			// Add vertical neighbours up and down the climbable column.
			if (field_49416.method_57623(origin).method_26164(class_3481.field_22414)) {
				neighbours = addClimbNeighbor(pNeighbors, neighbours, pRoot, 1);
			}
			if (field_49416.method_57623(origin.method_10074()).method_26164(class_3481.field_22414)) {
				neighbours = addClimbNeighbor(pNeighbors, neighbours, pRoot, -1);
			}
			return neighbours;
		}

		/**
		 * Appends the node pStep away from the root when method_22340 is true there, its fluid
		 * state is empty, and method_8587 accepts a box spanning both cells plus the entity
		 * height; for pStep -1 at root y 64 the box runs from 63 to 64 plus height. The node is
		 * forced to class_7.field_12 with field_43 raised to at least 2.0, and a node with
		 * field_42 set leaves the count unchanged.
		 */
		private int addClimbNeighbor(class_9[] pNeighbors, int pCount, class_9 pRoot, int pStep) {
			class_2338 above = new class_2338(pRoot.field_40, pRoot.field_39 + pStep, pRoot.field_38);
			if (!this.field_33.method_37908().method_22340(above)
					|| !field_49416.method_57623(above).method_26227().method_15769()) {
				return pCount;
			}
			double half = this.field_33.method_17681() * 0.5;
			class_238 profile = new class_238(pRoot.field_40 + 0.5 - half, Math.min(pRoot.field_39, above.method_10264()),
					pRoot.field_38 + 0.5 - half, pRoot.field_40 + 0.5 + half,
					Math.max(pRoot.field_39, above.method_10264()) + this.field_33.method_17682(),
					pRoot.field_38 + 0.5 + half);
			if (!this.field_33.method_37908().method_8587(this.field_33, profile.method_1011(1.0E-3))) {
				return pCount;
			}
			class_9 neighbour = method_27137(above);
			if (!neighbour.field_42) {
				neighbour.field_41 = class_7.field_12;
				neighbour.field_43 = Math.max(neighbour.field_43, 2.0F);
				pNeighbors[pCount] = neighbour;
				return pCount + 1;
			}
			return pCount;
		}

		@Override
		public class_7 method_17(class_9316 pContext, int pX, int pY, int pZ) {
			class_2338 position = new class_2338(pX, pY, pZ);
			class_2680 state = pContext.method_57623(position);
			class_7 base = super.method_17(pContext, pX, pY, pZ);
			if (state.method_26204() instanceof class_2349
					&& !HooliganGatePassage.isFunctional(field_33.method_37908(), position, state)) {
				// Gates that are not functional keep the ordinary type.
				return base;
			}
			if (state.method_26164(class_3481.field_22414) && state.method_26227().method_15769()) {
				// Dry climbables get a passable type so the column can be planned.
				return class_7.field_12;
			}
			return gatePathType(state, base);
		}
	}

	/**
	 * Blocks that are not class_2349, or that have a non-empty fluid state, keep pBaseType.
	 * Otherwise field_11026 true gives class_7.field_15, field_11021 true keeps pBaseType, and
	 * field_11021 false gives class_7.field_23.
	 */
	static class_7 gatePathType(class_2680 pState, class_7 pBaseType) {
		if (!(pState.method_26204() instanceof class_2349) || !pState.method_26227().method_15769()) {
			return pBaseType;
		}
		if (pState.method_11654(class_2349.field_11026)) {
			return class_7.field_15;
		}
		return pState.method_11654(class_2349.field_11021)
				? pBaseType
				: class_7.field_23;
	}
}
