/*
 * Holds the two HTTP adapters for SvcHintsDialog. svcHintsReader copies the srcRef and families
 * request parameters into the dialog before it runs, and svcHintsSender writes the outcome
 * afterwards, either a 500 built from error or the hint list as UTF-8 JSON.
 */
@file:JvmName("SvcHintsDialogKt")

package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcHintsReader: ReaderParamsBase = object : ReaderParamsBase() {
    @Throws(Exception::class)
    public override fun initDialogFromServlet( pDialog: IDialog,  pRequest: HttpServletRequest,  pResidualPath: String?) {
      val vDialog: SvcHintsDialog = pDialog as SvcHintsDialog
      vDialog.paramSrcRef = pRequest.getParameter("srcRef")
      val vFamilies: String? = pRequest.getParameter("families")
      // An absent or empty families parameter leaves paramFamilies null, and buildHints then
      // receives null.
      if (vFamilies != null && !vFamilies.isEmpty()) vDialog.paramFamilies = ObjectConverter.getStringList(vFamilies)
    }
}

val svcHintsSender: SenderHttpResponseBase = object : SenderHttpResponseBase() {

    @Throws(Exception::class)
    public override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
      val vDialog: SvcHintsDialog = pDialog as SvcHintsDialog
      // This is checked first because hintList is not assigned on the failure paths, so publishing
      // it there would fail.
      if(vDialog.error!=null) {
        sendError500(vDialog.error, pResp)
        return
      }
      val vCdAction = (pDialog as SvcHintsDialog).cdAction
      // Only BuildHints produces a body; any other action falls through and writes nothing here.
      when (vCdAction) {
          SvcHintsDialog.CDACTION_BuildHints -> {
            pResp.contentType = "application/json; charset=UTF-8"

            getWriterUTF8(pResp).use {
              vDialog.hintList!!.publish(JsonSerial(it))
            }
          }
      }
    }

}
