/*
 * Stand-in for the maker's AWD library (com.milavik.awd.util.XMLHelpers), which no registry serves.
 * Written for this project from its callers.
 */
package com.milavik.awd.util;

import org.dom4j.Document;
import org.dom4j.Element;

public class XMLHelpers
{
	/** Sets the text of the first node the XPath selects; a null value leaves it empty. */
	public static void setNodeValue(Document doc, String xpath, String value)
	{
		Element node = (Element) doc.selectSingleNode(xpath);
		if (node != null)
			node.setText(value == null ? "" : value);
	}

	/** The child's text read as StringHelpers.isTrue does; def when the child is missing or blank. */
	public static boolean getNodeBooleanValue(Element el, String name, boolean def)
	{
		return StringHelpers.isTrue(el.elementTextTrim(name), def);
	}
}
