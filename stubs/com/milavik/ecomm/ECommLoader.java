/*
 * Stand-in for the maker's EComm host (com.milavik.ecomm.ECommLoader), which no registry serves.
 * Written for this project from its callers. It is the servlet that web.xml maps: on init it loads
 * AppConfig.cfg (init-param AppConfig, a web-app resource, key=value lines) and creates the EComm
 * object named by the init-param EComm3Object; it calls that object's service for each request and
 * answers 500 with the error's text when the object leaves an ECommError.
 */
package com.milavik.ecomm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ECommLoader extends HttpServlet
{
	private static final Properties appConfig = new Properties();

	private EComm3Object ecommObject;

	/** The AppConfig.cfg value of key, or null when it is not set. */
	public static String getAppConfigValue(String key)
	{
		return appConfig.getProperty(key);
	}

	public void init() throws ServletException
	{
		String location = getInitParameter("AppConfig");
		try (InputStream in = getServletContext().getResourceAsStream(location)) {
			if (in == null)
				throw new ServletException("No AppConfig at " + location);
			appConfig.clear();
			appConfig.load(in);
			ecommObject = (EComm3Object) Class.forName(getInitParameter("EComm3Object")).getDeclaredConstructor().newInstance();
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ECommUtil util = new ECommUtil(request);
		try {
			ecommObject.service(request, response, util);
		} catch (Exception e) {
			throw new ServletException(e);
		}

		ECommError error = util.getECommError();
		if (error != null) {
			log(error.toString());
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error.getErrorText());
		}
	}

	public void destroy()
	{
		if (ecommObject != null)
			ecommObject.cleanUp();
	}
}
