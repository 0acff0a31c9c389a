/*
 * Defines the dialog of the assets service, which by default deploys all packs after a permission
 * check, together with its HTTP parameter reader and response sender. The reader takes nothing
 * from the request. The sender answers with a 500 when the dialog holds an error and writes
 * nothing otherwise.
 */
package eu.velvevo.wsp.service.assets

import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.universe.execframe.IExecFrame
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.SvcDialogBase

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class SvcAssetsDialog(pService : SvcAssets) : SvcDialogBase(pService) {

 var error: ILogMsg? = null
   protected set

 override fun getDefaultCdAction(): String = CDACTION_DeployAllPacks

  /**
   * An initializer declared in the exec frame takes precedence; otherwise the shared reader, which
   * does nothing, is used.
   */
  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return pDeclaredInExecFrame ?: svcAssetsReader
 }

 override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
   return pDeclaredInExecFrame ?: svcAssetsSender
 }

 val svc: SvcAssets
   get() = fService as SvcAssets

 override fun xExecuteDialog(): IDialog {
   // Only DeployAllPacks is handled here, and the permission check runs before the deployment
   // starts; every other action goes to the base dialog.
   if (cdAction == CDACTION_DeployAllPacks) {
     universe.checkPermission(SvcAssets_Perms.DeployAllPacks)
     svc.deployAllPacks()
     return this
   }
   return super.xExecuteDialog()
 }

 companion object {
	  const val CDACTION_DeployAllPacks = "DeployAllPacks"
	  const val CDACTION_OverrideOlderVersions = "OverrideOlderVersions"
	 }
}

val svcAssetsReader: ReaderParamsBase = object : ReaderParamsBase() {
 override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
 }
}

val svcAssetsSender: SenderHttpResponseBase = object : SenderHttpResponseBase() {
 override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
   val vDialog = pDialog as SvcAssetsDialog
   if (vDialog.error != null) {
     sendError500(vDialog.error, pResp)
     return
   }
 }
}
