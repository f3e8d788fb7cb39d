/*
 * Thrown by transforms to drop a value; terminate asks the pipe to stop as well.
 */
package com.vallerel.core.api.reactive;

import org.jetbrains.annotations.Contract;

public final class SkipTransformSignal extends Throwable {

	private final boolean terminate;

	@Contract(pure = true)
	public SkipTransformSignal(boolean pTerminate) {
		// Has no message, cause, suppression or stack trace, so instances are cheap and can be
		// shared.
		super(null, null, false, false);
		this.terminate = pTerminate;
	}

	@Contract(pure = true)
	public boolean shouldTerminate() {
		return this.terminate;
	}

}
