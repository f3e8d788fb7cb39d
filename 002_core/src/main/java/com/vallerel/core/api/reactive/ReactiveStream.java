/*
 * Defines the subscribe and unsubscribe contract the streams here implement, and builds on it.
 * pipe wraps the stream in a PipedObservable, await blocks for one value, just and of create
 * one-shot streams, and the static factories hand out the stock transforms for pipe.
 */
package com.vallerel.core.api.reactive;

import com.vallerel.core.api.Priority;
import com.vallerel.core.api.reactive.pipes.EmitWhileMatchTransform;
import com.vallerel.core.api.reactive.pipes.InitialSkipTransform;
import com.vallerel.core.api.reactive.pipes.LimitTakeTransform;
import com.vallerel.core.api.reactive.pipes.MappingPipeTransform;
import com.vallerel.core.api.reactive.pipes.PredicatePassTransform;
import com.vallerel.core.api.reactive.pipes.StopAfterInclusiveTransform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Async;
import org.jetbrains.annotations.Blocking;
import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Range;

public interface ReactiveStream<T> {

	@NotNull
	@NonBlocking
	@CheckReturnValue
	ReactiveSubscription<@NotNull T> subscribe(@NotNull Priority pPriority, @NotNull Consumer<@NotNull T> pHandler);

	@NotNull
	@NonBlocking
	@CheckReturnValue
	default ReactiveSubscription<@NotNull T> subscribe(@NotNull Consumer<@NotNull T> pHandler) {
		return this.subscribe(Priority.NORMAL, pHandler);
	}

	@NonBlocking
	void unsubscribe(@NotNull ReactiveSubscription<@NotNull T> pSubscription);

	@NotNull
	@CheckReturnValue
	default <O> ReactiveStream<@NotNull O> pipe(@NotNull StreamTransform<@NotNull T, @NotNull O> pTransform) {
		return new PipedObservable<>(this, pTransform);
	}

	@NotNull
	@CheckReturnValue
	default <O1, O2> ReactiveStream<@NotNull O2> pipe(@NotNull StreamTransform<@NotNull T, @NotNull O1> t1, @NotNull StreamTransform<@NotNull O1, @NotNull O2> t2) {
		// The transforms are fused into one, so only a single PipedObservable is made. A skip
		// thrown by t1 leaves the lambda before t2 runs and is handled by that pipe.
		return this.pipe(value -> t2.apply(t1.apply(value)));
	}

	@NotNull
	@CheckReturnValue
	default <O1, O2, O3> ReactiveStream<@NotNull O3> pipe(@NotNull StreamTransform<@NotNull T, @NotNull O1> t1, @NotNull StreamTransform<@NotNull O1, @NotNull O2> t2, @NotNull StreamTransform<@NotNull O2, @NotNull O3> t3) {
		// The same fusing as above, over three stages.
		return this.pipe(value -> t3.apply(t2.apply(t1.apply(value))));
	}

	@NotNull
	@Blocking
	@CheckReturnValue
	default T await() {
		// Completes with the first value delivered; complete on an already completed future has no
		// effect, so later values are ignored.
		CompletableFuture<T> future = new CompletableFuture<>();
		try (var ignore = this.subscribe((@NotNull T pResult) -> {
			future.complete(pResult);
		})) {
			// Blocks until a value arrives, with no timeout. The subscription is closed when the
			// block exits, whether by return or exception.
			return future.get();
		} catch (InterruptedException pInterruptedException) {
			// Restores the interrupt flag before rethrowing so callers further up can still see
			// it.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Thread interrupted while waiting for stream value.", pInterruptedException);
		} catch (ExecutionException pExecutionException) {
			throw new RuntimeException(pExecutionException);
		}
	}

	@SafeVarargs
	@NotNull
	static <T> ReactiveStream<@NotNull T> just(@NotNull T @NotNull ... pValues) {
		// Emitting at once completes the stream, so each later subscriber gets all pValues
		// replayed in order as it subscribes.
		var observable = new OneShotObservable<T>();
		observable.emit(pValues);
		return observable;
	}

	@NotNull
	@Async.Execute
	@NonBlocking
	@CheckReturnValue
	static <T> ReactiveStream<@NotNull T> of(@NotNull CompletableFuture<@NotNull T> pFuture) {
		var observable = new OneShotObservable<T>();
		// Values arrive when the future completes, on the completing thread, or right here if it
		// is already done. If the future fails, the stream never emits and await on it never
		// returns.
		pFuture.thenAccept(observable::emit);
		return observable;
	}

	@NotNull
	@CheckReturnValue
	static <T> LimitTakeTransform<@NotNull T> takeFirst(@Range(from = 1, to = Integer.MAX_VALUE) int pAmount) {
		return new LimitTakeTransform<>(pAmount);
	}

	@NotNull
	@CheckReturnValue
	static <T> LimitTakeTransform<@NotNull T> takeFirst() {
		// By default only the first value is taken.
		return ReactiveStream.takeFirst(1);
	}

	@NotNull
	@CheckReturnValue
	static <T> InitialSkipTransform<@NotNull T> ignoreFirst(@Range(from = 0, to = Integer.MAX_VALUE) int pAmount) {
		return new InitialSkipTransform<>(pAmount);
	}

	@NotNull
	@CheckReturnValue
	static <T> InitialSkipTransform<@NotNull T> ignoreFirst() {
		return ReactiveStream.ignoreFirst(1);
	}

	@NotNull
	@CheckReturnValue
	static <T> PredicatePassTransform<@NotNull T> filter(@NotNull Predicate<@NotNull T> pPredicate) {
		return new PredicatePassTransform<>(pPredicate);
	}

	@NotNull
	@CheckReturnValue
	static <T, O> MappingPipeTransform<@NotNull T, @NotNull O> map(@NotNull Function<@NotNull T, @NotNull O> pMapping) {
		return new MappingPipeTransform<>(pMapping);
	}

	@NotNull
	@CheckReturnValue
	static <T> EmitWhileMatchTransform<@NotNull T> emitWhile(@NotNull Predicate<@NotNull T> pPredicate) {
		return new EmitWhileMatchTransform<>(pPredicate);
	}

	@NotNull
	@CheckReturnValue
	static <T> StopAfterInclusiveTransform<@NotNull T> stopAfter(@NotNull Predicate<@NotNull T> pPredicate) {
		return new StopAfterInclusiveTransform<>(pPredicate);
	}

	@NotNull
	@CheckReturnValue
	static <T> EmitWhileMatchTransform<@NotNull T> emitUntil(@NotNull Predicate<@NotNull T> pPredicate) {
		// Implemented as emitWhile with the predicate negated, so a value that matches pPredicate
		// counts as failing the emit-while test.
		return ReactiveStream.emitWhile(pPredicate.negate());
	}

	@NotNull
	@CheckReturnValue
	static <T> MappingPipeTransform<@NotNull T, @NotNull T> tap(@NotNull Consumer<@NotNull T> pHandler) {
		// Runs pHandler as a side effect and passes each value on unchanged, as the same instance.
		return ReactiveStream.<@NotNull T,@NotNull T>map(value -> {
			pHandler.accept(value);
			return value;
		});
	}

}
