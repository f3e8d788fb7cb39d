/*
 * Carries the server's answer to a Red Death chart request as a state, a signal and, for a ready
 * state only, a destination, and converts it to and from the wire. The compact constructor decides
 * which combinations may exist, so every factory method and the decoder pass through the same
 * checks. CODEC pairs encode with decode. Encode writes the state and signal ordinals and then,
 * for READY only, the destination fields. Decode reads them back in that order, builds the record,
 * then rejects any unread bytes.
 */
package com.vallerel.common.network.map;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.map.RedDeathMapStage;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * The Red Death chart snapshot the server returns to its requester.
 *
 * <p>The packet body is exactly {@link State#ordinal() state} {@link Signal#ordinal() signal} then,
 * when {@code state==READY}, the {@code dimension,startChunkX,startChunkZ,stageOrdinal} tuple.
 * {@code LOCKED} and {@code PENDING} bodies end after the signal and cannot carry a place.
 */
public record RedDeathMapSnapshotPayload(State state, Signal signal, Optional<Destination> destination)
		implements NetworkPacket<RedDeathMapSnapshotPayload> {

	/**
	 * The largest absolute start chunk coordinate, the world border expressed in chunks.
	 */
	public static final int MAX_ABSOLUTE_START_CHUNK = 1_875_000;

	public static final class_2960 ID = BDAResource.resource("red_death_map_snapshot");

	public static final class_8710.class_9154<RedDeathMapSnapshotPayload> TYPE = new class_8710.class_9154<>(ID);

	/**
	 * Both directions go through the instance encode and the static decode, so the wire layout is
	 * kept in one pair of methods.
	 */
	public static final class_9139<class_9129, RedDeathMapSnapshotPayload> CODEC =
			class_9139.method_56437(RedDeathMapSnapshotPayload::encodePayload, RedDeathMapSnapshotPayload::decode);

	public RedDeathMapSnapshotPayload {
		Objects.requireNonNull(state, "state");
		Objects.requireNonNull(signal, "signal");
		destination = Objects.requireNonNull(destination, "destination");
		// Ready and a present destination must go together: READY with no destination gives true
		// == true and throws, PENDING with a destination gives false == false and throws, and
		// LOCKED with none gives false == true and passes.
		if ((state == State.READY) == destination.isEmpty()) {
			throw new IllegalArgumentException("Only a ready chart may carry a destination");
		}
		// With the next check, LOCKED may carry only NONE, PENDING may carry NONE or UNLOCKED, and
		// READY may carry any signal.
		if (signal == Signal.UNLOCKED && state == State.LOCKED) {
			throw new IllegalArgumentException("A locked chart cannot announce an unlock");
		}
		if (signal == Signal.WAYPOINT && state != State.READY) {
			throw new IllegalArgumentException("A waypoint signal requires a ready destination");
		}
	}

	public static RedDeathMapSnapshotPayload locked() {
		return new RedDeathMapSnapshotPayload(State.LOCKED, Signal.NONE, Optional.empty());
	}

	public static RedDeathMapSnapshotPayload pending() {
		return pending(Signal.NONE);
	}

	public static RedDeathMapSnapshotPayload pending(Signal signal) {
		return new RedDeathMapSnapshotPayload(State.PENDING, signal, Optional.empty());
	}

	public static RedDeathMapSnapshotPayload ready(class_2960 dimension, int startChunkX, int startChunkZ,
			RedDeathMapStage stage) {
		return ready(dimension, startChunkX, startChunkZ, stage, Signal.NONE);
	}

	public static RedDeathMapSnapshotPayload ready(class_2960 dimension, int startChunkX, int startChunkZ,
			RedDeathMapStage stage, Signal signal) {
		return new RedDeathMapSnapshotPayload(State.READY, signal,
				Optional.of(new Destination(dimension, startChunkX, startChunkZ, stage)));
	}

	public boolean isReady() {
		return this.state == State.READY;
	}

	private static RedDeathMapSnapshotPayload decode(class_9129 buffer) {
		// Each ordinal is checked against its enum's range, so an unknown value throws instead of
		// indexing out of bounds.
		State state = State.decode(buffer.readUnsignedByte());
		Signal signal = Signal.decode(buffer.readUnsignedByte());
		if (state != State.READY) {
			// The record is built before the trailing-byte check, so an invalid state and signal
			// pair fails with the constructor's message first.
			RedDeathMapSnapshotPayload snapshot = new RedDeathMapSnapshotPayload(state, signal, Optional.empty());
			requireFullyRead(buffer);
			return snapshot;
		}

		// Arguments are evaluated left to right, matching the order encode writes dimension, X, Z
		// and stage, and the Destination constructor then rejects coordinates beyond
		// MAX_ABSOLUTE_START_CHUNK.
		Destination destination = new Destination(buffer.method_10810(), buffer.readInt(), buffer.readInt(),
				decodeStage(buffer.readUnsignedByte()));
		RedDeathMapSnapshotPayload snapshot = new RedDeathMapSnapshotPayload(state, signal, Optional.of(destination));
		requireFullyRead(buffer);
		return snapshot;
	}

	@Override
	public void encode(@NotNull class_9129 buffer) {
		buffer.method_52997(this.state.ordinal());
		buffer.method_52997(this.signal.ordinal());
		if (this.state != State.READY) {
			return;
		}

		// The constructor guarantees a destination for READY, so this cannot throw on a
		// constructed record.
		Destination ready = this.destination.orElseThrow();
		buffer.method_10812(ready.dimension());
		buffer.method_53002(ready.startChunkX());
		buffer.method_53002(ready.startChunkZ());
		buffer.method_52997(ready.stage().ordinal());
	}

	@Override
	public @NotNull class_2960 getId() {
		return ID;
	}

	private static RedDeathMapStage decodeStage(int wireId) {
		RedDeathMapStage[] stages = RedDeathMapStage.values();
		// A stage ordinal outside the enum's range throws rather than mapping to a default.
		if (wireId < 0 || wireId >= stages.length) {
			throw new IllegalArgumentException("Unknown Red Death map stage " + wireId);
		}
		return stages[wireId];
	}

	private static void requireFullyRead(class_9129 buffer) {
		if (buffer.isReadable()) {
			throw new IllegalArgumentException("A Red Death map snapshot contains trailing fields");
		}
	}

	private static void encodePayload(class_9129 buffer, RedDeathMapSnapshotPayload payload) {
		payload.encode(buffer);
	}

	public enum State {
		LOCKED,
		PENDING,
		READY;

		private static State decode(int ordinal) {
			State[] values = values();
			if (ordinal < 0 || ordinal >= values.length) {
				throw new IllegalArgumentException("Unknown Red Death map state " + ordinal);
			}
			return values[ordinal];
		}
	}

	/**
	 * The event this snapshot announces alongside the chart.
	 */
	public enum Signal {
		NONE,
		UNLOCKED,
		WAYPOINT;

		private static Signal decode(int ordinal) {
			Signal[] values = values();
			if (ordinal < 0 || ordinal >= values.length) {
				throw new IllegalArgumentException("Unknown Red Death map signal " + ordinal);
			}
			return values[ordinal];
		}
	}

	public record Destination(class_2960 dimension, int startChunkX, int startChunkZ, RedDeathMapStage stage) {

		public Destination {
			Objects.requireNonNull(dimension, "dimension");
			Objects.requireNonNull(stage, "stage");
			// Widening to long before Math.abs stops Integer.MIN_VALUE from staying negative and
			// slipping under the bound: -2147483648 becomes 2147483648 and is rejected, while
			// 1875000 or -1875000 exactly is allowed.
			if (Math.abs((long) startChunkX) > MAX_ABSOLUTE_START_CHUNK
					|| Math.abs((long) startChunkZ) > MAX_ABSOLUTE_START_CHUNK) {
				throw new IllegalArgumentException("Red Death start chunk lies beyond the world border");
			}
		}
	}
}
