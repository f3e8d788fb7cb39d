/*
 * Dispatches Cancelable events, letting a handler that cancels an event keep it from the handlers
 * after it. The postThen variants attach an after-dispatch callback through post that picks a
 * branch by whether the event ended up canceled.
 */
package com.vallerel.core.api.reactive;

import com.vallerel.core.api.concurrent.Cancelable;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;

public class CancelableDispatchObservable<T extends Cancelable> extends DispatchObservable<@NotNull T> {

	@Override
	@NonBlocking
	protected void emitInternal(@NotNull T @NotNull [] pValues) {
		if (this.subscriptions.isEmpty()) {
			return;
		}
		for (var value : pValues) {
			List<ReactiveSubscription<T>> snapshot = this.subscriptions.asList();
			for (var subscription : snapshot) {
				subscription.handle(value);
				// Checked after each handler, so the canceling handler itself still runs; the skip
				// applies only to this value.
				if (value.isCanceled()) {
					break;
				}
			}
		}
	}

	@NonBlocking
	public void postThen(@NotNull T pEvent, @NotNull Consumer<@NotNull T> pIfSucceeded) {
		this.postThen(pEvent, ignore -> {}, pIfSucceeded);
	}

	@NonBlocking
	public void postThen(@NotNull T pEvent, @NotNull Consumer<@NotNull T> pIfCanceled, @NotNull Consumer<@NotNull T> pIfSucceeded) {
		// The branch is chosen after every subscriber has run, so a cancel by any of them leads to
		// pIfCanceled.
		this.post(result -> {
			if (result.isCanceled()) {
				pIfCanceled.accept(result);
			} else {
				pIfSucceeded.accept(result);
			}
		}, pEvent);
	}

	@NonBlocking
	public void postThenFinally(@NotNull T pEvent, @NotNull Consumer<@NotNull T> pIfSucceeded, @NotNull Consumer<@NotNull T> pOnFinally) {
		// Fills the canceled branch with a no-op.
		this.postThenFinally(pEvent, ignore -> {}, pOnFinally, pIfSucceeded);
	}

	@NonBlocking
	public void postThenFinally(@NotNull T pEvent, @NotNull Consumer<@NotNull T> pIfCanceled, @NotNull Consumer<@NotNull T> pOnFinally, @NotNull Consumer<@NotNull T> pIfSucceeded) {
		this.post(result -> {
			if (result.isCanceled()) {
				pIfCanceled.accept(result);
			} else {
				pIfSucceeded.accept(result);
			}
			// Runs after either branch.
			pOnFinally.accept(result);
		}, pEvent);
	}

}
