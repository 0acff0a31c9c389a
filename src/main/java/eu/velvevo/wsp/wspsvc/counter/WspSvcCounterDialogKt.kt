/*
 * Binds WspSvcCounterDialog to HTTP. The reader copies the srcRef query parameter into the dialog,
 * and the sender streams that source's counters as UTF-8 JSON. Both cast the dialog to
 * WspSvcCounterDialog, so they fail with any other dialog type.
 */
@file:JvmName("WspSvcCounterDialogKt")

package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcCountersReader = object : ReaderParamsBase() {
   // getParameter returns null when srcRef is absent, which later triggers the 400 response.
   override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
      (pDialog as WspSvcCounterDialog).let { vDialog ->
         vDialog.paramSrcRef = pRequest.getParameter("srcRef")
      }
   }
}

val svcCountersSender = object : SenderHttpResponseBase() {
   override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
      val vDialog = pDialog as WspSvcCounterDialog
      // Any other action sends nothing here, leaving the response untouched.
      when(val vCdAction = (pDialog as WspSvcCounterDialog).cdAction) {
         WspSvcCounterDialog.CDACTION_GetCounters -> {
            // Without a srcRef parameter the request is rejected with 400.
            vDialog.paramSrcRef?.let { vSrcUri ->
               pResp.contentType = "application/json; charset=UTF-8"
               // use closes the writer once countersForSrc has written through the JsonSerial,
               // even if it throws.
               getWriterUTF8(pResp).use { vWriter ->
                  vDialog.svc.countersForSrc(vSrcUri, JsonSerial(vWriter))
               }
            }?: sendSimpleStatus(HttpServletResponse.SC_BAD_REQUEST, pResp)
         }
      }

   }
}
