/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.awdError), which no registry serves.
 * Written for this project from its callers: an error whose code is the message id and whose
 * message is the formatted text.
 */
package com.milavik.awd.util;

public class awdError extends Exception
{
	private final String code;

	public awdError(awdMessageFormat format, Object... args)
	{
		super(format.format(args));
		code = format.getId();
	}

	public String getCode()
	{
		return code;
	}
}
