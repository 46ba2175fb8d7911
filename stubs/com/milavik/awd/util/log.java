/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.log), which no registry serves.
 * Written for this project from its callers; java.util.logging does the work, under the logger
 * "com.milavik.awd".
 */
package com.milavik.awd.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class log
{
	private static final Logger LOGGER = Logger.getLogger("com.milavik.awd");

	public static void debug(String message)
	{
		LOGGER.fine(message);
	}

	public static void log(Throwable t, String message)
	{
		LOGGER.log(Level.SEVERE, message, t);
	}

	public static void log(awdMessageFormat format, Object... args)
	{
		LOGGER.info(format.getId() + ": " + format.format(args));
	}
}
