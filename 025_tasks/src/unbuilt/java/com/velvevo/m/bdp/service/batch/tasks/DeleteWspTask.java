/*
 * Runs one batch task that removes a workspace from the repository tied to the batch dialog and
 * reports the outcome as XML. initTask reads the workspace code and two flags from the task's
 * attributes, and run passes them to the repository removal, moving the status from Pending to
 * Finished or Failed. buildRichStatus writes the task element and, only after a failure, a nested
 * error element built from the stored message and exception.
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

public class DeleteWspTask extends TaskBase{

  protected String fWspCode;
  
  /**
   * Both flags stay false unless the attribute reads true ignoring case, because
   * Boolean.parseBoolean gives false for null or any other text; for example dropContent="TRUE"
   * gives true, while "yes" gives false.
   */
  protected boolean fDropContent = false;
  protected boolean fDropGen = false;
  protected String fErrorMessage = null;
  protected Exception fException = null;
  
  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pBatchDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fDialog = pBatchDialog;
    fWspCode = pAtts.getValue("wspCode");
    fDropContent = Boolean.parseBoolean(pAtts.getValue("dropContent"));
    fDropGen = Boolean.parseBoolean(pAtts.getValue("dropGenerations"));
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
      // A repository that is not an HRepositoryFs2 throws ClassCastException here, which ends the
      // task as Failed.
      HRepositoryFs2 vReposFs2 = (HRepositoryFs2)vRepos;
      vReposFs2.hRemoveWsp(fWspCode, fDropContent, fDropGen);
    } catch (Exception e) {
      fException = e;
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
    if (fStatus == ITask.StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }
  
  /**
   * Writes nothing when neither a message nor an exception is stored; a message alone gives an
   * empty error element, and an exception adds its toString as the element's text.
   */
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
