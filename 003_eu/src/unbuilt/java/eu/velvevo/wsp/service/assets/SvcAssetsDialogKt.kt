/*
 * Default parameter reader and result sender for SvcAssetsDialog. The reader takes nothing from
 * the request, and the sender sends a 500 error when the dialog holds one, otherwise writing
 * nothing itself.
 */
@file:JvmName("SvcAssetsDialogKt")

package eu.velvevo.wsp.service.assets

import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

internal val svcAssetsReader = object : ReaderParamsBase()
{
   override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?)
   {
   }
}

internal val svcAssetsSender = object : SenderHttpResponseBase()
{
   override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse)
   {
      // The cast throws ClassCastException if this sender is given any dialog other than
      // SvcAssetsDialog.
      val vDialog = pDialog as SvcAssetsDialog
      if (vDialog.error != null)
      {
         sendError500(vDialog.error, pResp)
         return
      }
   }
}
