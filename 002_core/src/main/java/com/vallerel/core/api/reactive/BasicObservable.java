/*
 * Keeps handlers registered with a priority and pushes each emitted value to them synchronously on
 * the emitting thread. subscribe wraps a handler in a ReactiveSubscription bound to this stream,
 * so closing that subscription calls back into unsubscribe. emit routes through emitInternal,
 * which subclasses override to change how values are delivered.
 */
package com.vallerel.core.api.reactive;

import com.vallerel.core.api.Priority;
import com.vallerel.core.api.PriorityOrderedList;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;

public class BasicObservable<T> implements ReactiveStream<@NotNull T> {

	@NotNull
	protected final PriorityOrderedList<@NotNull ReactiveSubscription<@NotNull T>> subscriptions;

	public BasicObservable() {
		this.subscriptions = new PriorityOrderedList<>();
	}

	@Override
	@NotNull
	@NonBlocking
	@CheckReturnValue
	@Contract("_, _ -> new")
	public ReactiveSubscription<@NotNull T> subscribe(@NotNull Priority pPriority, @NotNull Consumer<@NotNull T> pHandler) {
		var subscription = new ReactiveSubscription<T>(this, pHandler);
		this.subscriptions.add(pPriority, subscription);
		return subscription;
	}

	@Override
	@NonBlocking
	public void unsubscribe(@NotNull ReactiveSubscription<@NotNull T> pSubscription) {
		this.subscriptions.remove(pSubscription);
	}

	@SafeVarargs
	@NonBlocking
	public final void emit(@NotNull T @NotNull ... pValues) {
		this.emitInternal(pValues);
	}

	@NonBlocking
	protected void emitInternal(@NotNull T @NotNull [] pValues) {
		// With no subscribers the values are simply dropped; nothing is stored.
		if (this.subscriptions.isEmpty()) {
			return;
		}
		// Values go out one at a time: every subscriber gets the first value before any subscriber
		// gets the second.
		for (var value : pValues) {
			List<ReactiveSubscription<T>> snapshot = this.subscriptions.asList();
			for (var subscription : snapshot) {
				subscription.handle(value);
			}
		}
	}

}
