/*
 * Handles SOAP requests by taking the Envelope child out of the configured request element and
 * running each performJob element in its Body through the shared job server. The envelope is then
 * moved into a new response container with a SOAP content type. A missing Envelope or Body is
 * answered with a SOAP Fault instead of a job run, and an exception from a job becomes a Fault in
 * the Body. execute must call init first, because the request and fault helpers read the trace
 * field it sets.
 */
package com.milavik.websrvxml;

import com.milavik.awd.ns2.TraceFlag;
import com.milavik.awd.util.StringHelpers;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class NSProcessWebSOAP extends NSProcessWebBase {

  public NSProcessWebSOAP() {}


  public int execute(wbDataset wb, TraceFlag trace) throws awdError 
  {
    String soapUri = "http://schemas.xmlsoap.org/soap/envelope/";
    String soapUriPrefix = "SOAP";

    // rc starts at 1 and is set to 0 only when a substitute envelope is built, which skips job
    // execution below.
    int rc = 1;

    if (!init(wb, trace))
      return -1;

    Element whiteboard = wb.getElement();
    Element processNode = null;

    // Returns the first Envelope child of the request element, already detached, or null when
    // either element is missing.
    Element envNode = getProcessNode(whiteboard, "Envelope", trace);

    if (envNode == null) {
      if (trace.isOn(8L))
        log.debug(getTaskName() + "There was no SOAP Envelope, nothing to process."); 

      Document docEnv = DocumentHelper.createDocument();

      // The substitute envelope sits in its own document, bound to the SOAP envelope namespace
      // under the prefix SOAP.
      envNode = docEnv.addElement(soapUriPrefix + ":Envelope", soapUri);
      envNode.addNamespace(soapUriPrefix, soapUri);

      processNode = envNode.addElement(soapUriPrefix + ":Body");

      String message = "SOAP Envelope node not found";
      String actor = "NetServer";
      String faultString = "Invalid SOAP request format.";
      int faultCode = 999;

      // Arguments land by position: message becomes faultstring, actor becomes faultactor,
      // faultString becomes detail and 999 becomes faultcode.
      createSoapFault(envNode, processNode, message, actor, faultString, faultCode);

      rc = 0;

      docEnv = null;
    }

    if (rc != 0) {
      Namespace soapNs = envNode.getNamespace();
      String prefix = soapUriPrefix;
      if (soapNs != null) {
        // The prefix comes from the envelope's namespace, with SOAP as the fallback given to
        // StringHelpers.getDefValue. It is used only to name a Body that is added on failure.
        prefix = StringHelpers.getDefValue(soapNs.getPrefix(), soapUriPrefix);
        soapNs = null;
      }

      log.debug("Namespace: " + prefix);

      // Gives the detached envelope a document as its root; docEnv is used afterwards only for the
      // trace dump.
      Document docEnv = DocumentHelper.createDocument(envNode);

      executeSoapRequest(envNode, prefix);

      if (trace.isOn(8L))
        log.debug(getTaskName() + " - Here is the docEnvelope after running the job: " + docEnv.asXML());
    }

    // Reached on both paths, so the reply holds either the processed request envelope or the
    // substitute fault envelope.
    createResponse(whiteboard, envNode, trace);

    setResponseHeader(whiteboard, headerContentType, "application/soap+xml");

    processNode = null;
    envNode = null;
    whiteboard = null;
    
    // Returns 0 whatever the request or job outcome; failures reach the caller only as Faults in
    // the reply.
    return 0;
  }


  /**
   * Copies the envelope namespace and its additional namespaces onto the whiteboard root so a
   * prefixed XPath such as "//SOAP:Envelope" can resolve. The prefix is the envelope's own.
   */
  protected void createResponse(Element whiteboard, Element responseNode, TraceFlag trace) 
  {
    Namespace soapNS = responseNode.getNamespace();
    whiteboard.addNamespace(soapNS.getPrefix(), soapNS.getURI());

    List nses = responseNode.additionalNamespaces();

    for (int i = 0; i < nses.size(); i++) {
      soapNS = (Namespace)nses.get(i);
      whiteboard.addNamespace(soapNS.getPrefix(), soapNS.getURI());
    }

    // With prefix SOAP and an element named Envelope, the path written is //SOAP:Envelope.
    String prefix = responseNode.getNamespacePrefix();
    if (prefix == null)
      prefix = "SOAP";

    Element containerNode = whiteboard.addElement(responseContainerName);
    Element resNode = containerNode.addElement(responseNodeName);

    String res = "//" + prefix + ":" + responseNode.getName();

    resNode.setText(res);

    responseNode.detach();

    containerNode.add(responseNode);

    if (trace.isOn(8L))
      log.debug(getTaskName() + " - Here is the whiteboard after adding the response: " + whiteboard.asXML());

    resNode = null;
    containerNode = null;
  }




  /**
   * Works on the envelope in place and writes each failure into its Body as a Fault. rc stays 0 on
   * every path, since executeSoapJob returns 0.
   */
  public int executeSoapRequest(Element docEnvelope, String prefix)
  {
    Element body = null;
    String nodeName = "";
    int rc = 0;
    Element node = null;

    if (trace.isOn(8L))
      log.debug(getTaskName() + " - Executing a SOAP request.");

    body = docEnvelope.element("Body");

    if (body == null) {
      if (trace.isOn(8L))
        log.debug(getTaskName() + " - SOAP Body node not found."); 

      String message = "SOAP Body node not found";
      String actor = "NetServer";
      String faultString = "Invalid SOAP request format.";
      int faultCode = 999;

      // The new Body takes the caller's prefix. createSoapFault, scoped to the envelope, removes
      // the first performJob found anywhere in it before adding the Fault.
      body = docEnvelope.addElement(prefix + ":Body");

      createSoapFault(docEnvelope, body, message, actor, faultString, faultCode);

      node = null;
      return rc;
    }

    List list = body.elements();
    int size = list.size();
      
    for (int i = 0; i < size; i++) {
      node = (Element)list.get(i);

      nodeName = node.getName();
        
      if (trace.isOn(8L))
        log.debug(getTaskName() + " - Looping thru the SOAP Body nodes, node name is " + nodeName);

      try {
        // Only children named exactly performJob run; any other Body child is skipped without a
        // Fault.
        if (nodeName.compareTo("performJob") == 0)
          rc = executeSoapJob(docEnvelope, body, node);

      } catch(Exception e) {
        int faultCode = 999;
        String faultString = "Exception caught executing job";
        // The exception message becomes faultactor and its class name becomes detail.
        String actor = e.getMessage();
        String detail = e.getClass().toString();
          
        createSoapFault(node, body, faultString, actor, detail, faultCode);
      }

    } // for i

    list = null;

    body = null; // leave the node dangling
    node = null;
    nodeName = null;
    
    return rc;
  }
  

  /**
   * Wraps the performJob element as a job whiteboard and runs it in place, so results land inside
   * the envelope. Any exception propagates to the caller's catch.
   */
  private int executeSoapJob(Element docEnvelope, Element body, Element processNode) 
  {
    int rc = 0;

    wbDataset jobWB = new wbDataset(processNode);

    if (trace.isOn(8L))
      log.debug(getTaskName() + " - Running a job, whiteboard is: " + jobWB);

    js.runJobs(jobWB);
    
    jobWB = null;

    return rc;
  }


  /**
   * Before adding the Fault, removes the first performJob at or under jobScope: the failed job
   * itself when that is what is passed. A null text leaves its child element empty.
   */
  private void createSoapFault(Element jobScope, Element body, String faultString, String faultActor, String detail, int faultCode) {

    Element node = null;
    Element faultNode = null;

    String elemName = "";
    
    if (trace.isOn(8L))
      log.debug(getTaskName() + " - Creating SOAP fault, faultstring = " + faultString + ", faultactor = " + faultActor + ", detail = " + detail); 


    // descendant-or-self means an envelope scope removes the first performJob anywhere under it,
    // while a performJob scope matches the element itself.
    elemName = "descendant-or-self::performJob";

    node = (Element)jobScope.selectSingleNode(elemName);

    if (node != null)
      node.detach();

    // Fault is added without a namespace prefix. Its children follow in the order faultstring,
    // faultactor, detail, faultcode.
    node = body.addElement("Fault");

    if (node != null) {

      elemName = "faultstring";

      faultNode = node.addElement(elemName);

      if (faultNode != null)
        if (faultString != null)
          faultNode.setText(faultString);

      faultNode = null;
      elemName = "faultactor";

      faultNode = node.addElement(elemName);

      if (faultNode != null) {
        if (faultActor != null)
          faultNode.setText(faultActor);

      } else {
        faultNode.setText("Actor not provided");
      }

      faultNode = null;

      elemName = "detail";

      faultNode = node.addElement(elemName);

      if (faultNode != null)
        if (detail != null)
          faultNode.setText(detail);
      
      faultNode = null;
      elemName = "faultcode";

      faultNode = node.addElement(elemName);

      // faultcode holds the integer as decimal text, so 999 is written as the string 999.
      if (faultNode != null)
        faultNode.setText(String.valueOf(faultCode));

      faultNode = null;
      
    } // END node not null

    node = null;
    faultNode = null;
    elemName = null;
  }

} // class
