/*
 * Holds a current value and notifies subscribers when it changes. set skips values equal to the
 * current one, while emit always stores and delivers. Plain subscribe only sees later values, and
 * subscribeIncludingCurrent also hands the current value to the new subscriber alone.
 */
package com.vallerel.core.api.reactive;

import com.vallerel.core.api.Priority;
import com.vallerel.core.api.PriorityOrderedList;

import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;

public class StateObservable<T> implements ReactiveStream<@NotNull T> {

	@NotNull
	protected final PriorityOrderedList<@NotNull ReactiveSubscription<@NotNull T>> subscriptions;

	@NotNull
	private T value;

	public StateObservable(@NotNull T pValue) {
		this.subscriptions = new PriorityOrderedList<>();
		this.value = pValue;
	}

	@NotNull
	@NonBlocking
	@CheckReturnValue
	public ReactiveSubscription<@NotNull T> subscribeIncludingCurrent(@NotNull Consumer<@NotNull T> pHandler) {
		return this.subscribeIncludingCurrent(Priority.NORMAL, pHandler);
	}

	@NotNull
	@NonBlocking
	@CheckReturnValue
	public ReactiveSubscription<@NotNull T> subscribeIncludingCurrent(@NotNull Priority pPriority, @NotNull Consumer<@NotNull T> pHandler) {
		// The handler is registered before the current value is delivered, so it sees the current
		// value and then every later emit.
		var subscription = this.subscribe(pPriority, pHandler);
		subscription.handle(this.value);
		return subscription;
	}

	@Override
	@NotNull
	@NonBlocking
	@CheckReturnValue
	@Contract("_, _ -> new")
	public ReactiveSubscription<@NotNull T> subscribe(@NotNull Priority pPriority, @NotNull Consumer<@NotNull T> pHandler) {
		var subscription = new ReactiveSubscription<@NotNull T>(this, pHandler);
		this.subscriptions.add(pPriority, subscription);
		return subscription;
	}

	@Override
	@NonBlocking
	public void unsubscribe(@NotNull ReactiveSubscription<@NotNull T> pSubscription) {
		this.subscriptions.remove(pSubscription);
	}

	@NonBlocking
	public void set(@NotNull T pNewValue) {
		// Objects.equals compares with equals, so an equal but distinct object is also ignored and
		// the stored instance is kept.
		if (Objects.equals(this.value, pNewValue)) {
			return;
		}
		this.emit(pNewValue);
	}

	@NonBlocking
	public void emit(@NotNull T pNewValue) {
		// The value is stored before delivery, so get called inside a handler already returns the
		// new value.
		this.value = pNewValue;
		for (var subscription : this.subscriptions) {
			subscription.handle(pNewValue);
		}
	}

	@NotNull
	@NonBlocking
	@Contract(pure = true)
	public T get() {
		return this.value;
	}

}
