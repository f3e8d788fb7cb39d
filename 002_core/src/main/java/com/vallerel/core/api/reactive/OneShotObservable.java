/*
 * Allows a single emit: it stores the values, delivers them, then drops all subscribers. Anyone
 * subscribing afterwards gets the stored values replayed to its handler and is not registered.
 * Locking on this keeps the completed check in subscribe and the flag update in emit from
 * interleaving.
 */
package com.vallerel.core.api.reactive;

import com.vallerel.core.api.Priority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;

public class OneShotObservable<T> extends BasicObservable<@NotNull T> {

	private boolean completed = false;
	@NotNull
	private final List<@NotNull T> completedValues = new ArrayList<>();

	@Override
	@NotNull
	@NonBlocking
	@CheckReturnValue
	@Contract("_, _ -> new")
	public ReactiveSubscription<@NotNull T> subscribe(@NotNull Priority pPriority, @NotNull Consumer<@NotNull T> pHandler) {
		var subscription = new ReactiveSubscription<@NotNull T>(this, pHandler);
		synchronized (this) {
			if (!this.completed) {
				this.subscriptions.add(pPriority, subscription);
				return subscription;
			}
		}
		// The replay runs on the subscribing thread before subscribe returns.
		for (var value : this.completedValues) {
			pHandler.accept(value);
		}
		return subscription;
	}

	@Override
	@NonBlocking
	protected void emitInternal(@NotNull T @NotNull [] pValues) {
		synchronized (this) {
			if (this.completed) {
				// An emit with zero values still completes the stream, so it also blocks any later
				// emit.
				throw new IllegalStateException("This stream has already completed.");
			}
			this.completed = true;
			Collections.addAll(this.completedValues, pValues);
		}
		super.emitInternal(pValues);
		this.subscriptions.clear();
	}

}
