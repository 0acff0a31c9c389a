/*
 * Provides an import-server service that links to the adminWsp and import services and supplies
 * HTTP access for outgoing requests. initAndLinkSvcs must run first, because it resolves the
 * linked services. When no httpClient service exists, it also builds the service's own access
 * object, which getHttpAccessFor then returns.
 */
package eu.velvevo.wsp.service.importserver

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.httpclient.IHttpAccess
import eu.velvevo.core.service.httpclient.ISvcHttpClient
import eu.velvevo.core.service.httpclient.SvcHttpClient
import eu.velvevo.wsp.service.SvcWspBase
import eu.velvevo.wsp.service.adminwsp.SvcAdminWsp
import eu.velvevo.wsp.service.importer.SvcImport

import java.net.URI
import java.net.http.HttpClient

class SvcImportServer: SvcWspBase(), ISvcHttpClient {

    lateinit var adminWspSvc: SvcAdminWsp
    lateinit var importWspSvc: SvcImport
    var httpClientSvc: ISvcHttpClient? = null
    var httpAccess: IHttpAccess? = null

    override fun getHttpAccessFor(pUri: URI?): IHttpAccess {
        // A linked httpClient service takes precedence, and httpAccess is built only when that
        // service is absent, so one of the two is set after initAndLinkSvcs.
        httpClientSvc?.let { return it.getHttpAccessFor(pUri) }
        return httpAccess!!
    }

    override fun newDialog() = SvcImportServerDialog(this) as ISvcDialog


    override fun initAndLinkSvcs() {
        adminWspSvc = getUniverse().getService("adminWsp")  as SvcAdminWsp
        importWspSvc = getUniverse().getService("import")  as SvcImport
        httpClientSvc = getUniverse().getService("httpClient")  as? ISvcHttpClient
        if(httpClientSvc == null) {
            httpAccess = SvcHttpClient.HttpAccess(IPredicate.PREDICATE_TRUE as IPredicate<URI>, HttpClient.newBuilder())
        }

    }

}
