/*
 * Serves HTTP requests by building an XML description of each one (headers, URL parts, method,
 * query string and parameters), running a back-end job against it, and writing part of the
 * resulting document back as the response body. The request Content-Type, with '/' changed to '_',
 * is looked up in the application configuration. A JOB: entry names the job, a CLASS: entry names
 * a handler that may answer the request itself or return the job name, and with no entry the
 * converted content type is the job name. An XML body with a positive Content-Length is parsed and
 * grafted under the request element before an invoker class, chosen by NETSERVEROBJECT, runs the
 * job. The job's responseInfo section then supplies response headers, the element to return and
 * whether it holds base64 data, and the bytes are gzip-compressed when the client accepts gzip and
 * nothing was decoded.
 */
package com.milavik.websrvxml;

import com.milavik.awd.util.AWDBase64;
import com.milavik.awd.util.StringHelpers;
import com.milavik.awd.util.XMLHelpers;
import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.EComm3Session;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Request handling lives in the three-argument service, which receives an ECommUtil alongside the
 * servlet request and response; the standard doPost override has an empty body.
 */
public class WebSrvXML extends HttpServlet implements EComm3Object {

	static final String CLASS_NAME = "com.milavik.websrvxml.WebSrvXML";	
	static final String SYSTEM = "WEBSRVXML";
	
	/**
	 * Skeleton of the whiteboard document passed to the job; service fills each empty element by
	 * XPath. It has no responseInfo element, so that section exists only if the job or handler
	 * adds it.
	 */
	static final String m_strXML = 
		"<websrvXML>" +
			"<requestInfo>" +
				"<headers/>" +
				"<url/>" +
				"<contextPath/>" +
				"<method/>" +
				"<pathInfo/>" +
				"<postData/>" +
				"<parameters/>" +
				"<uri/>" + 
				"<servletPath/>" + 
				"<request/>" +
			"</requestInfo>" + 
		"</websrvXML>";
		
//	The EComm session
	private EComm3Session sess = null;
	
	// The SCR
	private String scr = "";
	
	/**
	 * One decoder instance is shared by all requests on this servlet because the field is static.
	 */
	private static final AWDBase64 base64 = new AWDBase64();
	
	// The first construction sets up logging and starts the local NetServer.
	private final DELoader2 loader = new DELoader2();
	
	/**
	 * Process the request.
	 * @param   request the HttpServletRequest object which contains the request the client has made of the servlet.
	 * @param   response the HttpServletResponse object which contains the response the servlet sends to the client.
	 */

	public void service( HttpServletRequest request, HttpServletResponse response, ECommUtil util) 
			throws Exception {

    	Document domDoc = null;
    	Document webDoc = null;
    
    	ECommError error = null;
    	
		String requestStr    = request.getQueryString();							// The actual request received.
		String encodings     = request.getHeader("Accept-Encoding"); 			// The Accept-Encodings we received.
		String from          = request.getRemoteAddr();							// The remote address of the requestor.
		String client        = util.getClient();								// The NetServer Client.
		// Content-Type is read twice: requestMimeType is rewritten into a config key and later a
		// job name, while contentType keeps the raw header for logging.
		String requestMimeType = request.getHeader( "Content-Type" );			// The content type; later replaced by the job name.
		String contentType   = request.getHeader("Content-Type");				// Get here before we check for null.
		
		long begin = 0;
		long end   = 0;
		long wbend   = 0;
		
		int colonIndex = 0;
		int compress = 0;
		int jobResult = 0;
		
		boolean encode = false;
		
		
		StringBuffer sb = new StringBuffer( 256 );
		
		
		
		// Start time for both the Execution Time (up to building the response) and the Total Time
		// (up to finishing the write) log lines.
		begin = System.currentTimeMillis();
		
		DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "WebSrvXML.service()" );
		
		if( requestMimeType == null ) {
			requestMimeType = "text/xml";		// Default so that the matching handler is picked up from AppConfig.cfg.
		}
		
		if( requestMimeType != null ) {
			requestMimeType = requestMimeType.replace( '/', '_' );	// Align with the AppConfig entry names.
		}
		
    	if ( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
    	
	    	DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Request:         " + requestStr );
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "ContextPath:     " + request.getContextPath() );
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Path Info:       " + request.getPathInfo() );
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Path Translated: " + request.getPathTranslated() );
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Content-Type:    " + (( contentType != null ) ? contentType : "null" ));

			// Pipe-separated start record: address|begin|0|query; the closing record at the end of
			// the try uses the same layout with the elapsed milliseconds in place of 0.
			sb.append(from);
			sb.append("|");
			sb.append(String.valueOf( begin ));
			sb.append("|0|");
			sb.append(requestStr);
			DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
			DELoader2.clearBuffer(sb);
    	}
    	   	   	
    	// Paired with removeData, which runs both on the early return after a committed handler
    	// response and after the main try/catch.
    	DELoader2.setData(util);
    
    	// Parameters after ';' are cut off before the lookup: "text/xml; charset=UTF-8" became
    	// "text_xml; charset=UTF-8" above and is looked up as "text_xml".
    	int mimeTypeSep = requestMimeType.indexOf(';');
    
    	String reqValue = "";
    	if (mimeTypeSep >= 0) {
    		requestMimeType = requestMimeType.substring(0, mimeTypeSep).trim();
    		reqValue = ECommLoader.getAppConfigValue( requestMimeType );
    	} else {
    		reqValue = ECommLoader.getAppConfigValue( requestMimeType );
    	}
    	
    	if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
    		DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()","Handler:    " + reqValue );
    		DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()","RequestURL: " + HttpUtils.getRequestURL( request ).toString() );
    	
			sb.append(from);
			sb.append(" Begin: ");
			sb.append(String.valueOf( begin ));
			DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Client: " + client );
			DELoader2.clearBuffer(sb);
    	}

			try {
				// Failures while building or filling the whiteboard are only logged, so processing
				// continues with whatever was set.
				webDoc = DocumentHelper.parseText( m_strXML );
				
				populateHeaders( webDoc, request );		// Add the headers to the Document.
				
				XMLHelpers.setNodeValue(webDoc, "//url",           HttpUtils.getRequestURL( request ).toString());
				XMLHelpers.setNodeValue(webDoc, "//contextPath",   request.getContextPath());
				XMLHelpers.setNodeValue(webDoc, "//method",        request.getMethod());
				XMLHelpers.setNodeValue(webDoc, "//pathInfo",      request.getPathInfo());
				XMLHelpers.setNodeValue(webDoc, "//uri",           request.getRequestURI());
				XMLHelpers.setNodeValue(webDoc, "//servletPath",   request.getServletPath());
				// postData receives the query string, not the body; an XML body is placed under
				// the request element later.
				XMLHelpers.setNodeValue(webDoc, "//postData",      requestStr);
				
				setParameters( webDoc, request );		// Add the Request Parameters to the Document.

			} catch (DocumentException de) {
					DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "service()", "DocumentException caught: " + de.getMessage(), de );			
			} catch (Exception e) {
					DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "service()", "Exception caught: " + e.getMessage(), e );			
			}

    	if (reqValue != null) {
    	
    		// Index of the first colon, so the text after it becomes the job or class name:
    		// "JOB:ORDERS" gives index 3 and the name "ORDERS".
    		colonIndex = reqValue.indexOf(":");
    		
    		if (reqValue.startsWith("JOB:")) {
    			requestMimeType = reqValue.substring(colonIndex + 1); // Get what is after the colon...
    			
				DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Invoking Job: " + requestMimeType );
					
	            try 											// Get the request document.
	            {
	                SAXReader reader = createRequestReader();
					long dataSize = 0;
					
					try
					{
						// A missing or non-numeric Content-Length makes parseLong throw, which
						// leaves dataSize at 0, and then the body is not read at all.
						dataSize = Long.parseLong( request.getHeader( "Content-Length" ));
					}
					catch( Exception e )
					{
						dataSize = 0;
					}
					
					if( dataSize > 0 ) 
					{						
		            	domDoc = reader.read( request.getInputStream() );
		                reader = null;
		                  
    	                if( DELoader2.getLogger().isOn( Level.TRACE_INFORM ) ) {
							DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Whiteboard In: " + domDoc.asXML() );
        	          	}
					}
	            }
	            catch( DocumentException de ) {
	            	DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "service()", "Exception caught: " + de.getMessage(), de );
	            }
	            catch (Exception e) {
	            	DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "service()", "Exception caught: " + e.getMessage(), e );
	            }
    		} else if( reqValue.startsWith("CLASS:") ) {
    			// On this path the request body is not parsed, so domDoc stays null and nothing is
    			// grafted under request; the handler reads what it needs from the request itself.
    			IMimeTypeHandler handler = null;
    			
    			String className = reqValue.substring(colonIndex + 1); // Get what is after the colon...
    				
    				DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Invoking ClassName: " + className );
    				
    				handler = (IMimeTypeHandler)DELoader2.createObject( className );

					if( handler != null ) 
					{
					
						// The handler may add to webDoc, and the string it returns replaces
						// requestMimeType as the job name for executeRequest.
						requestMimeType = handler.processRequest( request, response, util, webDoc );
					
                        // Log the output if debug is on
                        if( DELoader2.getLogger().isOn( Level.TRACE_INFORM ) ) {
	                                    
		                	DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", webDoc.asXML() );
						}

						// If the handler already committed the response then return.
						if ( response.isCommitted() ) {
							// Returning here skips writing the response.
							DELoader2.removeData();
							return;
						}
					} else {
						DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()","Failed to create handler class" );
					}
    		}
        } else {
            // No configuration entry: the body is still parsed, and the converted content type
            // (for example "text_xml") stays the job name. An entry with neither prefix skips both
            // branches, so no body is read.
            try 											// Get the request document.
            {
                SAXReader reader = createRequestReader();
				long dataSize = 0;
				
				try
				{
					dataSize = Long.parseLong( request.getHeader( "Content-Length" ));
				}
				catch( Exception e )
				{
					dataSize = 0;
				}
				
				if( dataSize > 0 ) 
				{						
	            	domDoc = reader.read( request.getInputStream() );
	                reader = null;
                
	                if( domDoc != null ) {
	                	if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
							DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Whiteboard In: " + domDoc.asXML() );
	                  	}
	                }
				}
            }
            catch( DocumentException de ) {
            	DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "service()", "DocumentException caught: " + de.getMessage(), de );
            }
            catch (Exception e) {
            	DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "service()", "Exception caught: " + e.getMessage(), e );
            }        	
        }
        	
		DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "Invoking JobName: " + requestMimeType );				

		// Plain substring test, so a header such as "gzip, deflate, br" turns compression on.
		if ( (encodings != null ) && ( encodings.indexOf( "gzip" ) != -1 ) ) {
			if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
				sb.append(from);
				sb.append(" Encodings: ");
				sb.append(encodings);
				DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
				DELoader2.clearBuffer(sb);
			}

			compress = 1;
		}
			
		try {
		
			
			if ( domDoc != null) {

				// The parsed body's root is detached first because a dom4j element can have only
				// one parent; it then becomes a child of the whiteboard's request element.
				Element requestEl = (Element)webDoc.selectSingleNode("//request");
				
				if ( requestEl != null ) {
					Element actualRequest = domDoc.getRootElement();
   				 	actualRequest.detach();
   				 	requestEl.content().add( actualRequest );
				}
				
				// Both branches run the same job; they differ only in whether the request body was
				// grafted into webDoc beforehand.
				jobResult = executeRequest( util, client, requestMimeType, webDoc );
				
			} else {
					
				DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "domDoc == null" );
					
				jobResult = executeRequest( util, client, requestMimeType, webDoc );
			}
			
			// Any non-zero result, including -1 when no invoker could be created, becomes an
			// exception handled by the catch below, so no body is written.
			if ( jobResult != 0 )
				throw new Exception( "Job " + requestMimeType + " could not be run" );
				    					

			// encode stays false when the job added no responseInfo or no encode value.
			Element responseInfo = (Element)webDoc.selectSingleNode("//responseInfo");
			
			if ( responseInfo != null ) {
				encode = XMLHelpers.getNodeBooleanValue( responseInfo, "encode", false );
			}		

			// Response headers are applied inside processResponse, before any byte is written, so
			// they are in place before the output stream is opened below.
			byte[] responseBytes = processResponse( webDoc, encode, response );
	
			end = System.currentTimeMillis();

		
			if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
				sb.append(from);
				sb.append(" End: ");
				sb.append(String.valueOf( end ));
				DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
				DELoader2.clearBuffer(sb);
			}
			
			if( DELoader2.getLogger().isOn( Level.TRACE_PERFORMANCE )) {
				sb.append(from);
				sb.append(" Execution Time: ");
				// Measures the time up to building the response bytes only; for example, begin
				// 1000 and end 1250 logs 250 Milliseconds, and the write time is counted only in
				// Total Time.
				sb.append(String.valueOf( end - begin ));
				sb.append(" Milliseconds");
				DELoader2.getLogger().log(Level.TRACE_PERFORMANCE, CLASS_NAME, "service()", sb.toString());
				DELoader2.clearBuffer(sb);
			}
		
			// If the gzip encoding was specified, and the app decoded the 
			// response then just turn off the gzip, and just send the stream
			// to the client.  Otherwise use the gzip outputstream.
			if ( compress != 0 && encode == false ) {
					
				if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
					sb.append(from);
					sb.append(" Compressing response ");
					DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
					DELoader2.clearBuffer(sb);
					DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", "setting gzip" );
				}
				
				response.setHeader( "Content-Encoding", "gzip" );

				// Closing the buffered stream closes the gzip stream too, which writes the gzip
				// trailer; without close the client would get an incomplete gzip body.
				GZIPOutputStream zipStream = new GZIPOutputStream( response.getOutputStream() );
			    BufferedOutputStream out = new BufferedOutputStream( zipStream );
			    out.write( responseBytes, 0, responseBytes.length );
			    out.flush();
			    out.close();
			    
		    	if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
					sb.append(from);
					sb.append(" Response written ");
					DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
					DELoader2.clearBuffer(sb);
				}
			} else {
			
				if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
					sb.append(from);
					sb.append(" Not Compressing response ");
					DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
					DELoader2.clearBuffer(sb);
				}
							
				BufferedOutputStream out = new BufferedOutputStream( response.getOutputStream() );
				out.write( responseBytes, 0, responseBytes.length );
				out.flush();
				out.close();
			}
			
			// End of the write; Total Time below is wbend - begin and so includes compression and
			// output.
			wbend = System.currentTimeMillis();
		
			if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
				sb.append(from);
				sb.append(" Response Written: ");
				sb.append(String.valueOf( wbend ));
				DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
				DELoader2.clearBuffer(sb);
			}

			if( DELoader2.getLogger().isOn( Level.TRACE_PERFORMANCE )) {
				sb.append(from);
				sb.append(" Total Time: ");
				sb.append(String.valueOf( wbend - begin ));
				sb.append(" Milliseconds");
				DELoader2.getLogger().log(Level.TRACE_PERFORMANCE, CLASS_NAME, "service()", sb.toString());
				DELoader2.clearBuffer(sb);
			}

			if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
				sb.append(from).append("|");
				sb.append(String.valueOf(begin)).append("|");
	
				sb.append( String.valueOf(( wbend - begin ))).append("|");
	
				sb.append(requestStr);
				DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString() );
				DELoader2.clearBuffer(sb);
			}
	        
	        domDoc = null;
	        webDoc = null;
	        
        }	catch (Exception e) {
            // Job failures and write errors are not rethrown; they are recorded on util as an
            // ECommError with the exception message as both error and user text.
            error = new ECommError(3, "5555");
            error.setErrorText(e.getMessage());
            error.setUserText(e.getMessage());
            // The service name is not available here, set to "ERROR" so that the exception is still logged.
            error.setSystem( "ERROR" );
			
			util.setECommError( error );
			
			sb.append( from );
  			sb.append( " Exception caught: " );
  			sb.append( e.toString() );
  			DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "service()", sb.toString(), e );
  			DELoader2.clearBuffer( sb );
        }	

		// Runs after success or a caught exception, but not when an exception escapes earlier,
		// outside the try.
		DELoader2.removeData();

		if(DELoader2.getLogger().isOn(Level.TRACE_INFORM)) {
			sb.append(from);
			sb.append(" ContactServlet - DONE: ");
			DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "service()", sb.toString());
			DELoader2.clearBuffer(sb);
		}
    
	}
	
	//Destruction of EThread
	public void cleanUp(){
	}

	/**
	 * Creates the reader for request documents; a DOCTYPE is accepted but external entities and DTDs are not loaded.
	 */
	private static SAXReader createRequestReader() throws SAXException {
		SAXReader reader = new SAXReader();
		// The first two features stop the parser from resolving external general and parameter
		// entities in the request body.
		reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		// Parser-specific feature that skips fetching an external DTD; if the parser does not
		// support any of these features, setFeature throws SAXException, which service logs, and
		// no body is read.
		reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		return reader;
	}
    
    /**
   	* Executes the connection to the NetServer application.
   	*/
	private final int executeRequest( ECommUtil util, String user, String jobName, Document whiteBoard ) {

		String invokerClassName = null;
		INetServerInvoker invoker = null;
		// -1 is returned unchanged when the invoker cannot be created, and service treats it as a
		// failed job.
		int exeResult = -1;

		// The invoker class comes from configuration; a blank value falls back to the local
		// invoker class.
		invokerClassName = util.getAppCfgParameter( "NETSERVEROBJECT" );
		
		if ( StringHelpers.isBlank( invokerClassName ) ) {
			invokerClassName = "com.milavik.websrvxml.NSLocalInvoker";
		}
			
		if( DELoader2.getLogger().isOn( Level.TRACE_INFORM ) ) {
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "executeRequest()", " JobName: " + jobName );
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "executeRequest()", "Invoking ClassName: " + invokerClassName );
		}
		
		// A new invoker object is created for every call and dropped after use.
		invoker = (INetServerInvoker)DELoader2.createObject( invokerClassName );
		
		if( invoker != null ) {
			exeResult = invoker.executeRequest( util, user, jobName, whiteBoard );
			invoker = null;
		} else {
			DELoader2.getLogger().log( Level.TRACE_ERROR, CLASS_NAME, "executeRequest()", "Failed to create class: " + invokerClassName );
		}

  		return( exeResult );
  	}
	
	private final void populateHeaders( Document doc, HttpServletRequest request ) {
		
		Element headersEl = null;
		Element headerEl  = null;
		
		String headerName = "";
		String value      = "";
		
		// Each request header becomes a header element with name and value children under the
		// template's headers element.
		headersEl = (Element)doc.selectSingleNode("//headers");
		
		if ( headersEl != null ) {
			
			Enumeration headerNames = request.getHeaderNames();
			
			while (headerNames.hasMoreElements() ) {

	      		headerName = (String)headerNames.nextElement();

				headerEl = headersEl.addElement( "header" );
			
				headerEl.addElement( "name"  ).setText( headerName );
	      		// getHeader returns only the first value of a header sent several times, so later
	      		// values are not copied.
	      		headerEl.addElement( "value" ).setText( request.getHeader( headerName ) );
	      	}		
		}
		
		headersEl = null;
		headerEl = null;
			
		return;
	}

	/**
	 * Applies responseInfo/headers to the HTTP response and returns the body bytes. The text of
	 * responseInfo/response is used as an XPath. If nothing matches, the first child element
	 * of response is used. If no element is found, the whole document is returned.
	 */
	private final byte[] processResponse( Document doc, boolean encode, HttpServletResponse response ) {
		
		Element responseEl = null;
		Element childEl = null;
		Element headerEl = null;
		
		List headerList = null;
		
		String strResponse = "";
		String nodeResponse = "";
		String headerName = "";
		
		// Headers the job placed under responseInfo/headers are applied in document order; if a
		// name repeats, the later setHeader call replaces the earlier value.
		headerList = doc.selectNodes("//responseInfo/headers/header");
		
		if ( (headerList != null) && ( headerList.size() > 0 ) ) {
			
			for( int x = 0; x < headerList.size(); x++ ) {
				
				headerEl = (Element)headerList.get( x );
				
				if( DELoader2.getLogger().isOn( Level.TRACE_INFORM )) {
					DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "processResponse()", "Header Name:  " + headerEl.elementTextTrim( "name" ));
					DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "processResponse()", "Header Value: " + headerEl.elementTextTrim( "value" ));
				}
				
				headerName = headerEl.elementTextTrim("name");

				// elementTextTrim returns null when a header element has no name child; such
				// entries are skipped.
				if ( headerName != null ) {
					
					// Content-Type is matched case-insensitively and goes through setContentType;
					// every other name goes through setHeader.
					if (headerName.equalsIgnoreCase("Content-Type") ) {
						DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "processResponse()", "setting content type to: " + headerEl.elementTextTrim("value") );
						response.setContentType( headerEl.elementTextTrim( "value" ));
					} else {
						response.setHeader( headerEl.elementTextTrim( "name" ), headerEl.elementTextTrim( "value" ));
					}
				}
			}
			
		}
		
			responseEl = (Element)doc.selectSingleNode("//responseInfo/response");

			if ( responseEl != null ) {
				
				DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "processResponse()", "Found the response");
				
				// The trimmed text is an XPath evaluated against the whole document, for example
				// "//order" picks the first order element; empty text falls back to the response
				// element's first child.
				nodeResponse = responseEl.getTextTrim();
		
				if ( nodeResponse != null && nodeResponse.length() > 0) {
				
					DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "processResponse()", " ResponseNode = " + nodeResponse ); 
					
									
					if ( encode ) {
						DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "processResponse()", " decoding..." ); 
						
						childEl = (Element)doc.selectSingleNode(nodeResponse);
					
						if( childEl == null ) {
							String str = "Search for: " + nodeResponse + " returned null, will look for first child of the response node.";
							DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "processResponse()", str);
	
							childEl = getFirstChild( responseEl );
	
						}
						
						
						if ( childEl != null ) {
							// The decoded bytes are returned directly, so the document is not
							// serialized and the response is sent without gzip.
							return base64.decode(childEl.getText());
						}
					} else {
						
						childEl = (Element)doc.selectSingleNode(nodeResponse);
					
						if ( childEl == null ) {
	
							String str = "Search for: " + nodeResponse + " returned null, will look for first child of the response node.";
							DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "processResponse()", str);
	
							childEl = getFirstChild(responseEl);
						}
											
						if ( childEl != null ) {
							strResponse = serializeResponse( doc, childEl );
						}
					
					}
				} else {
					DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "processResponse()", "There was no text in the response node, will look for first child of the response node.");
					childEl = getFirstChild(responseEl);
					if ( childEl != null )
						strResponse = serializeResponse( doc, childEl );
				}
			}    		
			
			// Reached when there is no response element, or the XPath matched nothing and response
			// has no child elements; the whole whiteboard, request information included, is
			// returned.
			if ( childEl == null ) {	
				responseEl = null;
				DELoader2.getLogger().log(Level.TRACE_INFORM, CLASS_NAME, "processResponse()", "Node Response was not found, returning entire document.");
				strResponse = serializeResponse( doc, doc.getRootElement() );
			}
    		
			responseEl   = null;
			childEl  = null;
			headerEl = null;
			
			headerList = null;    		
    		
			DELoader2.getLogger().log( Level.TRACE_INFORM, CLASS_NAME, "processResponse()", "Node Response: " + strResponse );
		// UTF-8, the encoding that the XML declaration names.
		return strResponse.getBytes( StandardCharsets.UTF_8 );
	}
	
	private final Element getFirstChild( Element rootEl ) {
		
		Element tmpEl = null;
		// elements() lists child elements only, so text and comments before the first element are
		// ignored; an element with no child elements gives null.
		List children = rootEl.elements();

		if ( children.size() > 0 ) {
			tmpEl =  (Element)children.get(0) ;
		}
		
		return tmpEl;
	}

	public final void setParameters( Document doc, HttpServletRequest request ) {
		
		Element parmsEl   = null;
		Element parmEl    = null;
		
		String parmKey   = "";
		String parmValue = "";
		
		parmsEl = (Element)doc.selectSingleNode("//parameters");
		
		if ( parmsEl != null ) {
			
			Enumeration parmKeys = request.getParameterNames();
					
			// Process each request parameter.
			while( parmKeys.hasMoreElements() ) {
				
				parmKey   = (String)parmKeys.nextElement();
				// getParameter returns only the first value of a parameter sent several times.
				parmValue = request.getParameter( parmKey );
				
				parmEl = parmsEl.addElement( "parameter" );
				parmEl.addElement("name").setText( parmKey );
				parmEl.addElement("value").setText( parmValue );
			}
		}
		
		parmsEl = null;
		parmEl  = null;
	}	

	public void doPost( HttpServletRequest request, HttpServletResponse response ) 
		throws IOException, ServletException {
	}
	
	/**
  	 * Replaces the document's root with the given element and returns the document as XML.
  	 */
	private final String serializeResponse( Document doc, Element el ) {
  		
  		String respStr = "";
  		
  		try {
			// The document is changed in place: its old root is detached and the chosen element
			// becomes the new root, so the XML text holds only that element. An exception during
			// the swap is logged and serialization still proceeds.
			doc.getRootElement().detach();
  			doc.add( el );
  		} 	catch ( Exception e) {
			DELoader2.getLogger().log( Level.TRACE_SYSTEM, CLASS_NAME, "serializeResponse()", "Exception caught: " + e.getMessage(), e );			
  		}
  		
    	if ( doc != null ) {
  			respStr = doc.asXML();
  		}
		
		return respStr;
	}
	
}
