/*
 * A per-value conversion used by pipes. To drop a value, apply calls skipTransform, which throws
 * one of two shared signals that PipedObservable catches.
 */
package com.vallerel.core.api.reactive;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface StreamTransform<I, O> {

	//Shared signal instances, only ever thrown by skipTransform.
	@NotNull
	SkipTransformSignal SKIP_CONTINUE = new SkipTransformSignal(false);
	@NotNull
	SkipTransformSignal SKIP_TERMINATE = new SkipTransformSignal(true);

	@NotNull
	@CheckReturnValue
	O apply(@NotNull I pInput) throws SkipTransformSignal;

	@NotNull
	@Contract("_ -> fail")
	default O skipTransform(boolean pTerminate) throws SkipTransformSignal {
		// Always throws; the declared return type lets callers write return skipTransform(...).
		throw pTerminate ? StreamTransform.SKIP_TERMINATE : StreamTransform.SKIP_CONTINUE;
	}

}
