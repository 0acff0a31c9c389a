package eu.velvevo.wsp.service.batch;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

/**
 * Loader du service de batch sur les wsp d'un dépôt ({@link SvcBatchWsp}) :
 * <pre>
 * &lt;service code="batch" type="eu.velvevo.wsp.service.batch.SvcBatchWspLoader" poolSize="2"&gt;
 *   &lt;codeServiceRepository&gt;repos&lt;/codeServiceRepository&gt;
 *   &lt;taskDef localName="deleteSrcNode" className="eu.velvevo.wsp.service.batch.tasks.DeleteSrcNodeTask"/&gt;
 * &lt;/service&gt;
 * </pre>
 * Le code du service de dépôt est une donnée du service ; chaque taskDef associe le nom local
 * d'un élément du document de tâches à la classe de la tâche.
 */
public class SvcBatchWspLoader extends SvcLoaderBase {

  public static final String TAG_ROOT_ATT_POOLSIZE = "poolSize";

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

  public static final String TAG_TASKDEF = "taskDef";

  public static final String TAG_TASKDEF_ATT_LOCALNAME = "localName";

  public static final String TAG_TASKDEF_ATT_CLASSNAME = "className";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        SvcBatchWsp vSvc = new SvcBatchWsp();
        String vPoolSize = pAttributes.getValue(TAG_ROOT_ATT_POOLSIZE);
        if (vPoolSize != null) vSvc.wSetThreadPoolSize(Integer.parseInt(vPoolSize));
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    // Le service peut ne pas avoir été créé (échec signalé sur l'élément racine).
    if (pLocalName == TAG_CODESERVICE_REPOSITORY) {
      if (fCurrentService != null) ((SvcBatchWsp) fCurrentService).wSetCodeServiceRepository(xNewDonnee(pAttributes));
      return true;
    }
    if (pLocalName == TAG_TASKDEF) {
      SvcBatch.TaskDef vTaskDef = new SvcBatch.TaskDef();
      vTaskDef.setLocalName(pAttributes.getValue(TAG_TASKDEF_ATT_LOCALNAME));
      vTaskDef.setClassName(pAttributes.getValue(TAG_TASKDEF_ATT_CLASSNAME));
      if (fCurrentService != null) ((SvcBatchWsp) fCurrentService).wAddTaskDef(vTaskDef);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
