/*
 * Copies the text of the first image element on the whiteboard into the response container through
 * processImage. When no response container exists, an error element is added to the whiteboard
 * instead. A whiteboard without an image element is left unchanged.
 */
package com.milavik.websrvxml;

import com.milavik.awd.ns2.TraceFlag;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NSProcessWebImage extends NSProcessWebBase {

  public NSProcessWebImage()
  {
  }


  public int execute(wbDataset wb, TraceFlag trace) throws awdError 
  {
    if (!init(wb, trace))
      return -1;

    Element whiteboard = wb.getElement();

    Element responseNode = (Element)whiteboard.selectSingleNode("//image");

    // A missing image element is not an error: the task returns 0 and changes nothing.
    if (responseNode == null)
      return 0;

    Element processNode = getResponseContainer(whiteboard, trace);

    if (processNode == null) {

      if (trace.isOn(8L))
        log.log(NO_JOB_NODE, requestNodeName); 

			// The error is built in its own document, then its error element is detached and moved
			// onto the whiteboard root.
			Document docError = DocumentHelper.createDocument();
			Element rootError = docError.addElement(wbDataset.nodeError);
			wbDataset wbError = new wbDataset(rootError);
			
			wbError.addError(new awdError(NO_JOB_NODE, responseContainerName), getTaskName());
			Element elError = wbError.childByName(wbDataset.nodeError).getElement();
			elError.detach();
			
			whiteboard.add(elError);

      wbError = null;
      rootError = null;
			docError = null;
      
    } else {
      processImage(processNode, responseNode);

    } // if error node

    processNode = null;
    responseNode = null;
    whiteboard = null;
    
    return 0;
  }



} // class
