/*
 * Base type for credentials that add themselves to an outgoing HTTP request.
 */
package eu.velvevo.wsp.service.importserver

import java.net.http.HttpRequest

abstract class AuthData {
    abstract fun addAuth(req: HttpRequest.Builder)
}
