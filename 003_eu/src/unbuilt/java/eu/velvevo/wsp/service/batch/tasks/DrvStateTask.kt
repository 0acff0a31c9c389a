/*
 * Runs a batch task that applies one of two derivation-override actions to a single source node.
 * initTask reads the workspace code, item reference URI and target state from the task's XML
 * attributes. run resolves the workspace and node through the BatchWspContext, then performs the
 * action inside a fields-update bracket. buildRichStatus reports the outcome as XML. initTask must
 * run before run, and run must resolve the node and workspace before buildRichStatus can report
 * them.
 */
package eu.velvevo.wsp.service.batch.tasks

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.drv.SrcFeatureDrv
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect
import com.velvevo.src.feature.ids.SrcFeatureIds

import eu.velvevo.fw.log.LogMgr
import com.velvevo.serializer.simple.IXmlWriter
import eu.velvevo.fw.util.lang.TunneledException
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase
import eu.velvevo.core.service.batch.IBatchTask
import eu.velvevo.core.service.batch.SvcBatch
import eu.velvevo.core.service.batch.SvcBatchDialog
import eu.velvevo.core.service.batch.tasks.TaskBase
import eu.velvevo.wsp.service.batch.BatchWspContext

import org.xml.sax.Attributes

class DrvStateTask() : TaskBase() {
  private var wspCode: String? = null
  private var itemRefUri: String? = null
  private lateinit var resolvedSrcNode: ISrcNode
  private lateinit var resolvedWsp: IHWorkspace
  /**
   * The constant names must match the targetState attribute exactly, because initTask looks them
   * up with valueOf.
   */
  private enum class DrvActionStates  {
    deleteDrvOverride,
    markOverrideDone
  }
  private lateinit var fTargetState: DrvActionStates
  companion object {
    const val ATT_WSP_CODE = "wspCode"
    const val ATT_ITEM_REFURI = "itemUri"
    const val ATT_TARGET_STATE = "targetState"
  }

  override fun initTask(pTaskDef: SvcBatch.TaskDef, pDialog: SvcBatchDialog, pAtts: Attributes): FragmentSaxHandlerBase {
    wspCode = pAtts.getValue(ATT_WSP_CODE)
    itemRefUri = pAtts.getValue(ATT_ITEM_REFURI)
    // A missing targetState attribute throws at the !!, and an unknown value throws from valueOf.
    // Both happen during initTask, outside run's failure handling.
    fTargetState = DrvActionStates.valueOf(pAtts.getValue(ATT_TARGET_STATE)!!)
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    return this
  }

  override fun run() {
    xSetStatus(IBatchTask.StatusTask.Pending)
    var vFinalStatus = IBatchTask.StatusTask.Finished // On sera Finished si tout s'est bien passé
    try {
      checkRestrictions()
      // Both attribute values go through replaceVars before lookup. A context that is not a
      // BatchWspContext fails the cast, and the outer catch turns this into Failed.
      resolvedWsp = (fBatchContext as BatchWspContext).findWspHandler(replaceVars(wspCode, fBatchContext)).wsp
      val realRefUri = (fBatchContext as BatchWspContext).findRootItemUri(replaceVars(itemRefUri, fBatchContext))
      // The reference URI is searched for from the workspace's root node, which is fetched with
      // the empty URI.
      resolvedSrcNode = SrcFeatureIds.findNodeByRefUri(resolvedWsp.findNodeByUri("") as ISrcNode, realRefUri)
      
      var vFieldsUpdater = resolvedSrcNode.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE) as IFieldsUpdaterAspect?
      if (vFieldsUpdater?.isUpdatesPending() == true) vFieldsUpdater = null
      vFieldsUpdater?.startUpdateFields()
      try {
        // Every state other than markOverrideDone, which here is only deleteDrvOverride, deletes
        // the overridden content.
        if (DrvActionStates.markOverrideDone==fTargetState) {
          (SrcFeatureDrv.markOverrideDone(resolvedSrcNode))
        } else {
          (SrcFeatureDrv.deleteOverridenContent(resolvedSrcNode))
        }    
      } catch (e: Throwable) {
      	// On any failure the update is cancelled rather than ended, and the error is rethrown
      	// wrapped for the outer catch. endUpdateFields below runs only when the action succeeds.
      	vFieldsUpdater?.cancelUpdateFields()
      	throw TunneledException.wrap(e)
      }
      vFieldsUpdater?.endUpdateFields()
    } catch (e: Exception) {
      vFinalStatus = IBatchTask.StatusTask.Failed
      // The message is kept so that xWriteError can include it in the rich status. It is published
      // to the log only when error tracing is enabled.
      fErrorMsg = LogMgr.getMessage(e)
      if (sTraceBatchErrors.isEnabled) LogMgr.publishMessage(fErrorMsg)
    } finally {
      xSetStatus(vFinalStatus)
    }
  }

  @Throws(Exception::class)
  override fun buildRichStatus(pXmlWriter: IXmlWriter) {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName())
    pXmlWriter.writeAttribute("taskId", fId)
    pXmlWriter.writeAttribute("status", status.name)
    // Reads lateinit fields set only by run(); each is written only once run() has resolved it.
    if (::resolvedSrcNode.isInitialized) pXmlWriter.writeAttribute("srcNode", resolvedSrcNode.srcUri)
    if (::resolvedWsp.isInitialized) pXmlWriter.writeAttribute("wsp", resolvedWsp.hGetCodeWorkspace())
    pXmlWriter.writeEndOpenTag()
    xWriteError(pXmlWriter)
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName())
  }
  
}
