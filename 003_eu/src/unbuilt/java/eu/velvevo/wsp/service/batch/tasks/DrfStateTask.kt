/*
 * Batch task that commits or reverts the draft of one item in a workspace. initTask only stores
 * the workspace code, item URI and action from the task attributes; run later resolves them
 * through the BatchWspContext and applies the action, wrapped in a field-update session when one
 * is free. Any exception marks the task Failed and keeps its message, and buildRichStatus reports
 * status, error and whatever run managed to resolve.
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

class DrfStateTask : TaskBase()
{
   /**
    * Constant names are lowercase because valueOf must match the "do" attribute text exactly.
    */
   private enum class EDrdoAct
   {
      commit, revert
   }

   private lateinit var resolvedSrcNode: ISrcNode
   private lateinit var resolvedWsp: IHWorkspace
   private var wspCode: String? = null
   private var itemRefUri: String? = null
   private lateinit var doAct: EDrdoAct

   override fun initTask(pTaskDef: SvcBatch.TaskDef, pDialog: SvcBatchDialog, pAtts: Attributes): FragmentSaxHandlerBase
   {
      wspCode = pAtts.getValue(ATT_WSP_CODE)
      itemRefUri = pAtts.getValue(ATT_ITEM_REFURI)
      // A missing "do" attribute means commit; any other spelling, such as "Commit", makes valueOf
      // throw IllegalArgumentException here.
      doAct = pAtts.getValue(ATT_DO)?.let { EDrdoAct.valueOf(it) } ?: EDrdoAct.commit

      fTaskDef = pTaskDef
      fInitDialog = pDialog
      // The task itself serves as the SAX handler for the content of its element.
      return this
   }

   override fun run()
   {
      // Pending is set before any work; the finally block always replaces it with Finished or
      // Failed.
      xSetStatus(IBatchTask.StatusTask.Pending)
      var endStatus = IBatchTask.StatusTask.Finished
      try
      {
        checkRestrictions()

        // Both attributes may contain variables, replaced against the batch context before lookup.
        resolvedWsp = (fBatchContext as BatchWspContext).findWspHandler(replaceVars(wspCode, fBatchContext)).wsp
        val refUri = (fBatchContext as BatchWspContext).findRootItemUri(replaceVars(itemRefUri, fBatchContext))
        // The workspace root is found by the empty URI, then the item is located beneath it by its
        // ref URI.
        resolvedSrcNode = SrcFeatureIds.findNodeByRefUri(resolvedWsp.findNodeByUri("") as ISrcNode, refUri)
        val nodeRoot = resolvedSrcNode.findNodeByUri("")
        var updater: IFieldsUpdaterAspect? = nodeRoot.getAspect<IFieldsUpdaterAspect>(IFieldsUpdaterAspect.TYPE)
        // If an update session is already pending, the updater is dropped so this task neither
        // starts nor ends or cancels that session.
        if (updater != null && updater.isUpdatesPending()) updater = null
        updater?.startUpdateFields()
        try
        {
          if(doAct == EDrdoAct.revert)
          {
            SrcFeatureDrf.revertDraft(resolvedSrcNode)
          }
          else
          {
            SrcFeatureDrf.commitDraft(resolvedSrcNode)
          }
        }
        catch (t: Throwable)
        {
          // Cancels the session this task started, then rethrows through TunneledException.wrap.
          updater?.cancelUpdateFields()
          throw TunneledException.wrap(t)
        }
        // Reached only when the commit or revert succeeded.
        updater?.endUpdateFields()
      }
      catch (e: Exception)
      {
        endStatus = IBatchTask.StatusTask.Failed
        fErrorMsg = LogMgr.getMessage(e)
        // The message is always kept in fErrorMsg but published to the log only when batch error
        // tracing is on.
        if (sTraceBatchErrors.isEnabled)
        {
          LogMgr.publishMessage(fErrorMsg)
        }
      }
      finally
      {
         xSetStatus(endStatus)
      }
   }

   /**
    * resolvedSrcNode and resolvedWsp are lateinit. Their attributes are omitted until run has
    * resolved them.
    */
   override fun buildRichStatus(pXmlWriter: IXmlWriter)
   {
      pXmlWriter.writeStartTag(fTaskDef.localName)
      pXmlWriter.writeAttribute("taskId", fId)
      pXmlWriter.writeAttribute("status", getStatus().name)
      if (this::resolvedSrcNode.isInitialized) pXmlWriter.writeAttribute("srcNode", resolvedSrcNode.srcUri)
      if (this::resolvedWsp.isInitialized) pXmlWriter.writeAttribute("wsp", resolvedWsp.hGetCodeWorkspace())
      pXmlWriter.writeEndOpenTag()
      // The error is written as child content, after the opening tag is closed.
      xWriteError(pXmlWriter)
      pXmlWriter.writeCloseTag(fTaskDef.localName)
    }

   companion object
   {
      const val ATT_WSP_CODE = "wspCode"
      const val ATT_ITEM_REFURI = "itemUri"
      const val ATT_DO = "do"
   }
}
