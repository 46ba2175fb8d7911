/*
 * Stand-in for the maker's EComm library (com.milavik.ecomm.ECommError), which no registry
 * serves. Written for this project from its callers: an error that an EComm object hands to its
 * host through ECommUtil.setECommError.
 */
package com.milavik.ecomm;

public class ECommError
{
	private final int severity;
	private final String code;
	private String errorText;
	private String userText;
	private String system;

	public ECommError(int severity, String code)
	{
		this.severity = severity;
		this.code = code;
	}

	public void setErrorText(String errorText)
	{
		this.errorText = errorText;
	}

	public String getErrorText()
	{
		return errorText;
	}

	public void setUserText(String userText)
	{
		this.userText = userText;
	}

	public void setSystem(String system)
	{
		this.system = system;
	}

	public String toString()
	{
		return system + " " + code + " (severity " + severity + "): " + errorText + " / " + userText;
	}
}
