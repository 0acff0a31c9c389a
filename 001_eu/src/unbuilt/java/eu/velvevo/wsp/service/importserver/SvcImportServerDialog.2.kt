package eu.velvevo.wsp.service.importserver

import eu.velvevo.fw.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Reads the request params of a [SvcImportServerDialog]: the server url, the optional credentials
 * and, for the ImportServerWsp action, the params of the wsp to import.
 */
val svcImportServerReader: ReaderParamsBase = object : ReaderParamsBase() {

    override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
        val dialog = pDialog as SvcImportServerDialog
        dialog.paramUrl = URI(pRequest.getParameter("serverUrl"))
        pRequest.getParameter("authData")?.let { auth ->
            (CdmObjectBuilder.parseCdmOrJson(auth) as? Map<*, *>)?.run {
                if (get("authMode") == "basic") dialog.paramAuthData = AuthDataBasic(get("account") as String, get("pwd") as String)
            }
        }
        if (dialog.cdAction == "ImportServerWsp") {
            dialog.paramImportWsp = ImportWspParams(pRequest.getParameter("fromWspCd")!!, pRequest.getParameter("wspType")!!).apply {
                @Suppress("UNCHECKED_CAST")
                createParams = CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("createParams")) as Map<String, Any?>?
            }
        }
    }
}

/**
 * Sends the result of a [SvcImportServerDialog] action (CheckServer, ListServerWsp or ImportServerWsp) as json.
 */
val svcImportServerSender: SenderHttpResponseBase = object : SenderHttpResponseBase() {

    override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
        val dialog = pDialog as SvcImportServerDialog
        if (dialog.error != null) {
            SenderHttpResponseBase.sendError500(dialog.error, pResp)
            return
        }
        when (pDialog.cdAction) {
            "CheckServer" -> {
                pResp.contentType = "application/json; charset=UTF-8"
                SenderHttpResponseBase.getWriterUTF8(pResp).use { w ->
                    JsonSerial(w!!).obj {
                        k("foundUrl").str(dialog.foundUrl!!.toString())
                        k("statusCode").num(dialog.checkResp?.statusCode() ?: 0)
                    }
                }
            }
            "ImportServerWsp" -> {
                pResp.contentType = "application/json; charset=UTF-8"
                SenderHttpResponseBase.getWriterUTF8(pResp).use { w ->
                    JsonSerial(w!!).obj {
                        k("wspCd").str(dialog.wspImported!!.code)
                    }
                }
            }
            "ListServerWsp" -> {
                pResp.contentType = "application/json; charset=UTF-8"
                SenderHttpResponseBase.getWriterUTF8(pResp).use { w ->
                    // The raw list returned by the server is forwarded as is
                    if (dialog.listWsps != null) w.append(dialog.listWsps)
                    else JsonSerial(w!!).obj {
                        k("statusCode").num(dialog.checkResp?.statusCode() ?: 0)
                    }
                }
            }
            else -> {}
        }
    }
}
