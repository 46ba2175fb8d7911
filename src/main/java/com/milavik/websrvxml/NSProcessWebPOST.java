/*
 * Runs the configured request element as a job after flattening its name/value parameter entries
 * into plain child elements. The result, renamed output, is moved into a new response container
 * and the reply is marked form-urlencoded. When no request element exists, an error element takes
 * the job's place in the response.
 */
package com.milavik.websrvxml;

import com.milavik.awd.ns2.TraceFlag;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NSProcessWebPOST extends NSProcessWebBase {

  public NSProcessWebPOST()
  {
  }


  public int execute(wbDataset wb, TraceFlag trace) throws awdError 
  {
    if (!init(wb, trace))
      return -1;

    Element whiteboard = wb.getElement();
    Element processNode = getProcessNode(whiteboard, null, trace);

    if (processNode == null) {

      if (trace.isOn(8L))
        log.log(NO_JOB_NODE, requestNodeName); 

			Document docError = DocumentHelper.createDocument();
			Element rootError = docError.addElement("error");
			wbDataset wbError = new wbDataset(rootError);
			
			wbError.addError(new awdError(NO_JOB_NODE, requestNodeName), getTaskName());
			// The dataset's error child becomes the response node, so the reply path names that
			// element rather than output.
			processNode = wbError.childByName(wbDataset.nodeError).getElement();
			
      wbError = null;
      rootError = null;
			docError = null;
      
    } else {
      collapseParameters(processNode);

      js.runJobs(new wbDataset(processNode));
      // Renamed after the job runs, so the path createResponse writes becomes //output.
      processNode.setName("output");

      Attribute attrib = processNode.attribute("complete");

      if (attrib != null) {
        processNode.remove(attrib);
        attrib = null;
      }
        
      if (trace.isOn(8L))
        log.debug(getTaskName() + " - Here is the job Node after running the job: " + processNode);

    } // if error node

    createResponse(whiteboard, processNode, trace);

    setResponseHeader(whiteboard, headerContentType, "application/x-www-form-urlencoded");

    processNode = null;
    whiteboard = null;
    
    return 0;
  }


  protected void collapseParameters(Element jobNode)
  {
    // A parameter whose name text is a and value text is 1 becomes an element a with text 1,
    // appended to jobNode. Both texts are trimmed, and each parameter element is removed once its
    // copy is added. Repeated names give repeated elements.
    List params = jobNode.elements("parameter");
    Element param = null;
    String name = null;
    String value = null;
    Element newParam = null;
    
		for (int i = 0; i < params.size(); i++) {
			param = (Element)params.get(i);
      name = param.elementTextTrim("name");
      value = param.elementTextTrim("value");
      newParam = jobNode.addElement(name);
      newParam.setText(value);
      param.detach();

      param = null;
      newParam = null;

    } // for i

    params = null;
    name = null;
    value = null;
  }



} // class
