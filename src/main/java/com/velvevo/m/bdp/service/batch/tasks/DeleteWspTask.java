/*
 * Deletes a workspace, named by the wspCode attribute, through the repository's file system
 * workspace provider. Two optional attributes, dropContent and dropGenerations, become flags
 * passed to the provider's deleteWsp. initTask returns null, so nested elements are not handled.
 * run records any exception and its message, and buildRichStatus writes them as an error child
 * only when the status is Failed.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wspfs.FsWspProvider;

import org.xml.sax.Attributes;

public class DeleteWspTask extends TaskBase {

  protected String fWspCode;
  
  /**
   * False unless the dropContent attribute is present and parses as true.
   */
  protected boolean fDropContent = false;
  
  protected boolean fDropGen = false;
  
  protected String fErrorMessage = null;

  protected Exception fException = null;

  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pDialog, Attributes pAttributes) {
    fTaskDef = pTaskDef;
    fDialog = pDialog;
    fWspCode = pAttributes.getValue("wspCode");
    // Boolean.parseBoolean ignores case and accepts only "true": "TRUE" gives true, while "yes" or
    // "1" give false.
    fDropContent = pAttributes.getValue("dropContent") != null && Boolean.parseBoolean(pAttributes.getValue("dropContent"));
    // Same rule as dropContent, read from the attribute named dropGenerations.
    fDropGen = pAttributes.getValue("dropGenerations") != null && Boolean.parseBoolean(pAttributes.getValue("dropGenerations"));
    return null;
  }

  @Override
  protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    return false;
  }
  
  @Override
  public boolean isSynchPrefered() {
    // Returns true, so deleting a workspace asks to run synchronously.
    return true;
  }

  @Override
  public void run() {
    xSetStatus(ITask.StatusTask.Pending);
    ITask.StatusTask returnStatus = ITask.StatusTask.Finished;
    try {
      WServiceBatch service = (WServiceBatch)fDialog.hGetService(); 
      // The cast requires an FsWspProvider; another provider type throws here and the task ends
      // Failed.
      FsWspProvider rep = (FsWspProvider) service.getRepository(fDialog).getWspProvider();
      // The two flags are passed exactly as parsed; what each one removes is decided by the
      // provider.
      rep.deleteWsp(fWspCode, fDropContent, fDropGen);
    }
    catch (Exception e){
      fException = e;
      if(fErrorMessage == null) {
        fErrorMessage = e.getMessage();
      }
      LogMgr.publishException(e);
      returnStatus = ITask.StatusTask.Failed;
    }  
    finally {
      xSetStatus(returnStatus);
    }
  }


  @Override
  public void buildRichStatus(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag(fTaskDef.getLocalName());
    pWriter.writeAttribute("taskId", fId);
    pWriter.writeAttribute("wspCode", fWspCode);
    pWriter.writeAttribute("status", getStatus().name());

    // The status element gets content only on Failed, to hold the error child; otherwise it is
    // written empty.
    if (fStatus == ITask.StatusTask.Failed) {
      pWriter.writeEndOpenTag();
      xWriteError(pWriter);
      pWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pWriter.writeEndEmptyTag();
    }
    
  }
  protected void xWriteError(IXmlWriter pWriter) throws Exception {
    // The message goes in an attribute and the exception's toString in the text; without an
    // exception the error element is empty.
    if(fErrorMessage != null || fException != null) {   
      pWriter.writeStartTag("error");
      if(fErrorMessage != null) {
        pWriter.writeAttribute("message", fErrorMessage);
      }
      if(fException == null) {
        pWriter.writeEndEmptyTag();
      }
      else {   
        pWriter.writeEndOpenTag();
        pWriter.writeText(fException.toString());
        pWriter.writeCloseTag("error");
      }
    }
  }
}
