/*
 * Stand-in for the maker's NetServer library (com.milavik.awd.ns2.TraceFlag), which no registry
 * serves. Written for this project from its callers: a set of trace bits.
 */
package com.milavik.awd.ns2;

public class TraceFlag
{
	private long flags;

	public TraceFlag(long flags)
	{
		this.flags = flags;
	}

	/** True when any bit of flag is set. */
	public boolean isOn(long flag)
	{
		return (flags & flag) != 0;
	}

	/** Keeps only the bits that are set in both flags. */
	public void and(TraceFlag other)
	{
		flags &= other.flags;
	}
}
