package eu.velvevo.core.service.remotecontent;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.fw.log.LogMgr;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requête http vers une url distante, décrite par ses paramètres, envoyée par l'accès http que le
 * service de contenu distant donne pour cette url :
 * <ul>
 * <li>url : l'url ;</li>
 * <li>method : GET par défaut ;</li>
 * <li>addQSParams : paramètres ajoutés à la query string (Map de chaînes) ;</li>
 * <li>headers : en-têtes (Map de chaînes).</li>
 * </ul>
 */
public class SendRequest {

  protected ISvcRemoteContent fSvc;

  public SendRequest(ISvcRemoteContent pSvc) {
    fSvc = pSvc;
  }

  /** Envoie la requête ; la réponse est son statut. */
  public HttpRespSimpleStatus sendRequest(Map<String, Object> pParams, IDialog pDialog) throws Exception {
    return sendRequest(pParams, null, pDialog);
  }

  /**
   * Envoie la requête avec ce contenu pour corps (aucun corps si null) ; la réponse est son statut.
   */
  @SuppressWarnings("unchecked")
  public HttpRespSimpleStatus sendRequest(Map<String, Object> pParams, IByteStream pContent, IDialog pDialog) throws Exception {
    Object vUrl = pParams.get("url");
    // Only url is required; every other parameter has a default.
    if (vUrl == null) throw LogMgr.newException("Paramètre 'url' absent de la requête.");
    StringBuilder vBuf = new StringBuilder(vUrl.toString());
    Map<String, Object> vQS = (Map<String, Object>) pParams.get("addQSParams");
    if (vQS != null) {
      char vSep = vBuf.indexOf("?") >= 0 ? '&' : '?';
      for (Map.Entry<String, Object> vEntry : vQS.entrySet()) {
        // String.valueOf sends a null value as the text "null".
        vBuf.append(vSep).append(URLEncoder.encode(vEntry.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(String.valueOf(vEntry.getValue()), StandardCharsets.UTF_8));
        vSep = '&';
      }
    }
    // An url that is not a valid URI makes URI.create throw IllegalArgumentException.
    URI vUri = URI.create(vBuf.toString());
    Object vMethod = pParams.get("method");
    // The stream is opened only when the client sends the body; checked exceptions are tunnelled
    // because the supplier cannot throw them.
    HttpRequest.BodyPublisher vBody = pContent != null ? HttpRequest.BodyPublishers.ofInputStream(() -> {
      try {
        return pContent.getInputStream(true);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }) : HttpRequest.BodyPublishers.noBody();
    // The method name is passed as given; GET when absent.
    HttpRequest.Builder vReq = HttpRequest.newBuilder(vUri).method(vMethod != null ? vMethod.toString() : "GET", vBody);
    Map<String, Object> vHeaders = (Map<String, Object>) pParams.get("headers");
    if (vHeaders != null) {
      // setHeader replaces any earlier value; HttpClient rejects its restricted headers with
      // IllegalArgumentException.
      for (Map.Entry<String, Object> vEntry : vHeaders.entrySet()) vReq.setHeader(vEntry.getKey(), String.valueOf(vEntry.getValue()));
    }
    // The body is discarded and no status is an error here; the caller gets the status only.
    HttpResponse<Void> vResp = fSvc.getHttpAccessFor(vUri).fetchVoid(vReq);
    return new HttpRespSimpleStatus(vResp.statusCode());
  }
}
