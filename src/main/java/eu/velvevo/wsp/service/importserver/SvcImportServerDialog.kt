/*
 * Lets a user locate a remote server, list its workspaces and import one of them into the local
 * repository. The reader fills the param fields from the servlet request, and xExecuteDialog then
 * runs one of three actions. CheckServer normalises the given url and pings it. ListServerWsp
 * fetches the server's workspace list as JSON. ImportServerWsp streams an export archive into a
 * local admin-workspace dialog and migrates its type if needed. The action leaves its outcome in
 * the result fields, and the sender writes them as JSON, or a 500 response when error is set.
 */
package eu.velvevo.wsp.service.importserver

import com.velvevo.s.fw.utils.HUrl

import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.log.LogMsg
import eu.velvevo.fw.stream.StreamUtils
import eu.velvevo.fw.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.commons.util.xml.firstElt
import eu.velvevo.commons.util.xml.getAttr
import eu.velvevo.commons.util.xml.inChildrenElt
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.universe.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase
import eu.velvevo.core.service.httpclient.IHttpAccess
import eu.velvevo.wsp.repos.IWspHandler
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog

import java.io.InputStreamReader
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class SvcImportServerDialog(pService: IService) : SvcDialogBase(pService) {

  companion object {
    const val CDACTION_CheckServer = "CheckServer"
    const val CDACTION_ListServerWsps = "ListServerWsp"
    const val CDACTION_ImportServerWsp = "ImportServerWsp"
  }

  var paramUrl: URI? = null
  var paramAuthData: AuthData? = null
  var paramImportWsp: ImportWspParams? = null

  override fun getDefaultCdAction(): String {
    return CDACTION_CheckServer
  }

  override fun getParamsInitializer(
    pExecFrame: IExecFrame,
    pDeclaredInExecFrame: Any?
  ): Any {
    // A params initializer declared in the exec frame takes precedence over the shared reader; the
    // same rule applies to the result sender below.
    return pDeclaredInExecFrame ?: svcImportServerReader
  }

  override fun getDialogResult(
    pExecFrame: IExecFrame,
    pDeclaredInExecFrame: Any?
  ): Any {
    return pDeclaredInExecFrame ?: svcImportServerSender
  }

  override fun xExecuteDialog(): IDialog {
    when (cdAction) {
      CDACTION_CheckServer -> {
        universe.checkPermission(SvcImportServer_Perms.CheckServer)
        // paramUrl must already be set by the reader; the url is rewritten step by step until it
        // ends with '/'.
        var url = paramUrl!!
        when {
          // Branch order matters: an .xhtml page is inspected first, then the suffixes "/&",
          // "/~~chain" and "/~~chain/", and anything else gets "~~chain/" appended.
          url.path.endsWith(".xhtml") -> {
            // The page may declare the server url in a <meta itemprop="scenari.server.url"> of its head.
            try {
              val page = svc.getHttpAccessFor(url).fetchDom(
                HttpRequest.newBuilder().uri(url), null
              )
              page.documentElement
                .firstElt("head", "http://www.w3.org/1999/xhtml")
                ?.inChildrenElt { tag ->
                  if (tag.localName == "meta"
                    && tag.namespaceURI == "http://www.w3.org/1999/xhtml"
                    && tag.getAttr("itemprop") == "scenari.server.url"
                  ) {
                    tag.getAttr("content")
                  } else null
                }?.let {
                  url = url.resolve(it)
                  url = if (url.host == "127.0.0.1") {
                    url.resolve("/")
                  } else {
                    if (url.path.endsWith("/")) {
                      url.resolve("~~chain/")
                    } else {
                      url.resolve("./~~chain/")
                    }
                  }
                }
            } catch (e: Exception) {
              // Any fetch or parse failure is swallowed, so the url stays the page url and only
              // gets trimmed to its folder below.
              LogMgr.removeException(e)
            }
          }
          url.path.endsWith("/&") -> {
            url = url.resolve("~~chain/")
          }
          url.path.endsWith("/~~chain") -> {
            url = url.resolve("~~chain/")
          }
          url.path.endsWith("/~~chain/") -> {}
          else -> {
            url = if (url.path.endsWith("/")) {
              url.resolve("~~chain/")
            } else {
              url.resolve("./~~chain/")
            }
          }
        }
        if (!url.path.endsWith("/")) {
          url = url.resolve("./")
        }
        foundUrl = url
        checkResp = pingServer()
        // Not found behind ~~chain: retry on the parent url.
        if (checkResp?.statusCode() == 404 && url.path.endsWith("/~~chain/")) {
          foundUrl = url.resolve("..")
          checkResp = pingServer()
        }
      }
      CDACTION_ListServerWsps -> {
        universe.checkPermission(SvcImportServer_Perms.ListServerWsp)
        try {
          // The relative path is resolved against paramUrl as received, so paramUrl must end with
          // '/' to keep its last segment.
          val target = paramUrl!!.resolve("web/u/adminWsp?cdaction=List&format=json")
          val req = HttpRequest.newBuilder().uri(target)
          paramAuthData?.addAuth(req)
          val resp = svc.getHttpAccessFor(target).send(
            req,
            IHttpAccess.asInputStream
          )
          checkResp = resp
          // Only a 200 body is kept. Other statuses leave listWsps null, so the sender reports the
          // status code instead. A missing or unparsable content-length is passed as -1.
          if (resp.statusCode() == 200) {
            val vLen =
              ObjectConverter.getInt(resp.headers().firstValue("content-length").orElse(null),-1)
            listWsps = StreamUtils.buildString(
              InputStreamReader(resp.body(), StandardCharsets.UTF_8),
              vLen
            )
          }
        } catch (e: Exception) {
          // Any exception becomes the error, which the sender turns into a 500 response.
          error = LogMgr.getMessage(e)
        }
      }
      CDACTION_ImportServerWsp -> {
        universe.checkPermission(SvcImportServer_Perms.ImportServerWsp)
        val importWsp = paramImportWsp
        if (importWsp != null) {
          // The source workspace code is URL-encoded into the param argument; refUris is left
          // empty.
          val target = paramUrl!!.resolve(
            "web/u/export?mode=wspTree&scope=node&refUris=&link=absolute&param=${
              HUrl.encodeParam(
                importWsp.fromWspCd
              )
            }"
          )
          val req = HttpRequest.newBuilder().uri(target)
          paramAuthData?.addAuth(req)

          // use closes the downloaded stream once the admin dialog returns, so the archive has to
          // be consumed within its executeDialog call.
          svc.getHttpAccessFor(target).fetchInputstream(req, null).use {
            val adminWspDialog =
              svc.adminWspSvc.newDialog() as SvcAdminWspDialog
            adminWspDialog.initFromPreviousDialog(this)
            adminWspDialog.cdAction = "CreateWspImport"
            adminWspDialog.paramWspParams = importWsp.createParams ?: emptyMap()
            adminWspDialog.paramArchive = it
            adminWspDialog.executeDialog()
            val wspHandler = adminWspDialog.wspHandler
            if (wspHandler != null) {
              wspImported = wspHandler
              // The wsp type requested by the client is parsed and normalised against the local
              // pack manager, then compared with the imported one.
              val wspType = WspTypeInst.normalize(
                WspTypeInst.parseWspType(importWsp.wspTypeXml),
                svc.getRepository(this).packMgr,
                true
              )
              // Migration runs when the handler reports it is needed, or when the requested
              // version differs from the version of the imported type.
              if (wspHandler.isMigrationNeeded || wspType.version != wspHandler.wspType.version) {
                val migrateDialog =
                  svc.adminWspSvc.newDialog() as SvcAdminWspDialog
                migrateDialog.initFromPreviousDialog(this)
                migrateDialog.cdAction = "MigrateUpdateWspType"
                migrateDialog.setParam(wspHandler.code)
                migrateDialog.newWspType = wspType
                migrateDialog.executeDialog()
                // A failed migration leaves the workspace imported but untyped: its message is the error.
                migrateDialog.messageException?.let { error = it }
              }
            } else {
              // Without a handler, the admin dialog's message becomes the error, or a generic
              // message when it has none.
              error = adminWspDialog.messageException ?: LogMsg("Import failed")
            }
          }
        }
      }
      else -> return super.xExecuteDialog()
    }
    return this
  }

  /**
   * Returns null on any exception; CheckServer then reports statusCode 0.
   */
  fun pingServer(): HttpResponse<Void>? = try {
    val target = foundUrl!!.resolve("web/u/adminServer")
    svc.getHttpAccessFor(target).fetchVoid(HttpRequest.newBuilder().uri(target))
  } catch (e: Exception) {
    LogMgr.removeException(e)
    null
  }

  val svc: SvcImportServer
    get() = fService as SvcImportServer

  /**
   * Once set by any action, this makes the sender answer 500 and skip the JSON body.
   */
  var error: ILogMsg? = null
    protected set
  /**
   * Written only by CheckServer, and read back by pingServer to build the ping url.
   */
  var foundUrl: URI? = null
  var checkResp: HttpResponse<*>? = null
  var listWsps: CharSequence? = null
  var wspImported: IWspHandler? = null
}

/**
 * Reads the request params of a [SvcImportServerDialog]: the server url, the optional credentials
 * and, for the ImportServerWsp action, the params of the wsp to import.
 */
val svcImportServerReader: ReaderParamsBase = object : ReaderParamsBase() {

    // authData is parsed as CDM or JSON. Only a map with authMode "basic" yields credentials; any
    // other value leaves paramAuthData null, and the requests are then sent without auth.
    override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
        val dialog = pDialog as SvcImportServerDialog
        dialog.paramUrl = URI(pRequest.getParameter("serverUrl"))
        pRequest.getParameter("authData")?.let { auth ->
            (CdmObjectBuilder.parseCdmOrJson(auth) as? Map<*, *>)?.run {
                if (get("authMode") == "basic") dialog.paramAuthData = AuthDataBasic(get("account") as String, get("pwd") as String)
            }
        }
        // Only for ImportServerWsp are fromWspCd and wspType required; a missing one throws here.
        // createParams stays optional.
        if (dialog.cdAction == "ImportServerWsp") {
            dialog.paramImportWsp = ImportWspParams(pRequest.getParameter("fromWspCd")!!, pRequest.getParameter("wspType")!!).apply {
                @Suppress("UNCHECKED_CAST")
                createParams = CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("createParams")) as Map<String, Any>?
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
        // An error takes precedence over every action's normal output.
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
                        // A missing response is reported as statusCode 0.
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
