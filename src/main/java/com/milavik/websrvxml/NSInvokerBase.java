package com.milavik.websrvxml;

import com.milavik.awd.ns2.TraceFlag;
import com.milavik.awd.util.StringHelpers;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommUtil;

import org.dom4j.Document;

/**
 * Implements abstract methods for executing an whiteboard against the
 * NetServer.
 */
public abstract class NSInvokerBase implements INetServerInvoker
{
    static final String CLASS_NAME = "com.milavik.websrvxml.NSInvokerBase";

    protected TraceFlag trace = null;
	
    public NSInvokerBase()
    {
        super();
    }

    /**
     * The first call stores the flag. Later calls pass the new flag to the stored flag's and()
     * instead of replacing it.
     */
    public void setTrace(TraceFlag t)
	{
    	if (trace != null)
    		trace.and(t);
    	else
    		trace = t;
	}
    
    /**
     * helper for testing trace
     */
    public boolean isDebugOn()
    {
    	// With a trace flag, debug output depends only on bit 8L of that flag; the LogManager
    	// level is not consulted.
    	if (trace != null)
    		return trace.isOn(8L);
    	return LogManager.isOn(Level.TRACE_INFORM); 
    }
    
    /**
     * log a debug message
     */
    public void logDebug(String m)
    {
    	// With a trace flag, messages go through log.debug rather than the DELoader2 logger.
    	if (trace != null)
    		log.debug(m);
    	else
    		DELoader2.getLogger().log(Level.TRACE_INFORM, "", "", m);
    }
    
    
    /**
     * log an error message
     */
    public void logThrowable(Throwable t, String m)
    {
    	if (trace != null)
    		log.log(t, m);
    	else
    		DELoader2.getLogger().log(Level.TRACE_ERROR, "", "", m + t);
    }
    
    
	/**
     * initializes the whiteboard for processing along with the job data.
     * @param ecomm the ecomm object.
     * @param appID the application Id
     * @param jobName the name of the job
     * @param docWB the whiteboard
     * @return the whiteboard
     */
	public wbDataset prepareJobWB(ECommUtil ecomm, String appID, String jobName, Document docWB) 
	{
		if (isDebugOn())
			logDebug("NSInvokerBase::prepareJobWB - entering method.");

        // initialize the ecomm whiteboard.
		wbDataset wbXML = new wbDataset(docWB.getRootElement());

		// A blank jobName falls back to the JOBNAME config value. Otherwise the name is trimmed
		// and slashes are replaced: "a/b/c;2" becomes "a_b_c".
		String name = "";
		
        // use the configured job name if none is given
        if (StringHelpers.isBlank(jobName))
        	name = ECommLoader.getAppConfigValue("JOBNAME");
        else
        {
        	int index = 0;
        	
        	// Strip off the job version after ';' before locating the true name.
        	if ((index = jobName.indexOf(';')) >= 0)
        		jobName = jobName.substring(0, index);
        	
            name = jobName.replace('/', '_');
        }

		wbXML.setChildText("jobName", name);
        // store the application id.
		wbXML.setChildText("appName", appID);

		if (isDebugOn())
			logDebug("NSInvokerBase::prepareJobWB - Prepared XML Doc = " + wbXML.toString());

		if (isDebugOn())
			logDebug("NSInvokerBase::prepareJobWB - leaving method.");
			
		return wbXML;

    }

    /**
     * reports the results from the processing of the request to the net server. 
     * @param ecomm the ecomm object
     * @param appID the application Id
     * @param jobName the name of the job
     * @param wbXML the job whiteboard
     */
    public void reportJobResults(ECommUtil ecomm, String appID, String jobName, wbDataset wbXML)
    {
		// Does nothing unless debug is on; the return code, description and last task are only
		// logged.
		if (isDebugOn())
		{
	        String jobReturnCode = wbXML.getChildText("jobReturnCode");
	        String jobReturnDescription = wbXML.getChildText("jobReturnCodeDescription");
	        String jobLastObject = wbXML.getChildText("jobLastObject");

	        StringBuffer msg = new StringBuffer(256);

	        msg.append(jobName);
	        msg.append(" executed with a return code: ");
			msg.append(jobReturnCode);
			msg.append(" - ");
			msg.append(jobReturnDescription);
			msg.append(" Last task to execute: ");
			msg.append(jobLastObject);
			msg.append(" Return XML: ");
			msg.append(wbXML);

			logDebug("NSInvokerBase::reportJobResults - " + msg.toString());

			DELoader2.clearBuffer(msg);
		}
    }

}
