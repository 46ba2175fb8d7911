package com.milavik.websrvxml;

import com.milavik.awd.ns2.TraceFlag;
import com.milavik.ecomm.ECommUtil;

import org.dom4j.Document;

/**
 * Interface for methods used to invoke the Net Server.
 */
public interface INetServerInvoker
{
    /**
     *  Execute an application job in the Net Server
     *  @param ecomm the ecomm object representing the session
     *  @param appId the application ID (application directory)
     *  @param jobName the name of the job
     *  @param docWB the whiteboard to use for the request
     */
    public  int executeRequest(ECommUtil ecomm, String appId, String jobName, Document docWB);


    /**
     * gets an image for the specified application ID and drawer ID
     * @param ecomm the ecomm object representing the session
     * @param appId the application ID (application directory)
     * @param docWB the whiteboard to use for the request
     */
    public byte[] getImage(ECommUtil ecomm, String appId, Document docWB);

    /**
     * uploads the data to the specified drawer ID
     * @param ecomm the ecomm object representing the session
     * @param appId the application ID (application directory)
     * @param docWB the whiteboard to use for the request
     * @param data the binary data
     */
    public void uploadSource(ECommUtil ecomm, String appId, Document docWB, byte[] data);
    
    /**
     * sets the trace flag for the invoker
     * @param flag the trace flag
     */
    public void setTrace(TraceFlag flag);
}
