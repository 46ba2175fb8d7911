package com.milavik.websrvxml;

import com.milavik.awd.JobServer.RMI.iJobServerRMIwb;
import com.milavik.awd.util.StringHelpers;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.ecomm.ECommUtil;

import java.rmi.Naming;

import org.dom4j.Document;
import org.dom4j.Element;

/*
 * This class handles invoking a job on a remote netserver.
 *
 * This is configurable using the NetServerURL configuration
 * value; the default value to use if the NetServerURL
 * config value is not set is PrivateJobServer.
 */
public class NSRemoteInvoker extends NSInvokerBase {
	final static String CLASS_NAME = "com.milavik.websrvxml.NSRemoteInvoker";

	// Our handle to the job server
	private static iJobServerRMIwb server = null;

	// URL of the NetServer
	private static String serverURL = "";

        static public final String tagNetServerURL = "NetServerURL";
        static public final String defaultNetServerURL = "PrivateJobServer";

	//the requestInfo and responseInfo DB isn't necessarily using the default
	// jobmgr configuration, so we must hard-code the xml db tag names
	private static final String requestContainer = "requestInfo";
	private static final String requestNode = "request";
	private static final String responseContainer = "responseInfo";
	private static final String responseNode = "response";

	/**
	 * Runs the request on the remote server. On a remote failure the handle is dropped, a
	 * reconnect is tried once, and the job is retried once. A second failure returns -1 without
	 * posting. A failed connect adds CONNECT_ERROR, still posts, and returns 0.
	 */
	public int executeRequest(ECommUtil eComm, String appId, String jobName, Document xmlDoc)
	{
		final String METHOD_NAME = "executeRequest";
		// Prepare the WB for WebSrv processing
		wbDataset wb = null;

		try {
			wb = prep(eComm, appId, jobName, xmlDoc);

			// Run the job via the server handle, retry if there is a remote exception
			boolean reconnectAttempted = false;
			while (true)
			{
				try
				{
					wb = server.runJob(wb);
					break; // We made it, break out of this while loop
				} catch (Exception ex_sock)
				{
					logThrowable(ex_sock, "NSRemoteInvoker::"+METHOD_NAME+" - A remote error occurred for server: "+serverURL);
					// The handle is static, so clearing it makes every caller look it up again.
					server = null;

					// If we already tried to reconnect, somthing is broke
					if (reconnectAttempted)
					{
						return -1;
					}
					reconnectAttempted = true;

					if (isDebugOn())
						logDebug("NSRemoteInvoker::"+METHOD_NAME+" -  attempting to reconnect to "+serverURL+"...");
					verifyNSConnection(eComm);
					// If we don't have a connection, throw an exception to post the errors
					if ( server == null )
						throw new Exception("NSRemoteInvoker::"+METHOD_NAME+" : Could not connect to NetServer");
				}
			}
		} catch (Exception ex_outer)
		{
			logThrowable(ex_outer, "NSRemoteInvoker::"+METHOD_NAME+" - An exception occurred for server: "+serverURL);

			//the requestInfo and responseInfo DB isn't necessarily using the default
			// jobmgr configuration, so we must hard-code the xml db tag names
			wb = new wbDataset( xmlDoc.getRootElement() );
			wb.addError("CONNECT_ERROR", "Could not connect to NetServer", "NSRemoteInvoker");
		}

		// Finish up processing and return
		post(eComm, appId, jobName, wb, xmlDoc);

		return (0);
	}

	/**
	 * Returns null on failure. Only a failed connect posts an error, while a second remote failure
	 * returns without posting.
	 */
	public byte[] getImage(ECommUtil eComm, String appId, Document xmlDoc)
	{
		final String METHOD_NAME = "getImage";
		// Prepare the WB for WebSrv processing
		wbDataset wb = null;
		byte[] retVal = null;

		try {
			wb = prep(eComm, appId, "", xmlDoc);

			// Run the job via the server handle, retry if there is a remote exception
			boolean reconnectAttempted = false;
			while (true)
			{
				try
				{
					retVal = server.getImage(wb);
					break; // We made it, break out of this while loop
				} catch (Exception ex_sock)
				{
					logThrowable(ex_sock, "NSRemoteInvoker::"+METHOD_NAME+" - A remote error occurred for server: "+serverURL);
					server = null;

					// If we already tried to reconnect, somthing is broke
					if (reconnectAttempted)
					{
						// Returns without calling post.
						return retVal;
					}
					reconnectAttempted = true;

					if (isDebugOn())
						logDebug("NSRemoteInvoker::"+METHOD_NAME+" -  attempting to reconnect to "+serverURL+"...");
					verifyNSConnection(eComm);
					// If we don't have a connection, throw an exception to post the errors
					if ( server == null )
						throw new Exception("NSRemoteInvoker::"+METHOD_NAME+" : Could not connect to NetServer");
				}
			}
		} catch (Exception ex_outer)
		{
			//the requestInfo and responseInfo DB isn't necessarily using the default
			// jobmgr configuration, so we must hard-code the xml db tag names
			wb = new wbDataset( xmlDoc.getRootElement() );
			wb.addError("CONNECT_ERROR", "Could not connect to NetServer", "NSRemoteInvoker");
		}

		// Finish up processing and return
		post(eComm, appId, "", wb, xmlDoc);

		return ( retVal );
	}

	/**
	 * Follows the same retry-once pattern as executeRequest, but returns nothing: a second failure
	 * posts CONNECT_ERROR, as a failed connect does.
	 */
	public void uploadSource(ECommUtil eComm, String appId, Document xmlDoc, byte[] sourceData)
	{
		final String METHOD_NAME = "uploadSource";
		// Prepare the WB for WebSrv processing
		wbDataset wb = null;

		try {
			wb = prep(eComm, appId, "", xmlDoc);

			// Run the job via the server handle, retry if there is a remote exception
			boolean reconnectAttempted = false;
			while (true)
			{
				try
				{
					 server.uploadSource(wb, sourceData);
					break; // We made it, break out of this while loop
				} catch (Exception ex_sock)
				{
					logThrowable(ex_sock, "NSRemoteInvoker::"+METHOD_NAME+" - A remote error occurred for server: "+serverURL);
					server = null;

					// If we already tried to reconnect, somthing is broke: post the error
					if (reconnectAttempted)
					{
						throw ex_sock;
					}
					reconnectAttempted = true;

					if (isDebugOn())
						logDebug("NSRemoteInvoker::"+METHOD_NAME+" -  attempting to reconnect to "+serverURL+"...");
					verifyNSConnection(eComm);
					// If we don't have a connection, throw an exception to post the errors
					if ( server == null )
						throw new Exception("NSRemoteInvoker::"+METHOD_NAME+" : Could not connect to NetServer");
				}
			}
		} catch (Exception ex_outer)
		{
			//the requestInfo and responseInfo DB isn't necessarily using the default
			// jobmgr configuration, so we must hard-code the xml db tag names
			wb = new wbDataset( xmlDoc.getRootElement() );
			wb.addError("CONNECT_ERROR", "Could not connect to NetServer", "NSRemoteInvoker");
		}

		// Finish up processing and return
		post(eComm, appId, "", wb, xmlDoc);

		return;
	}

	/**
	 * Throws when no server can be reached, so the caller's outer catch posts CONNECT_ERROR.
	 */
	public wbDataset prep(ECommUtil eComm, String appId, String jobName, Document xmlDoc) throws Exception
	{
		// Prepare the WB for WebSrv processing
		wbDataset wb = prepareJobWB(eComm, appId, jobName, xmlDoc);

		// Verify a connection to the NetServer
		if ( server == null )
			verifyNSConnection(eComm);

		// If we don't have a connection, throw an exception to post the errors
		if ( server == null )
			throw new Exception("NSRemoteInvoker : Could not connect to NetServer");

		return ( wb );
	}

	/**
	 * Makes the dataset's element the document root, replacing any old root.
	 */
	private void post(ECommUtil eComm, String appId, String jobName, wbDataset wb, Document xmlDoc)
	{
		final String METHOD_NAME = "post";
		// Call our parent class to do the common processing
		reportJobResults(eComm, appId, jobName, wb);

		if ( isDebugOn() )
			logDebug("NSRemoteInvoker::"+METHOD_NAME+" - xmlDoc before processing = "+xmlDoc.asXML());

		//the requestInfo and responseInfo DB isn't necessarily using the default
		// jobmgr configuration, so we must hard-code the xml db tag names
		// So we have to make sure that the requestInfo/responseInfo DB is the
		// first tag in the doc
		Element elem = wb.getElement();
		// dom4j will not add an element that still has a parent. When wb was built on xmlDoc's
		// root, this detach already leaves the document without a root.
		elem.detach();

		//we must remove the old document root (if it exists)
		elem = xmlDoc.getRootElement();
		if ( elem != null )
			elem.detach();
		//now add the above object as our new document root
		xmlDoc.add(wb.getElement());

		if ( isDebugOn() )
			logDebug("NSRemoteInvoker::"+METHOD_NAME+" - xmlDoc after processing = "+xmlDoc.asXML());
	}

	/**
	 * Does nothing when already connected. Otherwise the URL is reread from configuration, using
	 * PrivateJobServer when blank. A failed lookup is only logged and leaves server null.
	 */
	public void verifyNSConnection(ECommUtil eComm)
	{
		final String METHOD_NAME = "verifyNSConnection";

		// serverURL is reassigned below, so the lock is the class, which every caller shares.
		synchronized ( NSRemoteInvoker.class )
		{
			// Don't reconnect if we're already connected
			if (server != null)
				return;

			// Retrieve the server URL from the configuration
			serverURL = eComm.getAppCfgParameter(tagNetServerURL);
			if (StringHelpers.isBlank(serverURL))
				serverURL = defaultNetServerURL;

			if (isDebugOn())
				logDebug("NSRemoteInvoker::"+METHOD_NAME+" - Attempting to connect to NetServer : "+serverURL);
			try {
				// Naming.lookup takes an RMI URL or a bare name resolved against the local
				// registry.
				server = (iJobServerRMIwb) Naming.lookup(serverURL);
				if (isDebugOn())
					logDebug("NSRemoteInvoker::"+METHOD_NAME+" - Successful connection to NetServer : "+serverURL);
			} catch (Exception e)
			{
				//set server handle to null so we know that we had not made
				// a connection to the NetServer
				server = null;
				logThrowable(e, "NSRemoteInvoker::"+METHOD_NAME+" - A connection error occurred for server: "+serverURL);
			}
		}
	}
}
