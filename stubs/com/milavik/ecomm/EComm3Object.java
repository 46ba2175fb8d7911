/*
 * Stand-in for the maker's EComm library (com.milavik.ecomm.EComm3Object), which no registry
 * serves. Written for this project from its callers: an object that the EComm host (ECommLoader)
 * creates once and calls for each request.
 */
package com.milavik.ecomm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface EComm3Object
{
	public void service(HttpServletRequest request, HttpServletResponse response, ECommUtil util) throws Exception;

	/** Called when the host shuts down. */
	public void cleanUp();
}
