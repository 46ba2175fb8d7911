/*
 * Shared base for the web request tasks. It reads the request, response and container element
 * names from task configuration once. Its helpers then find the request element on the whiteboard
 * XML, move a result element into a new response container and append HTTP headers under it.
 * Subclasses must call init at the start of execute, because init stores the trace flag that later
 * helpers read from the field. The four name fields set which paths the helpers search and which
 * elements they create.
 */
package com.milavik.websrvxml;

import com.milavik.awd.JobServer.JobServer;
import com.milavik.awd.ns2.TraceFlag;
import com.milavik.awd.ns2.jobManager.ke.keTaskBase;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.awdMessageFormat;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;

import org.dom4j.Element;

public abstract class NSProcessWebBase extends keTaskBase {

  /**
   * The {0} slot takes the name passed at each use, so with the request default it reads "There
   * was no request Node, nothing to process."
   */
  protected static final awdMessageFormat NO_JOB_NODE =
      new awdMessageFormat("NO_JOB_NODE", "There was no {0} Node, nothing to process.");

  public static JobServer js = new JobServer();
  /**
   * Per instance: once set, later init calls skip the configuration read and keep the names
   * already loaded.
   */
  public boolean initialized = false;

  public static final String tagRequestContainerName = "requestContainerName";
  public static final String tagRequestNodeName = "requestNodeName";
  public static final String tagResponseContainerName = "responseContainerName";
  public static final String tagResponseNodeName = "responseNodeName";

  public static final String headerContentType = "Content-Type";

  public String requestContainerName = "requestInfo";
  public String requestNodeName = "request";
  public String responseContainerName = "responseInfo";
  public String responseNodeName = "response";

  protected TraceFlag trace = null;

  protected boolean init(wbDataset wb, TraceFlag tr) throws awdError
  {
    if (!initialized) {
      initialized = true;
     
      wbDataset taskCfgData = getConfigData();

      if (taskCfgData != null) {
        if (tr.isOn(8L))
          log.debug(getTaskName() + " - Using the following configuration data: " + taskCfgData);

        // Whenever configuration data exists, all four names are reassigned from its children with
        // the matching tags, not only those a caller expects to change.
        requestContainerName = taskCfgData.getChildText(tagRequestContainerName);
        requestNodeName = taskCfgData.getChildText(tagRequestNodeName);
        responseContainerName = taskCfgData.getChildText(tagResponseContainerName);
        responseNodeName = taskCfgData.getChildText(tagResponseNodeName);
      }

    } // if not initialized

    if (tr.isOn(8L))
      log.debug(getTaskName() + " - Using the following configuration: " +
                        " requestContainerName = " + requestContainerName + 
                        ", requestNodeName = " + requestNodeName + 
                        ", responseContainerName = " + responseContainerName + 
                        ", responseNodeName = " + responseNodeName);

    // Assigned on every call, not just the first, so code reading the field uses the current
    // execution's flag.
    trace = tr;

    return true;
  }



  protected Element getProcessNode(Element whiteboard, String nodeName, TraceFlag trace) 
  {
    Element jobNode = null;
    // With the default names this is //requestInfo/request, matching the first request element
    // under any requestInfo element at any depth.
    Element requestNode = (Element)whiteboard.selectSingleNode("//" + requestContainerName + "/" + requestNodeName);

    if (requestNode == null) {
      if (trace.isOn(8L))
        log.debug(getTaskName() + "There was no request node, nothing to process."); 

    } else {

      if (nodeName == null) {
        // With no child name the request element itself is returned, still attached under its
        // container.
        jobNode = requestNode;

      } else {
        // Only the first child with this name is taken. It is detached so it can be moved
        // elsewhere, and null comes back when no such child exists.
        jobNode = requestNode.element(nodeName);

        if (jobNode != null)
          jobNode.detach();
    
        requestNode = null;

      } // if nodeName was provided

    } // if request container was found
    
    return jobNode;
  }



  protected Element getResponseContainer(Element whiteboard, TraceFlag trace) 
  {
    Element container = (Element)whiteboard.selectSingleNode("//" + responseContainerName);
    
    if (container == null)
      if (trace.isOn(8L))
        log.debug(getTaskName() + "There was no response node, nothing to process."); 

    return container;
  }



  /**
   * Expects container to hold a responseNodeName child whose text is an XPath, relative to
   * container, to the image node. That node is removed, the response text is repointed to //data,
   * and dataNode's text is copied into a new data element beside an encode flag.
   */
  protected void processImage(Element container, Element dataNode)
  {
    if (dataNode != null) {
      Element responseNode = container.element(responseNodeName);
      Element imageNode = (Element)container.selectSingleNode(responseNode.getText());
      
      imageNode.detach();

      responseNode.setText("//data");

      Element imageElem = container.addElement("data");
      imageElem.setText(dataNode.getText());

      Element encodeElem = container.addElement("encode");
      
      // Only the presence of an encoding attribute counts, not its value: Y when present, N when
      // absent.
      if (dataNode.attributeValue("encoding") != null)
        encodeElem.setText("Y");
      else
        encodeElem.setText("N");


      imageNode = null;
      imageElem = null;
      encodeElem = null;
      responseNode = null;

    } // if dataNode was provided
  }




  /**
   * Each call appends a new header entry, so setting the same name twice leaves two entries. The
   * container and headers elements are created only when missing.
   */
  protected void setResponseHeader(Element whiteboard, String name, String value) 
  {
    Element container = null;
    Element header = null;
    
    container = (Element)whiteboard.selectSingleNode("//" + responseContainerName);
    
    if (container == null)
      container = whiteboard.addElement(responseContainerName);

    Element headers = container.element("headers");

    if (headers == null)
      headers = container.addElement("headers");
  
    header = headers.addElement("header");

    Element nameElement = header.addElement("name");
    nameElement.setText(name);

    Element valueElement = header.addElement("value");

    valueElement.setText(value);

    header = null;
    nameElement = null;
    valueElement = null;
    headers = null;
  }
    


  /**
   * Always adds a fresh response container to the whiteboard root instead of reusing one. Its
   * response child holds a path to the moved node, e.g. //output for an element named output.
   */
  protected void createResponse(Element whiteboard, Element responseNode, TraceFlag trace) 
  {
    Element containerNode = whiteboard.addElement(responseContainerName);
    Element resNode = containerNode.addElement(responseNodeName);

    String res = "//" + responseNode.getName();

    resNode.setText(res);

    // dom4j refuses to add an element that still has a parent, so the node is detached from
    // wherever it sits first.
    responseNode.detach();

    containerNode.add(responseNode);

    if (trace.isOn(8L))
      log.debug(getTaskName() + " - Here is the whiteboard after adding the response: " + whiteboard.asXML());

    resNode = null;
    containerNode = null;
  }



} // class
