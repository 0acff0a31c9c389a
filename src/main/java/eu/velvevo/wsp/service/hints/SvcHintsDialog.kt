/*
 * Runs the BuildHints action for one source item. svcHintsReader fills in the parameters, then the
 * dialog looks up the workspace named by param and checks the BuildHints permission when enhanced
 * security is on. It then resolves paramSrcRef to a node and asks SvcHints to build hints for the
 * requested families. The outcome is left in hintList or error for svcHintsSender to write, and
 * any other action is handed to the base dialog.
 */
package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.ids.SrcFeatureIds

import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.log.LogMsg
import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.commons.security.ScSecurityError
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.universe.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

/**
 * SvcDialogBase pour le service des Hints.
 *
 */
class SvcHintsDialog(pService: IService?) : SvcDialogBase(pService) {

  var paramSrcRef: String? = null
  var paramFamilies: Array<String>? = null

  var workspace: IHWorkspace? = null
    protected set

  var srcNode: ISrcNode? = null
    protected set

  var hintList: HintList? = null
  var error: ILogMsg? = null
    protected set

  override fun getDefaultCdAction(): String =  CDACTION_BuildHints

  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    // Uses the initializer declared in the exec frame if there is one, otherwise the servlet
    // reader for srcRef and families.
    return pDeclaredInExecFrame ?: svcHintsReader
  }

  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return  pDeclaredInExecFrame ?: svcHintsSender
  }

  override fun getSvc(): SvcHints = fService as SvcHints

  @Throws(Exception::class)
  override fun xExecuteDialog(): IDialog {
    if(cdAction==CDACTION_BuildHints) {
      try {
        findWorkspace()
        if(ScSecurity.isEnhancedSecurity()) {
          workspace!!.checkPermission(SvcHints_Perms.BuildHints, null)
        }
        srcNode = SrcFeatureIds.findNodeByRefUri(workspace!!.findNodeByUri(""), paramSrcRef)
        // A negative content status is reported the same way as a missing node: as an error, not
        // an exception.
        if (srcNode == null || srcNode!!.contentStatus < 0) {
          error = LogMsg("Item '$paramSrcRef' unknown in workspace '$param'.")
          return this
        }
        hintList = getSvc().buildHints(workspace!!, srcNode!!, paramFamilies)
       }catch (e: ScSecurityError) {
        throw e
      }catch (e : Exception) {
        LogMgr.addMessage(e,"Fail to get hints for srcRef : $paramSrcRef")
        error = LogMgr.getMessage(e)
      }
    }else {
      return super.xExecuteDialog()
    }
    return this
  }

  protected fun findWorkspace() {
    val vWspCode = param
    workspace = getSvc().getRepository(this).getWsp(vWspCode,true) ?: throw LogMgr.newException("Workspace '$vWspCode' unknown.")
  }

  companion object {
    const val CDACTION_BuildHints = "BuildHints"
  }

}
