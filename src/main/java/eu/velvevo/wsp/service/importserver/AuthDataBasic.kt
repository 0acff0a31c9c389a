/*
 * Basic credentials: the header value is computed once at construction and set as Authorization on
 * each request.
 */
package eu.velvevo.wsp.service.importserver

import eu.velvevo.core.service.httpclient.SvcHttpClient

import java.net.http.HttpRequest

class AuthDataBasic(account: String, pwd: String): AuthData() {

    val auth: String  = SvcHttpClient.getBasicAuth(account, pwd)

    override fun addAuth(req: HttpRequest.Builder) {
        req.setHeader("Authorization", auth)
    }
}
