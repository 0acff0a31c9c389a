/*
 * Serves hint requests. For the BuildHints action it finds the workspace named by the dialog
 * param, resolves paramSrcRef to a source node, and asks SvcHints to build hints from them and
 * paramFamilies. The result lands in hintList, or in error on failure. Callers read workspace,
 * srcNode, hintList and error after execution.
 */
package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.ids.SrcFeatureIds

import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.commons.security.ScSecurityError
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.universe.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

class SvcHintsDialog(pService: IService?)
  : SvcDialogBase(pService) {

  var paramSrcRef: String? = null
  var paramFamilies: Array<String>? = null

  var workspace: IHWorkspace? = null
    protected set
  var srcNode: ISrcNode? = null
    protected set


  var hintList: HintList? = null
  var error: ILogMsg? = null
    protected set

  /**
   * This action runs when no action is given.
   */
  override fun getDefaultCdAction() = CDACTION_BuildHints

  /**
   * A params reader declared in the exec frame takes precedence over svcHintsReader.
   */
  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return pDeclaredInExecFrame ?: svcHintsReader
  }

  /**
   * A result sender declared in the exec frame takes precedence over svcHintsSender.
   */
  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return pDeclaredInExecFrame ?: svcHintsSender
  }

  fun getSvc(): SvcHints {
    return fService as SvcHints
  }

  override fun xExecuteDialog(): IDialog {
    // Only BuildHints is handled here, and any other action goes to the base dialog.
    if (cdAction == CDACTION_BuildHints) {
      try {
        findWorkspace()
        // The permission is checked only under enhanced security.
        if (ScSecurity.isEnhancedSecurity()) workspace!!.checkPermission(SvcHints_Perms.BuildHints, null)
        // paramSrcRef is resolved starting from the workspace root node.
        srcNode = SrcFeatureIds.findNodeByRefUri(workspace!!.findNodeByUri("") as ISrcNode, paramSrcRef)
        val svc = getSvc()
        hintList = svc.buildHints(workspace!!, srcNode!!, paramFamilies)
      } catch (e: ScSecurityError) {
        throw e
      } catch (e: Exception) {
        LogMgr.addMessage(e, "Fail to get hints for srcRef : $paramSrcRef")
        error = LogMgr.getMessage(e)
      }
      return this
    } else return super.xExecuteDialog();
  }

  protected fun findWorkspace() {
    // The dialog param holds the workspace code.
    val vWspCode = param
    workspace = (fService as SvcHints).getRepository(this).getWsp(vWspCode, true)
    // An unknown code becomes an exception, which xExecuteDialog catches and stores in error.
    if (workspace == null)
      throw LogMgr.newException("Workspace '$vWspCode' unknown.")
  }

  companion object {
    const val CDACTION_BuildHints = "BuildHints"
  }
}
