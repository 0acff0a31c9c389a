/*
 * Runs one batch task that creates a workspace in the repository tied to the batch dialog, then
 * reports the outcome as XML. initTask must be called first: it stores the task definition, the
 * dialog and the workspace code taken from the task's start-element attributes. run moves the
 * status to Pending and ends at Finished or Failed, keeping any exception for buildRichStatus,
 * which writes a failure as a nested error element.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

public class CreateWspTask extends TaskBase{
  
  protected String fWspCode;
  protected String fErrorMessage = null;
  protected Exception fException = null;
  
  /**
   * Returns null, so no handler is offered for child elements; a missing wspCode attribute leaves
   * fWspCode null.
   */
  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pBatchDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fDialog = pBatchDialog;
    fWspCode = pAtts.getValue("wspCode");
    return null;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }
  
  @Override
  public boolean isSynchPrefered() {
    return true;
  }
  
  @Override
  public void run() {
    xSetStatus(ITask.StatusTask.Pending);
    ITask.StatusTask vEndStatus = ITask.StatusTask.Finished;
    try {
      WServiceBatch vService = (WServiceBatch) fDialog.hGetService();
      IHRepository vRepos = vService.getRepository(fDialog);
      // A repository of any other type throws ClassCastException here, which the catch turns into
      // a Failed status.
      HRepositoryFs2 vReposFs2 = (HRepositoryFs2)vRepos;
      vReposFs2.hCreateWsp(fWspCode, null, null, null, null);
    } catch (Exception e) {
      fException = e;
      // A message set before the failure is kept in place of the exception's own.
      if (fErrorMessage == null) {fErrorMessage = e.getMessage(); }
      HLogMgr.hPublishException(e);
      vEndStatus = ITask.StatusTask.Failed;
    } finally {
      xSetStatus(vEndStatus);  
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("wspCode", fWspCode);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // Only a failed task gets an open tag holding an error element; a Pending or Finished task is
    // closed as an empty element.
    if (fStatus == ITask.StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }
  
  protected void xWriteError(IXmlWriter pXmlWriter) throws Exception {
    if (fErrorMessage != null || fException != null) {
      pXmlWriter.writeStartTag("error");
      if (fErrorMessage != null) { pXmlWriter.writeAttribute("message", fErrorMessage); }
      if (fException == null) {
        pXmlWriter.writeEndEmptyTag();
      } else {
        pXmlWriter.writeEndOpenTag();
        pXmlWriter.writeText(fException.toString());
        pXmlWriter.writeCloseTag("error");
      }
    }
  }
  
}
