/*
 * Runs the tasks declared as its nested elements, one after the other, in document order. Each
 * nested element is handed to the service's startTask with this task as parent, and any task
 * returned is kept in fSubGen. run executes them in the calling thread and, by default, stops at
 * the first failure; the haltOnError attribute turns this off only when it is exactly "false".
 * buildRichStatus nests each subtask's status inside this task's element.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.ITask;
import com.velvevo.m.bdp.service.batch.WServiceBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SequenceTask extends TaskBase {

  protected boolean fHaltOnError = true;  
  
  /**
   * Subtasks in the order their elements were read; run and buildRichStatus both follow this
   * order.
   */
  protected List<ITask> fSubGen = new ArrayList<ITask>();

  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pDialog, Attributes pAttributes) {
    fTaskDef = pTaskDef;
    fDialog = pDialog;
    String  haltOnError = pAttributes.getValue("haltOnError");
    // Only the exact value "false" disables halting: "FALSE" or "no" still halt, and a missing
    // attribute halts.
    fHaltOnError = (haltOnError == null ? true : !haltOnError.equals("false"));
    return this;
  }

  @Override
  protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // startTask returns null for an element that yields no task; such elements are skipped.
    ITask subGen = ((WServiceBatch)fDialog.hGetService()).startTask(this, fDialog, pNamespaceURI, pLocalName, pQName, pAtts);
    if(subGen != null) {
      fSubGen.add(subGen);
    }
    return false;
  }
  
  @Override
  public boolean isSynchPrefered() { 
    // True only if every subtask prefers synchronous running; an empty sequence returns true.
    for (int i = 0; i < fSubGen.size(); i++) {
      ITask task = fSubGen.get(i);
      if(!task.isSynchPrefered()) {
        return false;
      }
    }
    return true;
  }
  @Override
  public void run() {
    xSetStatus(ITask.StatusTask.Pending);
    ITask.StatusTask returnStatus = ITask.StatusTask.Finished;
    try {
      for (int i = 0; i < fSubGen.size(); i++) {
    	ITask subTask = fSubGen.get(i);          
        subTask.run();
        // Only the first failure changes the status; with fHaltOnError the return leaves later
        // subtasks unrun, and finally records Failed.
        if (returnStatus == ITask.StatusTask.Finished && subTask.getStatus() == ITask.StatusTask.Failed) {
          returnStatus = ITask.StatusTask.Failed;
          if(fHaltOnError) {
            return;
          }
        }
      }
    }
    catch (Exception e) {
      // An exception thrown by a subtask is logged and marks the sequence Failed; no error text is
      // kept for the status report.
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
    pWriter.writeAttribute("status", getStatus().name());
    pWriter.writeEndOpenTag();
    // Every subtask is reported, including ones skipped after a halt, each with whatever status it
    // holds.
    for (int i = 0; i < fSubGen.size(); i++) {
        fSubGen.get(i).buildRichStatus(pWriter);
    }
    pWriter.writeCloseTag(fTaskDef.getLocalName());
  }

  public boolean isHaltOnError() {
    return fHaltOnError;
  }

  /**
   * run reads this flag at each failure, so it replaces the value parsed from the attribute.
   */
  public void setHaltOnError(boolean pHaltOnError) {
    fHaltOnError = pHaltOnError;
  }
}
