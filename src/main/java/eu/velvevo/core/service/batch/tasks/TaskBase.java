package eu.velvevo.core.service.batch.tasks;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base des tâches de batch : définition, dialogue de lancement, contexte, id, statut (et l'instant
 * de fin), message d'erreur ; la tâche est aussi le handler de ses éléments fils.
 */
public abstract class TaskBase extends FragmentSaxHandlerBase implements IBatchTask {

  /** Trace des erreurs des tâches (publiées quand elle est active). */
  public static final TracePoint sTraceBatchErrors = TraceMgr.register(TaskBase.class.getName() + "/errors");

  /**
   * Task id given by setId; buildRichStatus writes it as the taskId attribute.
   */
  protected String fId = null;

  protected SvcBatch.TaskDef fTaskDef = null;

  /** Dialogue qui a lancé le batch. */
  protected SvcBatchDialog fInitDialog = null;

  protected BatchContext fBatchContext = null;

  /**
   * Volatile so that getStatus, called from another thread while the task runs, sees the latest
   * status.
   */
  protected volatile StatusTask fStatus = StatusTask.NotStarted;

  /** Message de l'erreur qui a fait échouer la tâche, null sinon. */
  protected ILogMsg fErrorMsg = null;

  /**
   * Stays 0 until xSetStatus sets Finished or Failed.
   */
  protected long fEndTime = 0;

  /**
   * Remplace dans la chaîne les variables {nom} du contexte du batch (à défaut, les propriétés
   * système de ce nom) ; null reste null.
   */
  public static String replaceVars(String pStr, BatchContext pContext) {
    // A null string has nothing to replace, so it is returned as is.
    if (pStr == null) return null;
    Map<String, Object> vVars = new HashMap<String, Object>();
    if (pContext != null) {
      for (Map.Entry<String, BatchContext.VarValue> vVar : pContext.getVariables().entrySet()) {
        // Only the variable values are passed on, keyed by variable name.
        vVars.put(vVar.getKey(), vVar.getValue().getValue());
      }
    }
    return SystemPropsParser.replaceProps(pStr, vVars);
  }

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    return this;
  }

  @Override
  public BatchContext getContext() {
    return fBatchContext;
  }

  @Override
  public void setContext(BatchContext pContext) {
    fBatchContext = pContext;
  }

  @Override
  public void setId(String pTaskId) {
    fId = pTaskId;
  }

  @Override
  public String getId() {
    return fId;
  }

  @Override
  public StatusTask getStatus() {
    return fStatus;
  }

  /** La tâche s'exécute en tâche de fond, sauf si une sous-classe préfère le thread de l'appelant. */
  @Override
  public boolean isSynchPrefered() {
    return false;
  }

  @Override
  public long getEndTime() {
    return fEndTime;
  }

  /** Pose le statut ; Finished et Failed datent la fin de la tâche. */
  protected void xSetStatus(StatusTask pStatus) {
    fStatus = pStatus;
    // Only the two end statuses stamp the end time; setting one again moves the stamp.
    if (pStatus == StatusTask.Finished || pStatus == StatusTask.Failed) fEndTime = System.currentTimeMillis();
  }

  /**
   * Vérifie que la tâche peut être lancée : l'utilisateur doit avoir, dans l'univers, la permission
   * que demande sa définition.
   */
  protected void checkRestrictions() {
    String vPermName = fTaskDef != null ? fTaskDef.getPerm() : null;
    // No definition, or a definition without a permission, means no check at all.
    if (vPermName == null) return;
    // setContext must have been called before; a null context fails here.
    IPermission vPerm = fBatchContext.getUniverse().getPermissionMgr().getIfExist(vPermName);
    // An unknown permission name stops the task instead of being skipped, so a misspelt name never
    // lets the task run unchecked.
    if (vPerm == null) throw TunneledException.wrap(LogMgr.newException("Permission '%s' de la tâche '%s' inconnue.", vPermName, fTaskDef.getLocalName()));
    fBatchContext.getUniverse().checkPermission(vPerm);
  }

  /** Ecrit l'erreur de la tâche (élément error), s'il y en a une. */
  protected void xWriteError(IXmlWriter pXmlWriter) throws Exception {
    if (fErrorMsg == null) return;
    pXmlWriter.writeOpenTag("error");
    fErrorMsg.writeAsXmlFormat(pXmlWriter, true);
    pXmlWriter.writeCloseTag("error");
  }

  /** Statut : l'élément de la tâche, son id et son statut, puis son erreur éventuelle. */
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // initTask must have set the definition; its local name is used as the element name.
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // Without an error the element is closed empty.
    if (fErrorMsg == null) {
      pXmlWriter.writeEndEmptyTag();
      return;
    }
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
