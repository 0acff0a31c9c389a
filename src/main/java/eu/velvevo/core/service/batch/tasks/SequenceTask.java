package eu.velvevo.core.service.batch.tasks;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Tâche qui exécute ses sous-tâches (ses éléments fils) l'une après l'autre, dans son contexte ; avec
 * haltOnError (par défaut), le premier échec arrête la séquence.
 */
public abstract class SequenceTask extends TaskBase {

  protected boolean fHaltOnError = true;

  /** Sous-tâches ; null tant que l'élément de la tâche n'a pas d'élément fils (une tâche sans séquence). */
  protected List<IBatchTask> fSubTasks = null;

  /** Remplace les variables dans les chaînes d'une structure json (copiée : l'originale ne change pas). */
  @SuppressWarnings("unchecked")
  public static Object deepReplaceVarsInJson(Object pJson, BatchContext pContext) {
    // Only strings are replaced. Numbers, booleans and null come back as the same object.
    if (pJson instanceof String) return replaceVars((String) pJson, pContext);
    if (pJson instanceof Map) {
      // The LinkedHashMap keeps the source key order in the copy.
      Map<String, Object> vCopy = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, Object> vEntry : ((Map<String, Object>) pJson).entrySet()) {
        vCopy.put(vEntry.getKey(), deepReplaceVarsInJson(vEntry.getValue(), pContext));
      }
      return vCopy;
    }
    if (pJson instanceof List) {
      List<Object> vCopy = new ArrayList<Object>();
      for (Object vItem : (List<Object>) pJson) vCopy.add(deepReplaceVarsInJson(vItem, pContext));
      return vCopy;
    }
    return pJson;
  }

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    // Halting stays on unless Options.isFalse accepts the attribute value.
    fHaltOnError = !Options.isFalse(pAtts.getValue("haltOnError"));
    return this;
  }

  /** La liste des sous-tâches naît au premier élément fils, avant que la tâche ne le lise. */
  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // The list is created only for a child element (fDepth > 0). A task without children keeps
    // null, runs nothing and prefers the caller's thread.
    if (fSubTasks == null && fDepth > 0) fSubTasks = new ArrayList<IBatchTask>();
    super.startElement(pUri, pLocalName, pQName, pAttributes);
  }

  /** Un élément fils est une sous-tâche, si le service en a une définition de ce nom. */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
    // An unknown child name is skipped without error, unlike an unknown root element.
    if (vTask != null) fSubTasks.add(vTask);
    return false;
  }

  /** La séquence s'exécute dans le thread de l'appelant si toutes ses sous-tâches le préfèrent. */
  @Override
  public boolean isSynchPrefered() {
    if (fSubTasks != null) for (IBatchTask vTask : fSubTasks) {
      if (!vTask.isSynchPrefered()) return false;
    }
    return true;
  }

  @Override
  public void run() {
    // Pending is set before the restriction check. An exception from checkRestrictions ends the
    // task as Failed, with its message.
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      checkRestrictions();
      vEndStatus = runSequence(vEndStatus);
    } catch (Exception e) {
      vEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  /**
   * Exécute les sous-tâches dans le contexte de cette tâche.
   * @param pStatus le statut courant.
   * @return Failed si une sous-tâche a échoué, pStatus sinon.
   */
  protected StatusTask runSequence(StatusTask pStatus) {
    StatusTask vStatus = pStatus;
    if (fSubTasks != null) for (IBatchTask vTask : fSubTasks) {
      // All sub-tasks share this context, so a variable set by one is seen by the next.
      vTask.setContext(fBatchContext);
      vTask.run();
      if (vTask.getStatus() == StatusTask.Failed) {
        vStatus = StatusTask.Failed;
        // Without halting, later sub-tasks still run, but the sequence stays Failed.
        if (fHaltOnError) break;
      }
    }
    return vStatus;
  }

  /** Statut : l'élément de la tâche, son erreur et le statut de ses sous-tâches. */
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    // Sub-tasks are written in declaration order, including those not run after a halt.
    if (fSubTasks != null) for (IBatchTask vTask : fSubTasks) vTask.buildRichStatus(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
