/*
 * Reads a value from a workspace's definition and stores it in a batch variable. run serialises
 * the definition to JSON text in a pooled StringBuilder via writeWspDefInfo and parses that text
 * back. It then evaluates the propExp JSON expression on the result, falling back to
 * defaultValueIfNull when that is null. The finally block records Finished or Failed, and
 * buildRichStatus echoes the configured attributes.
 */
package eu.velvevo.wsp.service.batch.tasks

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.feature.fields.FieldsCollectorBuilder

import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.pools.PoolBuffers
import eu.velvevo.commons.syntax.json.IJsonSerializer
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.fw.syntax.json.JsonSerializer
import eu.velvevo.commons.syntax.jsonexp.JsonExpParser
import com.velvevo.serializer.simple.IXmlWriter
import eu.velvevo.commons.util.lang.Options
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase
import eu.velvevo.core.service.batch.IBatchTask
import eu.velvevo.core.service.batch.SvcBatch
import eu.velvevo.core.service.batch.SvcBatchDialog
import eu.velvevo.core.service.batch.tasks.TaskBase
import eu.velvevo.wsp.provider.IWspDefinition
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspSender
import eu.velvevo.wsp.service.batch.BatchWspContext

import org.xml.sax.Attributes

class ExtractWspPropTask: TaskBase() {

  /**
   * CONFIG_SRC_FIELDS is a static property of the task definition; the other names are XML
   * attributes read by initTask.
   */
  companion object {
    const val CONFIG_SRC_FIELDS = "srcFields"

    const val ATT_WSP_CODE = "wspCode"

    const val ATT_WSP_PROPEXP = "propExp"

    const val ATT_VAR_CREATED = "createVar"

    const val ATT_FAILED_IF_NULL = "failedIfNull"

    const val ATT_DEFAULT_VALUE_IF_NULL = "defaultValueIfNull"
  }

  /** le code du Wsp   */
  private var wspCode: String? = null

  private var propExp: String? = null

  /**
   * Name of the variable to set; it goes through replaceVars, so it may itself use batch
   * variables.
   */
  private var createVar: String? = null

  /**
   * When true, a result still null after the default fails the task and leaves the variable unset.
   */
  private var failedIfNull: Boolean = false

  /** défini la valeur de remplacement si aucune valeur n'est résolue */
  private var defaultValueIfNull: String? = null

  override fun initTask(pTaskDef: SvcBatch.TaskDef?, pDialog: SvcBatchDialog?, pAtts: Attributes): FragmentSaxHandlerBase {
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    wspCode = pAtts.getValue(ATT_WSP_CODE)
    propExp = pAtts.getValue(ATT_WSP_PROPEXP)
    createVar = pAtts.getValue(ATT_VAR_CREATED)
    failedIfNull = Options.isTrue(pAtts.getValue(ATT_FAILED_IF_NULL))
    defaultValueIfNull = pAtts.getValue(ATT_DEFAULT_VALUE_IF_NULL)
    return this
  }

  override fun run() {
    xSetStatus(IBatchTask.StatusTask.Pending)
    var endStatus = IBatchTask.StatusTask.Finished
    try {
      checkRestrictions()
      // Unlike createVar, the workspace code is used as given, with no variable expansion.
      val wsp = (fBatchContext as BatchWspContext).findWspHandler(wspCode).wsp
      if (wsp == null) {
        throw Exception("Wsp not found: '${wspCode}'")
      } else {
        // A null propExp, or one that parses to null, falls through to the exception below and
        // fails the task.
        if (propExp != null ) {
          val ffExp = JsonExpParser(propExp!!).parseExp()
          if (ffExp != null) {
            PoolBuffers.popStringBuilder().let {
              val json = JsonSerializer(it)
              val wspDefinition = wsp.wspDefinition
              writeWspDefInfo(wspDefinition, json)
              val parsed = JsonParser().parseValue(it.toString())
              // For example, an expression reading the title gets null when the definition has no
              // title, because writeWspDefInfo then omits that key; defaultValueIfNull applies
              // next.
              val evalRes = ffExp.evalOn(parsed) ?: defaultValueIfNull
              if (evalRes == null && failedIfNull) {
                endStatus = IBatchTask.StatusTask.Failed
                // Returning here still runs the finally block, which publishes Failed; fErrorMsg
                // is not set on this path.
                return
              }
              fBatchContext.setVariable(replaceVars(createVar, fBatchContext), evalRes, true)
            }
            // Success: endStatus is still Finished when finally runs.
            return
          }
        }
        throw Exception("No propExp provided")
      }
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


  override fun buildRichStatus(pXmlWriter: IXmlWriter) {
    pXmlWriter.writeStartTag(fTaskDef.localName)
    pXmlWriter.writeAttribute("taskId", fId)
    pXmlWriter.writeAttribute("status", status.name)
    pXmlWriter.writeAttribute(ATT_WSP_CODE, wspCode)
    pXmlWriter.writeAttribute(ATT_WSP_PROPEXP, propExp)
    pXmlWriter.writeAttribute(ATT_VAR_CREATED, createVar)

    pXmlWriter.writeAttribute(ATT_FAILED_IF_NULL, failedIfNull.toString())
    pXmlWriter.writeEndOpenTag()

    xWriteError(pXmlWriter)
    pXmlWriter.writeCloseTag(fTaskDef.localName)
  }

  /**
   * Produces an object with wspCd, optional title and alias, a props object from the definition's
   * properties, and a srcFields entry only when the task definition configures srcFields.
   * wspPropsOpts is forwarded to getWspProperties, and run supplies none.
   */
  private fun writeWspDefInfo(wspDef: IWspDefinition, json: IJsonSerializer, vararg wspPropsOpts: Any?) {
    json.startObject()
    json.key("wspCd").valString(wspDef.wspCode)
    if (wspDef.wspTitle != null)
      json.key("title").valString(wspDef.wspTitle)
    if (wspDef.wspAliasCode != null)
      json.key("alias").valString(wspDef.wspAliasCode)
    json.key("props").startObject().also {
      SvcAdminWspSender.writeXmlAtts2Json(wspDef.getWspProperties(*wspPropsOpts), json)
    }.endObject()
    val collectableFields = fTaskDef.getStaticProps(CONFIG_SRC_FIELDS)
    if (collectableFields != null) {
      json.key("srcFields")
      SvcAdminWspSender.writeSrcFields(wspDef, FieldsCollectorBuilder.newFieldsCollector(collectableFields), json)
      json.endObject()
    }
    json.endObject()
  }
}
