package com.milavik.websrvxml;

import com.milavik.awd.ns2.nsLoader;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.ecomm.ECommUtil;

import org.dom4j.Document;

/**
 * class provides methods used to communicate request to the
 * Net Server running within the web servers VM.
 *
 * All request are handled using the xml Document object. The client is responsible for converting
 * the request into the specified root document element.
 */
public class NSLocalInvoker extends NSInvokerBase
{
	static final String CLASS_NAME = "com.milavik.websrvxml.NSLocalInvoker";

	/**
	 * runs the job in the local NetServer.
	 * @param ecomm the ecomm object
	 * @param appId the application ID
	 * @param jobName the name of the job
	 * @param docWB the whiteboard
	 * @return always 0
	 */
	public int executeRequest(ECommUtil ecomm, String appId, String jobName, Document docWB)
	{

		// prepare the whiteboard for the job
		wbDataset wbXML = prepareJobWB(ecomm, appId, jobName, docWB);

		// Make sure the netserver is running.
		verifyNetServer(ecomm);

		// run the job -  use the wb obj to maintain the data between tasks.
		nsLoader.runJob(wbXML);

		// report results
		reportJobResults(ecomm, appId, jobName, wbXML);
		
		// Always returns 0. The job's outcome is left in the whiteboard fields jobReturnCode and
		// jobReturnCodeDescription.
		return 0;

	}

	public byte[] getImage(ECommUtil ecomm, String appId, Document docWB)
	{
		// An empty job name makes prepareJobWB use the configured JOBNAME.
		final String jobName = "";
        
		wbDataset wbXML = prepareJobWB(ecomm, appId, jobName, docWB);

		// Make sure the netserver is running.
		verifyNetServer(ecomm);

		// get the image from the drawer
		byte[] bytImg = nsLoader.getImage(wbXML);

		// report results
		reportJobResults(ecomm, appId, jobName, wbXML);

		return(bytImg);
	}
	
	public void uploadSource(ECommUtil ecomm, String appId, Document docWB, byte[] data)
	{
		final String jobName = "";
        
		wbDataset wbXML = prepareJobWB(ecomm, appId, jobName, docWB);

		// Make sure the netserver is running.
		verifyNetServer(ecomm);

		// upload source to drawer
		nsLoader.uploadSource(wbXML, data);

		// report results
		reportJobResults(ecomm, appId, jobName, wbXML);
	}


	/**
	 * Reads NSCONFIG from the ecomm object's application config. The result of startNetServer is
	 * not checked, so the job proceeds even if no NetServer starts.
	 */
	public void verifyNetServer(ECommUtil ecomm)
	{
		if (nsLoader.nsIsRunning())
			return;

		String NSConfig = ecomm.getAppCfgParameter("NSCONFIG");

		if (isDebugOn())
			logDebug("NSLocalInvoker::verifyNetServer -  - Starting NetServer with configuration document: " + NSConfig);

		// call the loader to start the netserver
		DELoader2.startNetServer(NSConfig);		
	}


}
