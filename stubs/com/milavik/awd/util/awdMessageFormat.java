/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.awdMessageFormat), which no registry
 * serves. Written for this project from its callers: a message id with a java.text.MessageFormat
 * pattern.
 */
package com.milavik.awd.util;

import java.text.MessageFormat;

public class awdMessageFormat
{
	private final String id;
	private final String pattern;

	public awdMessageFormat(String id, String pattern)
	{
		this.id = id;
		this.pattern = pattern;
	}

	public String getId()
	{
		return id;
	}

	public String format(Object... args)
	{
		return MessageFormat.format(pattern, args);
	}
}
