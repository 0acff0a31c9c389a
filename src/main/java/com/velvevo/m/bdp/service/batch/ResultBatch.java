/*
 * Writes the HTTP reply for a batch task. Once the task is finished or failed, its rich status is
 * serialised as UTF-8 XML into a memory buffer, so that length and ETag are known before the body
 * is sent. While the task still runs, a 202 reply carries only the task id as plain text, for
 * later polling.
 */
package com.velvevo.m.bdp.service.batch;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.main.ServletBase;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResultBatch implements ISenderHttpResponse {

  protected ITask fTask;

  public ResultBatch(ITask pTask) {
    this.fTask = pTask;
  }

  public void sendDialogResult(IHDialog pHDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    
    ITask.StatusTask lStatus = fTask.getStatus();
    if((lStatus == ITask.StatusTask.Finished) || (lStatus == ITask.StatusTask.Failed)) {
      pResponse.setStatus(HttpServletResponse.SC_OK);
      OutputStreamBlob lOs = new OutputStreamBlob();
      
      IXmlWriter jWriter = new XmlWriterAppendable(new OutputStreamWriter(lOs, "UTF-8"));
      jWriter.writeHeaderXml("UTF-8");
      fTask.buildRichStatus(jWriter);
      jWriter.close();
      // Buffering first gives the exact byte count used for both Content-Length and the ETag.
      int lSize = lOs.getLength();
      pResponse.setContentLength(lSize);
      pResponse.setContentType("text/xml");
      long l = System.currentTimeMillis();
      pResponse.setDateHeader("Last-Modified", l);
      pResponse.setHeader("ETag", xGetETag(lSize, l));
      lOs.writeIn(pResponse.getOutputStream());
      lOs.closeStream();
    } else { 
      // yet in execution
      
      pResponse.setStatus(HttpServletResponse.SC_ACCEPTED);
      pResponse.addHeader("Content-Type", "text/plain");
      String lId = fTask.getId();
      int lLength = lId.length();
      pResponse.setContentLength(lLength);
      // Each char is written as one byte, which fits the length set above for ids made of
      // hexadecimal digits, as createAndExecuteTask produces.
      for(int i=0; i<lLength; i++){
        pResponse.getOutputStream().write(lId.charAt(i));
      }
    }
  }
  
  protected String xGetETag(int pLength, long pLastModified) {
    // Joins body size and time, so 120 bytes at time 5000 gives "120-5000" wrapped in double
    // quotes.
    return "\"" + pLength + "-" + pLastModified + "\"";
  }

}
