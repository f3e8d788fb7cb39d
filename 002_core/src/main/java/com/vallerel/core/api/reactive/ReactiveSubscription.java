/*
 * Ties one handler to the stream it was registered on. Closing or unsubscribing removes it from
 * that stream and marks it dead, after which handle drops every value.
 */
package com.vallerel.core.api.reactive;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;

public class ReactiveSubscription<T> implements AutoCloseable {

	@NotNull
	private final ReactiveStream<T> stream;
	@NotNull
	private final Consumer<@NotNull T> handler;
	private boolean alive;

	public ReactiveSubscription(@NotNull ReactiveStream<T> pStream, @NotNull Consumer<@NotNull T> pHandler) {
		this.alive = true;
		this.stream = pStream;
		this.handler = pHandler;
	}

	@Contract(pure = true)
	public boolean isAlive() {
		return this.alive;
	}

	@NonBlocking
	public void handle(@NotNull T pValue) {
		if (!this.isAlive()) {
			return;
		}
		this.handler.accept(pValue);
	}

	@NonBlocking
	public void unsubscribe() {
		this.stream.unsubscribe(this);
		// Clearing the flag stops delivery even if a dispatch that already holds this subscription
		// in its list is still running.
		this.alive = false;
	}

	@NonBlocking
	@Override
	public void close() {
		this.unsubscribe();
	}

}
