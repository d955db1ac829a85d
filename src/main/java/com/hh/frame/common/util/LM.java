/*
 * Formats messages with String.format and logs them to the java.util.logging logger named by the
 * model string.
 */
package com.hh.frame.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LM {

	public enum Model {
		DB_POOL
	}

	public static void error(String model, Throwable e, String format, Object... args) {
		Logger.getLogger(model).log(Level.SEVERE, String.format(format, args), e);
	}

	public static void error(String model, String format, Object... args) {
		Logger.getLogger(model).severe(String.format(format, args));
	}

	/**
	 * FINE is hidden under the default INFO level.
	 */
	public static void debug(String model, String format, Object... args) {
		Logger.getLogger(model).fine(String.format(format, args));
	}
}
