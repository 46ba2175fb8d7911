/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.whiteboard.wbDataset), which no
 * registry serves. Written for this project from its callers: a whiteboard dataset wrapping a dom4j
 * element. It crosses RMI as the element's XML text.
 */
package com.milavik.awd.util.whiteboard;

import com.milavik.awd.util.awdError;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class wbDataset implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The name of the element that addError appends, holding code, text and source. */
	public static final String nodeError = "error";

	private transient Element element;

	public wbDataset(Element element)
	{
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	/** The text of the first child of that name, or null when there is none. */
	public String getChildText(String name)
	{
		return element.elementText(name);
	}

	/** Sets the text of the first child of that name, adding the child when it is missing. */
	public void setChildText(String name, String value)
	{
		Element child = element.element(name);
		if (child == null)
			child = element.addElement(name);
		child.setText(value == null ? "" : value);
	}

	/** The first child of that name, or null when there is none. */
	public wbDataset childByName(String name)
	{
		Element child = element.element(name);
		return child == null ? null : new wbDataset(child);
	}

	public void addError(String code, String text, String source)
	{
		Element error = element.addElement(nodeError);
		error.addElement("code").setText(code);
		error.addElement("text").setText(text);
		error.addElement("source").setText(source);
	}

	public void addError(awdError error, String source)
	{
		addError(error.getCode(), error.getMessage(), source);
	}

	public String toString()
	{
		return element.asXML();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(element.asXML());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		try {
			element = DocumentHelper.parseText((String) in.readObject()).getRootElement();
		} catch (DocumentException e) {
			throw new IOException(e);
		}
	}
}
