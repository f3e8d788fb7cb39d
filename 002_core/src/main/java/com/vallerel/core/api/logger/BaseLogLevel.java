package com.vallerel.core.api.logger;

import java.util.logging.Level;

/**
 * The levels the core logger writes at; each has its own colour in {@link DefaultLogColorProvider}.
 */
public final class BaseLogLevel extends Level {

	public static final Level ERROR = new BaseLogLevel("ERROR", 1000);
	public static final Level WARNING = new BaseLogLevel("WARNING", 900);
	public static final Level INFO = new BaseLogLevel("INFO", 800);
	/**
	 * SUCCESS and LIBRARY sit between INFO (800) and WARNING (900), so both pass the logger's INFO
	 * threshold.
	 */
	public static final Level SUCCESS = new BaseLogLevel("SUCCESS", 810);
	public static final Level LIBRARY = new BaseLogLevel("LIBRARY", 820);

	private BaseLogLevel(String pName, int pValue) {
		super(pName, pValue);
	}

}
