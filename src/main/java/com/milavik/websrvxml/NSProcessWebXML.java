/*
 * Runs the first child element of the configured request element as a job, then moves it and its
 * results into a new response container served as text/xml. A missing request element, or one with
 * no children, is answered with an error element in the job's place.
 */
package com.milavik.websrvxml;

import com.milavik.awd.ns2.TraceFlag;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NSProcessWebXML extends NSProcessWebBase {

  public NSProcessWebXML()
  {
  }


  public int execute(wbDataset wb, TraceFlag trace) throws awdError 
  {
    if (!init(wb, trace))
      return -1;

    Element whiteboard = wb.getElement();

    Element processNode = getProcessNode(whiteboard, null, trace);

    if (processNode != null) {
      List jobs = processNode.elements();

      // Only the first child is run; any later children stay in the request element untouched.
      if (jobs.size() == 0)
        processNode = null;

      else
        processNode = (Element)jobs.get(0);

      jobs = null;

    } // if processNode not null

    if (processNode == null) {

      if (trace.isOn(8L))
        log.log(NO_JOB_NODE, requestNodeName); 

			Document docError = DocumentHelper.createDocument();
			Element rootError = docError.addElement("error");
			wbDataset wbError = new wbDataset(rootError);
			
			wbError.addError(new awdError(NO_JOB_NODE, requestNodeName), getTaskName());
			processNode = wbError.childByName(wbDataset.nodeError).getElement();
			
      wbError = null;
      rootError = null;
			docError = null;
      
    } else {
      // The job runs on the element in place, so its results are what createResponse then detaches
      // and moves.
      js.runJobs(new wbDataset(processNode));
      
      if (trace.isOn(8L))
        log.debug(getTaskName() + " - Here is the job Node after running the job: " + processNode);

    } // if error node

    // The response path is // plus the moved element's name, e.g. //orderJob for a job element
    // named orderJob.
    createResponse(whiteboard, processNode, trace);

    setResponseHeader(whiteboard, headerContentType, "text/xml");

    processNode = null;
    whiteboard = null;
    
    return 0;
  }



} // class
