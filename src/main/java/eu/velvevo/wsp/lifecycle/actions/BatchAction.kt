/*
 * Runs an XML batch script, captured from the action's configuration, through a batch service when
 * a workspace lifecycle transition fires. initFromXml must run first: it reads the attributes,
 * records the batch element's children as XML text and turns the callProps element into XON text.
 * execAction then reads the source item and transition parameters from the dialog, sets up a fresh
 * batch dialog and context, and parses and runs the task. It treats any task status other than
 * Finished as a failure. Every failure is logged, and the action's result then falls back to
 * continueIfFailed.
 */
package eu.velvevo.wsp.lifecycle.actions

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.co.donnee.IDataResolver

import eu.velvevo.fw.initapp.SystemPropsParser
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.pools.PoolBuffers
import com.velvevo.serializer.simple.XmlWriterAppendable
import eu.velvevo.commons.syntax.xon.XonParser
import eu.velvevo.commons.syntax.xon.XonSerializer
import com.velvevo.m.co.user.ThreadUser
import eu.velvevo.commons.util.lang.Options
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase
import eu.velvevo.commons.util.xml.FragmentSaxHandlerToXml
import eu.velvevo.fw.util.xml.IFragmentSaxHandler
import eu.velvevo.core.dialog.Context
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.service.batch.BatchContext
import eu.velvevo.core.service.batch.IBatchTask
import eu.velvevo.core.service.batch.SvcBatch
import eu.velvevo.core.service.batch.SvcBatchDialog
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.lifecycle.LcActionBase
import eu.velvevo.wsp.lifecycle.context.ContextLcTransition

import java.io.StringReader
import java.util.HashMap
import java.util.regex.Pattern

import org.xml.sax.Attributes

class BatchAction : LcActionBase() {

 /**
  * XML text of the batch element's children; when it is null or empty, execAction runs no batch.
  */
 private var batch: FragmentSaxHandlerToXml? = null

 /**
  * Name of the exec frame given to the batch dialog's context; "Api" unless the execFrame
  * attribute sets another one.
  */
 private var execFrame: String = "Api"

 /**
  * Result of execAction after any exception; false unless Options.isTrue accepts the
  * continueIfFailed attribute.
  */
 private var continueIfFailed = false

 /**
  * Code under which the batch service is looked up in the dialog's universe; "batch" unless the
  * svcBatch attribute overrides it.
  */
 private var svcBatchCode = "batch"

 /**
  * callProps content serialized as XON text and parsed again on each run.
  */
 private var callProps: String? = null

 private var addTransitionParamsRegexp: Pattern? = null

 /**
  * Map filled while the callProps element is being read; it is set back to null at that element's
  * end tag.
  */
 private var callPropsXon : MutableMap<String, Any>? = null

 override fun execAction(pDialog: IDialog): Boolean {
   val currentSrcNode = pDialog.getVar("itemSrcNode") as IWspSrc
   try {
     val wsp = currentSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE) as IHWorkspace
     val lcCtx = pDialog.context.getAdapted(ContextLcTransition::class.java) as ContextLcTransition?
     val transitionParams = lcCtx?.transitionParams
     var sendParams : MutableMap<String, Any?>? = null
     // Parsing the stored text on each run builds a map for this run alone, so the changes made
     // below do not carry over into later runs.
     callProps?.let { sendParams = XonParser().parseValue(it) as MutableMap<String, Any?> }
     SystemPropsParser.replaceProps(sendParams, transitionParams)
     // Ajout des paramètres de transition dont la clé correspond à l'expression régulière
     if (addTransitionParamsRegexp != null && transitionParams != null) {
       // A map is created here when callProps was absent but matching keys still have to be added.
       // For example, with the pattern "wf_.*", a transition parameter wf_step=2 is copied, while
       // step=2 is not.
       if (sendParams == null) sendParams = HashMap()
       for ((key, value) in transitionParams) {
         if (addTransitionParamsRegexp!!.matcher(key).matches()) {
           sendParams!!.put(key, value)
         }
       }
     }
     // The elvis turns a missing handler or builder into 0, so a null or empty batch skips the
     // whole run and the action still returns true.
     if (batch?.stringBuilder?.length ?: 0 > 0) {
       val svcBatch = pDialog.universe.getService(svcBatchCode) as? SvcBatch ?: throw LogMgr.newException("Svc batch '" + svcBatchCode + "' not found")
       val batchDialog : SvcBatchDialog = svcBatch.newDialog()
       // The batch dialog gets its own context, which shares the caller's universe and the current
       // thread's user.
       batchDialog.context = Context().apply {
         this.universe = pDialog.universe
         this.contextUser = ThreadUser.getUser()
         contextExecFrame = pDialog.universe.getExecFrame(execFrame)
       }
       val batchReader = StringReader(batch!!.stringBuilder.toString())
       val taskContext: BatchContext = svcBatch.createBatchContext().initContext(batchDialog).apply{
         // These two variables let the batch script refer to the current workspace and source
         // item.
         this.setVariable("_CurrentWspCode", wsp.wspHandler, false)
         this.setVariable("_CurrentSrcUri", currentSrcNode.srcUri, false)
       }
       val batchTask: IBatchTask = svcBatch.parseTask(batchDialog, batchReader).apply{
         this.context = taskContext
       }
       batchTask.run()
       // The builder comes from a pool, and getStringAndFreeStringBuilder gives it back once the
       // status text has been read out.
       val batchStatusMsg = XmlWriterAppendable(PoolBuffers.popStringBuilder()).run {
         batchTask.buildRichStatus(this)
         PoolBuffers.getStringAndFreeStringBuilder(appendable as StringBuilder)
       }
       // Any other status is thrown with the rich status attached, so it takes the same
       // log-and-continueIfFailed path as other failures. For example, a failed task with
       // continueIfFailed true still lets execAction return true.
       if (batchTask.status != IBatchTask.StatusTask.Finished ) {
         throw LogMgr.newException("Bad task status '" + batchTask.status + "': \n" + batchStatusMsg)
       }
     }
     return true
   } catch (e : Exception) {
     LogMgr.publishException(e, "Fail to run batch for refUri : "+currentSrcNode.srcUri)
   }
   // Reached only after an exception has been published.
   return continueIfFailed
 }

 override fun initFromXml(pParentHandler: IFragmentSaxHandler, pDataResolver: IDataResolver?, pAttributes: Attributes, pOwner: Any?) {
   continueIfFailed = Options.isTrue(pAttributes.getValue(ATT_SVC_CONTINUEIFAILED))
   pAttributes.getValue(ATT_SVC_BATCH_CODE)?.let {
     svcBatchCode = it
   }
   pAttributes.getValue(ATT_SVC_EXECFRAME)?.let {
     execFrame = it
   }

   // Handler for the action element's children: batch and callProps are consumed here, and every
   // end tag is still passed to the base handler.
   object : FragmentSaxHandlerBase(pParentHandler.context) {
     override fun xStartElement(pUri: String?, pLocalName: String, pQName: String, pAttrs: Attributes): Boolean {
       if (pLocalName == TAG_BATCH) {
         // A repeated batch element reuses the same handler instead of creating a new one.
         if (batch == null) {
           batch = FragmentSaxHandlerToXml()
         }
         batch!!.initSaxHandlerForChildren(fXMLReader)
       } else if (pLocalName == TAG_CALLPROPS) {
         pAttributes.getValue(ATT_ADD_TRANSITION_PARAMS_REGEXP)?.let{
           addTransitionParamsRegexp = Pattern.compile(it)
         }
         // The XON SAX handler takes over the callProps children and builds them into a map that
         // is kept until the end tag.
         callPropsXon = XonParser.XonSaxHandler().startObject(null).run{
           initSaxHandlerForChildren(fXMLReader)
           this.loadedObject as MutableMap<String, Any>
         }
       }
       return false
     }

     override fun xEndElement(pNamespaceURI: String?, pLocalName: String, pQName: String) {
       if (pLocalName == TAG_CALLPROPS) {
         // The pooled builder is freed by getStringAndFreeStringBuilder after the XON text has
         // been taken from it.
         val vSb = PoolBuffers.popStringBuilder()
         val vXonSerializer = XonSerializer(vSb)
         vXonSerializer.valObject(callPropsXon)
         callProps = PoolBuffers.getStringAndFreeStringBuilder(vSb)
         callPropsXon = null
       }
       super.xEndElement(pNamespaceURI, pLocalName, pQName)
     }
   }.initSaxHandlerForChildren(pParentHandler.xmlReader)
 }

 companion object {
  const val TAG_BATCH = "batch"

  const val TAG_CALLPROPS = "callProps"

  const val ATT_SVC_BATCH_CODE = "svcBatch"

  const val ATT_SVC_EXECFRAME = "execFrame"

  const val ATT_SVC_CONTINUEIFAILED = "continueIfFailed"

  const val ATT_ADD_TRANSITION_PARAMS_REGEXP = "addTransitionParamsRegexp"
 }
}
