/*
 * Feeds values from a source stream through a transform and re-emits the results to its own
 * subscribers. It subscribes to the source lazily, on the first subscribe, so an unused pipe
 * registers nothing upstream. A SkipTransformSignal from the transform drops the value, and one
 * that asks to terminate also detaches from the source.
 */
package com.vallerel.core.api.reactive;

import com.vallerel.core.api.Priority;

import java.util.function.Consumer;

import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PipedObservable<I, O> extends BasicObservable<@NotNull O> {

	@NotNull
	private final ReactiveStream<@NotNull I> source;
	@NotNull
	private final StreamTransform<@NotNull I, @NotNull O> transform;

	@Nullable
	private ReactiveSubscription<@NotNull I> rootSubscription;

	public PipedObservable(@NotNull ReactiveStream<@NotNull I> pSource, @NotNull StreamTransform<@NotNull I, @NotNull O> pTransform) {
		super();
		this.source = pSource;
		this.transform = pTransform;
	}

	@Override
	@NotNull
	@NonBlocking
	public ReactiveSubscription<@NotNull O> subscribe(@NotNull Priority pPriority, @NotNull Consumer<@NotNull O> pHandler) {
		if (this.rootSubscription == null) {
			// The source subscription takes the priority of whichever subscriber came first.
			this.rootSubscription = this.source.subscribe(pPriority, this::handleSourceValue);
		}
		return super.subscribe(pPriority, pHandler);
	}

	@NonBlocking
	public void terminate() {
		if (this.rootSubscription != null) {
			this.source.unsubscribe(this.rootSubscription);
		}
	}

	@NonBlocking
	public void handleSourceValue(@NotNull I pInput) {
		try {
			this.emit(this.transform.apply(pInput));
		} catch (SkipTransformSignal signal) {
			if (signal.shouldTerminate()) {
				this.terminate();
			}
		}
	}

}
