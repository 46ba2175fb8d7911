/*
 * Posts a string body to a configured URL over HttpURLConnection and returns the response body as
 * text. Each send applies the method, content type and any headers set through the setters. The
 * server URI must first be set through the constructor or setServerURI. Errors do not propagate:
 * sendRequest(String) returns the exception's text in place of a body. sendRequest(Document)
 * serializes the document, sends it and parses the reply, returning null when the reply is not
 * XML.
 */
package com.milavik.websrvxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 *	helper class used for making HTTP requests from the web server.
 */
public class HTTPRequest
{
	private String m_strRequestMethod = "POST";
	private String m_strContentType = "text/xml";
	private String m_strHttpServerURI = null;
	/**
	 * Extra request headers mapped from name to value; setting the same name twice keeps only the
	 * last value.
	 */
	private HashMap m_hmHeaders = new HashMap();

	public HTTPRequest()
	{

	}

    public HTTPRequest(String strConn)
    {
        m_strHttpServerURI = strConn;
    }

    public final String sendRequest(String xmlbuff)
    {
        StringBuffer	strbuff	= null;
        
        URL			url			= null;
        HttpURLConnection	conn	= null;
        OutputStream	out			= null;
        InputStream		in			= null;
        
        String			strHeader	= null;
        
        int	iSize	= 8192;
        int	iRead	= 0;
        char	buff[]	= null;
        
        Iterator<String> iter = m_hmHeaders.keySet().iterator();

        try
        {
            url	= new URL(m_strHttpServerURI);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod(m_strRequestMethod);
            conn.setRequestProperty("content-type", m_strContentType);

            // Applied after content-type, so an entry with the key content-type replaces the value
            // taken from m_strContentType.
            while (iter.hasNext())
            {
                strHeader = iter.next();
                conn.setRequestProperty(strHeader, (String) m_hmHeaders.get(strHeader));
            }

            // Get the connection's outputstream
            out	= conn.getOutputStream();

            // POST the xml buffer
            out.write(xmlbuff.getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Read the return, decoded as UTF-8 as a whole so no character is split between reads
            in	= conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            buff = new char[iSize];

            strbuff = new StringBuffer(iSize+1);

            // read returns -1 only at end of stream; each chunk of up to 8192 chars is appended,
            // so the whole body is kept whatever its length.
            while ( (iRead = reader.read(buff)) > -1 )
            {
                strbuff.append(buff, 0, iRead);
            }

            // Set the content type retrieved
            m_strContentType = conn.getContentType();

        }
        catch (MalformedURLException oMue)
        {
            System.out.println(oMue.toString());
            oMue.printStackTrace();

            // On failure the exception's text becomes the return value; for example, a refused
            // connection returns the IOException's toString instead of a body.
            strbuff = new StringBuffer();
            strbuff.append(oMue.toString());
        }
        catch (IOException oIOe)
        {
            System.out.println(oIOe.toString());
            oIOe.printStackTrace();

            strbuff = new StringBuffer();
            strbuff.append(oIOe.toString());
        }
        catch (Exception oXcp)
        {
            System.out.println(oXcp.toString());
            oXcp.printStackTrace();

            strbuff = new StringBuffer();
            strbuff.append(oXcp.toString());
        }
        finally
        {
            // Tear down connection on every path, which releases its socket and streams
            if (conn != null)
                conn.disconnect();
        }

        // NULL out the obj references
        strHeader	= null;
        conn		= null;

        url			= null;
        out			= null;

        // strbuff is assigned on the success path and in every catch, so a buffer is always
        // present here; an empty response yields an empty string.
        return strbuff.toString();
    }

    public final Document sendRequest(Document doc)
    {
        String xmlIn = null;
        String xmlOut = null;

        Document docOut = null;

        xmlIn = doc.asXML();
        xmlOut = sendRequest(xmlIn);

        try
        {
            // Error text from the string overload is not XML, so parsing fails, the message is
            // printed and null is returned.
            docOut = DocumentHelper.parseText(xmlOut);
        }
        catch (DocumentException e)
        {
            System.out.println(e.getMessage());
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }

        return docOut;
    }

    public final String getServerURI()
    {
        // Trimmed only here; sendRequest passes the untrimmed stored value to URL.
        return m_strHttpServerURI.trim();
    }

    public final void setServerURI(String strServerURI)
    {
        m_strHttpServerURI = strServerURI;
    }

    public final String getContentType()
    {
        // After a successful send this returns the reply's content type, because sendRequest
        // overwrites the field; a later send reuses that value unless setContentType is called
        // again.
        return m_strContentType.trim();
    }

    public final void setContentType(String strContentType)
    {
        m_strContentType = strContentType;
    }
	
    public final String getRequestMethod()
	{
		return m_strRequestMethod.trim();
	}

	public final void setRequestMethod(String strRequestMethod)
	{
		m_strRequestMethod = strRequestMethod;
	}

	public final void setRequestHeader(String strHeader, String strValue)
	{
		m_hmHeaders.put(strHeader, strValue);
	}
}
