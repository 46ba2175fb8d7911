package com.milavik.websrvxml;

import com.milavik.ecomm.ECommUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
 *	For classes that want to handle posted content. These classes are based on 
 *	mime type in the post headers.
 */
public interface IMimeTypeHandler {
 
	/**
	 *	processes the POST request
	 * @param req the http request
	 * @param res the http response
	 * @param ecomm the ecomm object created for this POST request
	 * @param whiteboard the whiteboard created to hold the xml contents of the posted document.
	 * @return the posted command.  For example, "ProcessPOST"
	 */
	public String processRequest(HttpServletRequest req, 
								 HttpServletResponse res, 
								 ECommUtil ecomm, 
								 Document whiteboard); 
}
