/*
 * Stand-in for the maker's EComm library (com.milavik.ecomm.ECommUtil), which no registry serves.
 * Written for this project from its callers: what the EComm host hands an EComm object for one
 * request. Multipart bodies are read through the container's multipart support.
 */
package com.milavik.ecomm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class ECommUtil
{
	private final HttpServletRequest request;
	private ECommError error = null;
	private Map<String, Object> formData = null;

	public ECommUtil(HttpServletRequest request)
	{
		this.request = request;
	}

	/** The NetServer client: AppConfig's DEFAULT_CLIENT. */
	public String getClient()
	{
		return ECommLoader.getAppConfigValue("DEFAULT_CLIENT");
	}

	public String getAppCfgParameter(String name)
	{
		return ECommLoader.getAppConfigValue(name);
	}

	public void setECommError(ECommError error)
	{
		this.error = error;
	}

	public ECommError getECommError()
	{
		return error;
	}

	/** The names of the parts of a multipart/form-data body, in the order they came. */
	public Enumeration<String> getMultipartParameterNames()
	{
		return Collections.enumeration(formData().keySet());
	}

	/** A String for a plain field, a ByteArrayOutputStream for a file part, null for no such part. */
	public Object getMultipartFormData(String name)
	{
		return formData().get(name);
	}

	private Map<String, Object> formData()
	{
		if (formData == null) {
			Map<String, Object> parts = new LinkedHashMap<>();
			try {
				for (Part part : request.getParts()) {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					try (InputStream in = part.getInputStream()) {
						in.transferTo(data);
					}
					parts.put(part.getName(), part.getSubmittedFileName() == null ? data.toString(StandardCharsets.UTF_8) : data);
				}
			} catch (Exception e) {
				throw new IllegalStateException("The multipart body could not be read", e);
			}
			formData = parts;
		}
		return formData;
	}
}
