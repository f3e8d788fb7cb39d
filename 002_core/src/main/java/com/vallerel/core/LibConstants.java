package com.vallerel.core;

import java.util.logging.Logger;

/**
 * Fixed names and shared objects of the core library.
 */
public final class LibConstants {

	/**
	 * The one logger every core log line is written to; {@code BaseLogger} configures it.
	 */
	public static final Logger LOGGER = Logger.getLogger("bda-core");

	/**
	 * Only constants here; never instantiated.
	 */
	private LibConstants() {
	}

}
