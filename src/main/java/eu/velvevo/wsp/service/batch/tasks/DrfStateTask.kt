/*
 * Runs one batch step that commits or reverts the draft of a single item in a workspace. initTask
 * reads the workspace code, item ref URI and action from XML attributes. run resolves them through
 * the BatchWspContext, applies the draft operation inside a fields-update session and records
 * Finished or Failed. buildRichStatus reports the resolved node and workspace, and initTask must
 * precede run because the action is lateinit.
 */
package eu.velvevo.wsp.service.batch.tasks

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.drf.SrcFeatureDrf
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
 * Permet de valider ou d'annuler le brouillon (drf) d'un item
 */
class DrfStateTask: TaskBase() {
  /**
   * The "do" value must match an EDrdoAct constant name exactly.
   */
  companion object {
    const val ATT_WSP_CODE = "wspCode"

    const val ATT_ITEM_REFURI = "itemUri"

    const val ATT_DO = "do"
  }

  /**
   * Raw values; run expands them with replaceVars, so they may reference batch variables.
   */
  private var wspCode: String? = null

  private var itemRefUri: String? = null

  /**
   * Set during run and read by buildRichStatus; they stay null when resolution fails early.
   */
  private var resolvedSrcNode: ISrcNode? = null

  private var resolvedWsp: IHWorkspace? = null

  private lateinit var doAct: EDrdoAct

  private enum class EDrdoAct {
    commit, revert
  }

  override fun initTask(pTaskDef: SvcBatch.TaskDef, pDialog: SvcBatchDialog, pAtts: Attributes): FragmentSaxHandlerBase {
    wspCode = pAtts.getValue(ATT_WSP_CODE)
    itemRefUri = pAtts.getValue(ATT_ITEM_REFURI)
    // A missing "do" means commit; any other name than commit or revert makes valueOf throw during
    // initialisation.
    doAct = pAtts.getValue(ATT_DO)?.let { EDrdoAct.valueOf(it) } ?: EDrdoAct.commit
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    return this
  }

  override fun run() {
    xSetStatus(IBatchTask.StatusTask.Pending)
    var endStatus = IBatchTask.StatusTask.Finished
    try {
      // A missing workspace or node fails a not-null assertion below; the outer catch then sets
      // Failed with its message.
      checkRestrictions()

      val wspHandlerResolved = (fBatchContext as BatchWspContext).findWspHandler(replaceVars(wspCode, fBatchContext))
      resolvedWsp = wspHandlerResolved.wsp
      val refUriResolved = (fBatchContext as BatchWspContext).findRootItemUri(replaceVars(itemRefUri, fBatchContext))
      resolvedSrcNode = SrcFeatureIds.findNodeByRefUri(resolvedWsp!!.findNodeByUri("") as ISrcNode, refUriResolved)
      var fieldsUpdater = resolvedSrcNode!!.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE) as IFieldsUpdaterAspect?
      if (fieldsUpdater != null && fieldsUpdater.isUpdatesPending)
        fieldsUpdater = null
      fieldsUpdater?.startUpdateFields()
      try {
        when (doAct) {
          EDrdoAct.revert -> SrcFeatureDrf.revertDraft(resolvedSrcNode)
          EDrdoAct.commit -> SrcFeatureDrf.commitDraft(resolvedSrcNode)
        }
      }
      catch (all: Throwable) {
        // Close the session opened above before the error propagates.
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
      // Runs on every path, replacing Pending with Finished or Failed.
      xSetStatus(endStatus)
    }
  }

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
