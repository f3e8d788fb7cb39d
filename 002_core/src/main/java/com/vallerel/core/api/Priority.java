package com.vallerel.core.api;

/**
 * The order in which subscribers are called: higher priorities first.
 */
public enum Priority {
	/**
	 * Declaration order sets call order, since EnumMap iterates in it.
	 */
	HIGH,
	NORMAL,
	LOW
}
