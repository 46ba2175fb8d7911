/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.StringHelpers), which no registry
 * serves. Written for this project from its callers.
 */
package com.milavik.awd.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringHelpers
{
	/** True for null, empty or white space only. */
	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean isTrue(String s)
	{
		return isTrue(s, false);
	}

	/** "true", "Y", "yes" and "1" are true, any case; a blank value gives def. */
	public static boolean isTrue(String s, boolean def)
	{
		if (isBlank(s))
			return def;
		String v = s.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("yes") || v.equals("1");
	}

	/** The number in s, or def when s does not hold one. */
	public static int intValue(String s, int def)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** s, or def when s is blank. */
	public static String getDefValue(String s, String def)
	{
		return isBlank(s) ? def : s;
	}

	public static String strStackTrace(Throwable t)
	{
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
