/*
 * Runs one batch step that either deletes an item's drv override content or marks that override as
 * done. initTask takes the workspace code, item ref URI and required target state from XML
 * attributes. run expands and resolves them through the BatchWspContext, performs the action
 * inside a fields-update session and ends as Finished or Failed. buildRichStatus then reports the
 * resolved node and workspace.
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

/**
 * Permet de marquer comme traitée ou de supprimer la donnée d'override drv
 */
class DrvStateTask: TaskBase() {
  /**
   * targetState must equal a DrvActionStates constant name; unlike other tasks, it has no default.
   */
  companion object {
    const val ATT_WSP_CODE = "wspCode"

    const val ATT_ITEM_REFURI = "itemUri"

    const val ATT_TARGET_STATE = "targetState"
  }

  private var wspCode:String? = null

  private var itemRefUri:String? = null

  private var resolvedSrcNode: ISrcNode? = null

  private var resolvedWsp: IHWorkspace? = null

  /**
   * lateinit, so initTask must run before run reads it.
   */
  private lateinit var fTargetState:DrvActionStates

  private enum class DrvActionStates {
    deleteDrvOverride,
    markOverrideDone,
  }

  override fun initTask(pTaskDef: SvcBatch.TaskDef, pDialog: SvcBatchDialog, pAtts: Attributes): FragmentSaxHandlerBase {
    wspCode = pAtts.getValue(ATT_WSP_CODE)
    itemRefUri = pAtts.getValue(ATT_ITEM_REFURI)
    // A missing targetState fails the !! assertion and an unknown value fails valueOf, both during
    // initialisation rather than inside run.
    fTargetState = DrvActionStates.valueOf(pAtts.getValue(ATT_TARGET_STATE)!!)
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    return this
  }

  override fun run() {
    xSetStatus(IBatchTask.StatusTask.Pending)
    var endStatus = IBatchTask.StatusTask.Finished
    try {
      checkRestrictions()

      // An unresolved workspace or node ends in the not-null assertions below, which the outer
      // catch records as Failed.
      val wspHandlerResolved  = (fBatchContext as BatchWspContext).findWspHandler(replaceVars(wspCode, fBatchContext))
      resolvedWsp = wspHandlerResolved.wsp
      val refUriResolved = (fBatchContext as BatchWspContext).findRootItemUri(replaceVars(itemRefUri, fBatchContext))
      resolvedSrcNode = SrcFeatureIds.findNodeByRefUri(resolvedWsp!!.findNodeByUri("") as ISrcNode, refUriResolved)
      var fieldsUpdater = resolvedSrcNode!!.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE) as IFieldsUpdaterAspect?
      if (fieldsUpdater != null && fieldsUpdater.isUpdatesPending)
        fieldsUpdater = null
      fieldsUpdater?.startUpdateFields()
      try {
        // Any state other than markOverrideDone deletes the override content.
        if (DrvActionStates.markOverrideDone == fTargetState) {
          SrcFeatureDrv.markOverrideDone(resolvedSrcNode)
        } else {
          SrcFeatureDrv.deleteOverridenContent(resolvedSrcNode)
        }
      }
      catch(all: Throwable) {
        // endUpdateFields is reached only on success; on error the session is cancelled before the
        // wrapped rethrow.
        fieldsUpdater?.cancelUpdateFields()
        throw TunneledException.wrap(all)
      }
      fieldsUpdater?.endUpdateFields()
    }
    catch (pEx: Exception) {
      endStatus = IBatchTask.StatusTask.Failed
      fErrorMsg = LogMgr.getMessage(pEx)
      if (sTraceBatchErrors.isEnabled)
        LogMgr.publishMessage(fErrorMsg)
    }
    finally {
      xSetStatus(endStatus)
    }
  }

  /**
   * Node and workspace are written as null when run has not resolved them.
   */
  override fun buildRichStatus(pXmlWriter: IXmlWriter) {
    pXmlWriter.writeStartTag(fTaskDef.localName)
    pXmlWriter.writeAttribute("taskId", fId)
    pXmlWriter.writeAttribute("status", status.name)
    pXmlWriter.writeAttribute("srcNode", if (resolvedSrcNode != null) resolvedSrcNode!!.srcUri else null)
    pXmlWriter.writeAttribute("wsp", if (resolvedWsp != null) resolvedWsp!!.hGetCodeWorkspace() else null)
    pXmlWriter.writeEndOpenTag()

    xWriteError(pXmlWriter)
    pXmlWriter.writeCloseTag(fTaskDef.localName)
  }

}
