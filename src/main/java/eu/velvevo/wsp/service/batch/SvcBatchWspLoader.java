package eu.velvevo.wsp.service.batch;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader du service de batch sur les wsp d'un dépôt ({@link SvcBatchWsp}) :
 * <pre>
 * &lt;service code="batch" type="eu.velvevo.wsp.service.batch.SvcBatchWspLoader" poolSize="2"&gt;
 *   &lt;codeServiceRepository&gt;repos&lt;/codeServiceRepository&gt;
 *   &lt;taskDef localName="deleteSrcNode" className="eu.velvevo.wsp.service.batch.tasks.DeleteSrcNodeTask"/&gt;
 *   &lt;taskDef localName="generate" className="..."&gt;&lt;taskProperty key="destPathRoot"&gt;/gen&lt;/taskProperty&gt;&lt;/taskDef&gt;
 * &lt;/service&gt;
 * </pre>
 * Le code du service de dépôt est une donnée du service ; chaque taskDef associe le nom local
 * d'un élément du document de tâches à la classe de la tâche, et ses taskProperty (texte) donnent
 * les propriétés fixes que la tâche lit par {@link SvcBatch.TaskDef#getStaticProps(String)}.
 */
public class SvcBatchWspLoader extends SvcLoaderBase {

  public static final String TAG_ROOT_ATT_POOLSIZE = "poolSize";

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

  public static final String TAG_TASKDEF = "taskDef";

  public static final String TAG_TASKDEF_ATT_LOCALNAME = "localName";

  public static final String TAG_TASKDEF_ATT_CLASSNAME = "className";

  public static final String TAG_TASKPROP = "taskProperty";

  public static final String TAG_TASKPROP_ATT_KEY = "key";

  /** Dernière définition lue : les taskProperty qui suivent s'y rattachent. */
  protected SvcBatch.TaskDef fCurrentTask = null;

  /** Clé et texte de l'élément taskProperty en cours de lecture, null hors de cet élément. */
  protected String fTaskPropKey = null;

  protected StringBuilder fTaskPropValue = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        SvcBatchWsp vSvc = new SvcBatchWsp();
        String vPoolSize = pAttributes.getValue(TAG_ROOT_ATT_POOLSIZE);
        // Parsed before fCurrentService is set. A bad poolSize leaves no service, and the
        // following elements skip it.
        if (vPoolSize != null) vSvc.wSetThreadPoolSize(Integer.parseInt(vPoolSize));
        // Set before declaration, so a failure in declareInUniverse still leaves the service for
        // the following elements.
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    // Le service peut ne pas avoir été créé (échec signalé sur l'élément racine).
    if (pLocalName == TAG_CODESERVICE_REPOSITORY) {
      // The code is read by xNewDonnee from the element's attributes. No text is collected for
      // this element.
      if (fCurrentService != null) ((SvcBatchWsp) fCurrentService).wSetCodeServiceRepository(xNewDonnee(pAttributes));
      return true;
    }
    if (pLocalName == TAG_TASKDEF) {
      // The definition becomes current even without a service. Its taskProperty children then
      // attach to it, not to the previous definition.
      SvcBatch.TaskDef vTaskDef = new SvcBatch.TaskDef();
      vTaskDef.setLocalName(pAttributes.getValue(TAG_TASKDEF_ATT_LOCALNAME));
      vTaskDef.setClassName(pAttributes.getValue(TAG_TASKDEF_ATT_CLASSNAME));
      if (fCurrentService != null) ((SvcBatchWsp) fCurrentService).wAddTaskDef(vTaskDef);
      fCurrentTask = vTaskDef;
      return true;
    }
    if (pLocalName == TAG_TASKPROP) {
      fTaskPropKey = pAttributes.getValue(TAG_TASKPROP_ATT_KEY);
      fTaskPropValue = new StringBuilder();
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Only taskProperty text is captured. Any other text goes to the base loader.
    if (fTaskPropValue != null) fTaskPropValue.append(pCh, pStart, pLength);
    else super.characters(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_TASKPROP && fTaskPropValue != null) {
      // Une taskProperty se rattache à la dernière taskDef ; avant toute taskDef, elle est ignorée.
      if (fCurrentTask != null && fTaskPropKey != null) fCurrentTask.addStaticProps(fTaskPropKey, replaceSystemProps(fTaskPropValue.toString().trim()));
      // Reset so that text after the element is not appended to this value. The value was trimmed
      // before system properties were substituted into it.
      fTaskPropKey = null;
      fTaskPropValue = null;
    } else {
      super.xEndElement(pUri, pLocalName, pQName);
    }
  }

}
