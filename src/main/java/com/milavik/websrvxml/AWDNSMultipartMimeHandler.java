/*
 * Turns a multipart POST into XML on the whiteboard: processRequest reads Content-Length and, only
 * when it is above zero, calls initializeParts and then processParts. initializeParts makes sure a
 * requestInfo element exists, rebuilding the whole document through initializeWhiteboard when it
 * does not, and gives it a fresh, empty parameters element. processParts then walks the multipart
 * parameter names from the ECommUtil and appends one parameter element with name and value
 * children for each name. Failures anywhere on that path are logged and swallowed, and the same
 * request type string is returned either way.
 */
package com.milavik.websrvxml;

import com.milavik.awd.util.AWDBase64;
import com.milavik.awd.util.StringHelpers;
import com.milavik.ecomm.ECommUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * handles Multipart MIME POST requests.
 */
public class AWDNSMultipartMimeHandler implements IMimeTypeHandler
{
    static final String CLASS_NAME = "com.milavik.websrvml.AWDNSMultipartMimeHandler";
    static final String SYSTEM = "WEBSRVXML";

    /**
     * One encoder shared by every request; processParts uses it only when the base64 form field
     * reads as true.
     */
    static final AWDBase64 base64	= new AWDBase64();

    public String processRequest(final HttpServletRequest req, final HttpServletResponse res, final ECommUtil ecomm, final Document whiteboard)
    {
        final String   strQueryString		= req.getQueryString();
        final String   strRemoteAddr		= req.getRemoteAddr();
        final String   strRequestType		= "ProcessPOST";
        int    iContentLength		= 0;
        final long     lMessagesProcessed	= 0;

        final StringBuffer strbuff			= new StringBuffer(256);

        final long     lStartTime			= System.currentTimeMillis();

        final String   strClassName	    	= CLASS_NAME;
        final String   strMethodName       	= "processRequest()";

        DELoader2.getLogger().log(Level.TRACE_INFORM, strClassName, strMethodName, "AWDCreateSourceHandler.processRequest()");
    	
		if (LogManager.isOn(Level.TRACE_INFORM))
		{
            strbuff.append(strRemoteAddr).append("|").append(String.valueOf(lStartTime)).append("|").append(lMessagesProcessed).append("|").append(strQueryString);

	        DELoader2.getLogger().log(Level.TRACE_SYSTEM, strClassName, strMethodName, strbuff.toString());
	        
	        // Emptied here so the closing trace at the end starts from a clean buffer instead of
	        // repeating this line.
	        DELoader2.clearBuffer(strbuff);
		}

        try
        {
            // Any result of 0 or less, including the 0 passed as the default, leaves the
            // whiteboard untouched.
            iContentLength = StringHelpers.intValue(req.getHeader("Content-Length"), 0);

    		if (LogManager.isOn(Level.TRACE_INFORM))
    		{
    	        DELoader2.getLogger().log(	Level.TRACE_INFORM, strClassName, strMethodName,
    	        						new StringBuffer().append("ContentLength: ").append(String.valueOf(iContentLength)).toString());
    		}


	        if (iContentLength > 0)
            {

                // prepare the whiteboard for the processing of the parts
                initializeParts(whiteboard);
                // Order matters: processParts looks up //parameters, which is only guaranteed to
                // exist once initializeParts has run.
                processParts(whiteboard, ecomm);

	    		if (LogManager.isOn(Level.TRACE_INFORM))
        		{
		        	DELoader2.getLogger().log(Level.TRACE_INFORM, strClassName, strMethodName,
	                						new StringBuffer().append("Whiteboard In: ").append(whiteboard.asXML()).toString());
        		}
            }
       }
       catch (Exception x)
       {
           // LogManager.isOn always passes TRACE_SYSTEM, so exceptions are logged whatever trace
           // letters are configured, and the request still returns normally.
           DELoader2.getLogger().log(Level.TRACE_SYSTEM, strClassName, strMethodName, new StringBuffer().append("Exception caught: ").append(x.toString()).toString(), x);
       }

		if (LogManager.isOn(Level.TRACE_INFORM))
		{
            strbuff.append(strRemoteAddr);
            strbuff.append(" MutlipartMimeTypeHandler.processRequest() - DONE: ");
            DELoader2.getLogger().log(Level.TRACE_INFORM, strClassName, strMethodName, strbuff.toString());
            DELoader2.clearBuffer(strbuff);
		}

       // Returned unchanged on success, on zero length and after an exception, so callers cannot
       // tell these cases apart from this value.
       return(strRequestType);
    }

    @SuppressWarnings("unchecked")
	private final void processParts(final Document whiteboard, final ECommUtil ecomm)
	{
        Element		elementParam=null;
		Element		elemParms	= null;
		Element		element		= null;

		String		strName		= "";
		String		strValue	= "";

		boolean		binary			= false;

        ByteArrayOutputStream  oData	= null;

		// check for a Base64 parameter
		if (StringHelpers.isTrue((String) ecomm.getMultipartFormData("base64")))
			binary		= true;

        // Resolves to the parameters element that initializeParts created; if none is found,
        // elemParms is null and the first addElement throws, which ends in the catch in
        // processRequest.
        elemParms = (Element) whiteboard.selectSingleNode("//parameters");
        
        Enumeration<String> parameters = ecomm.getMultipartParameterNames();
        String parameterName = null;
        
        while (parameters.hasMoreElements()) {
        	parameterName = parameters.nextElement();
        	
   			element = elemParms.addElement("parameter");
        	element.addElement("name").setText(parameterName);
        	
			elementParam = element.addElement("value");
        	
        	try {
        		// Field contents are expected as a ByteArrayOutputStream; with base64 set they
        		// become Base64 text of the raw bytes, otherwise the bytes decoded as UTF-8.
        		oData	= (ByteArrayOutputStream) ecomm.getMultipartFormData(parameterName);
        		
	            if (binary)
	            	strValue = base64.encode(oData.toByteArray());
	            else
	            	strValue = oData.toString(StandardCharsets.UTF_8);
	        	
				elementParam.setText(strValue);	
        	}
        	catch (Exception x) {
        		oData = null;
        		
        		// A value that is not a ByteArrayOutputStream, such as the String the base64 field
        		// was read as above, makes the cast throw and is written here as a String instead.
        		elementParam.setText((String) ecomm.getMultipartFormData(parameterName));
        	}
        }

		element		= null;
		elemParms	= null;
		elementParam	= null;
    }

	/**
	 * If there is no root, or the root has no direct requestInfo child, the whole whiteboard is
	 * rebuilt. Any existing requestInfo/parameters is replaced by an empty one, so parameters from
	 * an earlier pass never accumulate.
	 */
	private final void initializeParts(final Document whiteboard)
	//
	// build the content store components
	//
	{
		Element		elemParms = null;
		Element		elemChk = null;

		elemChk	= (whiteboard.getRootElement() != null) ? whiteboard.getRootElement().element("requestInfo") : null;

		if (elemChk == null)
		{
			// Initialize the whiteboard
			initializeWhiteboard(whiteboard);

			// After the rebuild, requestInfo is a child of the new root, so this lookup finds it;
			// without it elemChk stays null and the next line throws.
			elemChk = (Element) whiteboard.selectSingleNode("//requestInfo");
		}

		// Drop the <parameters> node
		elemParms = elemChk.element("parameters");

		if (elemParms != null)
			elemParms.detach();

		// Create the name/value parameter node <parameters>
		elemChk.addElement("parameters");

		elemChk = null;
		elemParms = null;
	}

	@SuppressWarnings("unchecked")
	private final void initializeWhiteboard(final Document whiteboard)
	//
	// Builds the following XMLDoc node structure.
	//
	// *****************************************************************
	//
	// <websrvXML>
	//	<requestInfo>
	//		<headers>
	//		<url>
	//		<postData>
	//		<request>
	//	</requestInfo>
	//	<parameters>
	// </websrvXML>
	//
	// *****************************************************************
	//
	{
		Element	elRoot 		= null;
		Element	elRequest	= null;

		// A dom4j Document holds one root element, so the old root is detached before a new one is
		// added.
		if ((elRoot	= whiteboard.getRootElement()) != null)
			elRoot.detach();

		// Create the Document Element
		elRoot		= whiteboard.addElement("websrvXML");

		elRequest = elRoot.addElement("requestInfo");

		// child nodes of <requestInfo>

		elRequest.addElement("headers");
		elRequest.addElement("url");
		elRequest.addElement("postData");
		elRequest.addElement("request");

		// Create the name/value parameter node <parameters>
		elRoot.addElement("parameters");

		elRequest	= null;
		elRoot		= null;
	}
}
