/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.ClassCache), which no registry serves.
 * Written for this project from its callers.
 */
package com.milavik.awd.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassCache
{
	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

	/** A new instance of the named class, made with its no-argument constructor. */
	public Object newClass(String name) throws Exception
	{
		Class<?> cls = classes.get(name);
		if (cls == null) {
			cls = Class.forName(name);
			classes.put(name, cls);
		}
		return cls.getDeclaredConstructor().newInstance();
	}
}
