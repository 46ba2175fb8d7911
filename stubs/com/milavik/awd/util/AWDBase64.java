/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.AWDBase64), which no registry serves.
 * Written for this project from its callers; the JDK's Base64 does the work.
 */
package com.milavik.awd.util;

import java.util.Base64;

public class AWDBase64
{
	public String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/** Line breaks and other characters outside the alphabet, as XML text may hold, are skipped. */
	public byte[] decode(String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}
}
