/*
 * Tests the reactive types: dispatch order and unsubscription on BasicObservable, how piped
 * transforms pass or stop values, OneShotObservable's replay and single emit, including a
 * subscribe racing the emit on another thread, and StateObservable notifying only on change.
 */
package com.vallerel.core.api.reactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.core.api.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ReactiveStreamTest {

	@Test
	void subscribersAreCalledInPriorityOrderThenSubscriptionOrder() {
		var stream = new BasicObservable<String>();
		var calls = new ArrayList<String>();
		var low = stream.subscribe(Priority.LOW, value -> calls.add("low " + value));
		var first = stream.subscribe(value -> calls.add("normal1 " + value));
		var high = stream.subscribe(Priority.HIGH, value -> calls.add("high " + value));
		var second = stream.subscribe(value -> calls.add("normal2 " + value));

		stream.emit("a");

		// HIGH runs first, then the two default-priority handlers in subscription order, then LOW,
		// so the overload without a priority sits between HIGH and LOW.
		assertEquals(List.of("high a", "normal1 a", "normal2 a", "low a"), calls);
	}

	@Test
	void unsubscribedHandlersReceiveNothingMore() {
		var stream = new BasicObservable<Integer>();
		var seen = new ArrayList<Integer>();
		var kept = stream.subscribe(seen::add);
		// Unsubscribing from inside a dispatch stops the rest of that dispatch reaching the handler.
		var removed = new ReactiveSubscription[1];
		// The array cell lets the lambda reach its own subscription, which does not exist yet
		// while the lambda is being built.
		removed[0] = stream.subscribe(Priority.HIGH, value -> removed[0].unsubscribe());
		var late = stream.subscribe(Priority.LOW, value -> seen.add(-value));

		stream.emit(1);
		late.close();
		stream.emit(2);

		// emit(1): the HIGH handler unsubscribes itself, kept adds 1 and late adds -1; after
		// late.close(), emit(2) reaches only kept.
		assertEquals(List.of(1, -1, 2), seen);
	}

	@Test
	void pipesStopWhereTheirTransformsSay() {
		var source = new BasicObservable<Integer>();
		var firstTwo = new ArrayList<Integer>();
		var untilThree = new ArrayList<Integer>();
		var evenDoubled = new ArrayList<Integer>();
		var a = source.pipe(ReactiveStream.takeFirst(2)).subscribe(firstTwo::add);
		var b = source.pipe(ReactiveStream.stopAfter(value -> value == 3)).subscribe(untilThree::add);
		var c = source.pipe(ReactiveStream.filter(value -> value % 2 == 0), ReactiveStream.map(value -> value * 2))
				.subscribe(evenDoubled::add);

		source.emit(1, 2, 3, 4, 5);

		// takeFirst(2) passes 1 and 2; stopAfter also passes the value that matches, 3, then
		// stops; filter runs before map, keeping 2 and 4 and doubling them to 4 and 8, where map
		// first would give 2, 4, 6, 8, 10.
		assertEquals(List.of(1, 2), firstTwo);
		assertEquals(List.of(1, 2, 3), untilThree);
		assertEquals(List.of(4, 8), evenDoubled);
	}

	@Test
	void oneShotReplaysToLateSubscribersAndRefusesASecondEmit() {
		var stream = new OneShotObservable<String>();
		stream.emit("done");
		var seen = new ArrayList<String>();

		var late = stream.subscribe(seen::add);

		// The late subscriber got the stored value before subscribe returned.
		assertEquals(List.of("done"), seen);
		assertEquals("x", ReactiveStream.just("x", "y").await());
		assertThrows(IllegalStateException.class, () -> stream.emit("again"));
	}

	@Test
	void oneShotReachesASubscriberRacingTheEmitOnAnotherThread() throws Exception {
		for (int i = 0; i < 2_000; i++) {
			var stream = new OneShotObservable<Integer>();
			var seen = new CountDownLatch(1);
			var start = new CountDownLatch(1);
			Thread emitter = new Thread(() -> {
				try {
					start.await();
				} catch (InterruptedException e) {
					return;
				}
				stream.emit(1);
			});
			emitter.start();
			start.countDown();
			var sub = stream.subscribe(value -> seen.countDown());
			// Joining first means emit has returned, so the one-second wait only covers delivery
			// to the handler.
			emitter.join();
			assertTrue(seen.await(1, TimeUnit.SECONDS), "value lost in round " + i);
		}
	}

	@Test
	void stateObservableNotifiesOnlyOnChange() {
		var state = new StateObservable<>("a");
		var seen = new ArrayList<String>();
		var sub = state.subscribeIncludingCurrent(seen::add);

		state.set("a");
		state.set("b");

		assertEquals(List.of("a", "b"), seen);
	}
}
