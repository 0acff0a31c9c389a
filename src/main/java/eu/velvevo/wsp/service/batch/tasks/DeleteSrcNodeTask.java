/*
 * Deletes one source node of a workspace, found by a ref URI resolved from the workspace root.
 * initTask stores the workspace code and ref URI attributes. run replaces variables in the ref
 * URI, finds the node and removes it, setting Finished or Failed from the result of removeSrc.
 * buildRichStatus writes the task id, the status and any error message, with no child entries.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import org.xml.sax.Attributes;

/**
 * 
 * @x.info
 *   nature = 'batchTask'
 *   name = 'deleteSrcNode'
 * <b>deleteSrcNode</b> supprime le noeud.</br>
 * Exemple :
 * <pre>
 * &lt;deleteSrcNode wspCode="wsp_sample" refUri="PUBLIC/testTask" />
 * </pre>
 */
public class DeleteSrcNodeTask extends TaskBase {
  
  /** Attribut avec le code du wsp */
  public static final String ATT_WSP_CODE = "wspCode";
  /** Attribut avec le refuri pour atteindre le noeud */
  public static final String ATT_SRC_URI = "refUri";
  
  /** code du wsp cible/source */
  protected String fWspCode;
  /** uri relative  */
  protected String fRefUri;
  
  /**
   * Only the ref URI goes through variable replacement later in run; the workspace code is used as
   * given.
   */
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fRefUri = pAtts.getValue(ATT_SRC_URI);    
    return this;
  }

  /**
   * Any exception is wrapped in a TunneledException and rethrown instead of being stored as the
   * task's error message, so the status set just before stays Pending.
   */
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    try {
    checkRestrictions();
    
    IHWorkspace vWsp = ((BatchWspContext) fBatchContext).findWspHandler(fWspCode).getWsp();
    String vRefUri = replaceVars(fRefUri, fBatchContext);
    
    ISrcNode vRootWsp = vWsp.findNodeByUri("");
    ISrcNode vToMoveSrcNode = SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri);
    // When removeSrc returns false, the task is marked Failed without an error message.
    if(vToMoveSrcNode.removeSrc()){
      xSetStatus(IBatchTask.StatusTask.Finished);
    }else {
      xSetStatus(IBatchTask.StatusTask.Failed);      
    }    
    } catch (Exception e) { throw TunneledException.wrap(e); }
  }
  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());    
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);    
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
