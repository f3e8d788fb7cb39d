/*
 * Adds post, which emits events to subscribers and then runs an after-dispatch callback on each.
 */
package com.vallerel.core.api.reactive;

import java.util.function.Consumer;

import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;

public class DispatchObservable<T> extends BasicObservable<@NotNull T> {

	@SafeVarargs
	@NonBlocking
	public final void post(@NotNull T @NotNull ... pEvents) {
		this.post(ignore -> {}, pEvents);
	}

	@SafeVarargs
	@NonBlocking
	public final void post(@NotNull Consumer<@NotNull T> pAfterDispatch, @NotNull T @NotNull ... pEvents) {
		// Callbacks run only after every event is dispatched: deliver a, deliver b, then callback
		// a, callback b.
		this.emit(pEvents);
		for (var event : pEvents) {
			pAfterDispatch.accept(event);
		}
	}

}
