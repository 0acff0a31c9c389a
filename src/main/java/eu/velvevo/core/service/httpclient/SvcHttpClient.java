/*
 * Picks the HTTP access for a URL from an ordered list of accesses, and the first access whose
 * predicate matches is returned. Each access owns a URL predicate and a client built lazily from
 * its builder. An access sends requests, can reject unwanted statuses, and can parse an XML body
 * into a namespace-aware DOM.
 */
package eu.velvevo.core.service.httpclient;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Service client http de l'univers : ses accès, chacun pour les url qu'il accepte ; le premier qui
 * accepte une url la sert.
 */
public class SvcHttpClient extends SvcBase implements ISvcHttpClient {

  /** Accès http pour les url que son prédicat accepte, par un client construit au premier envoi. */
  public static class HttpAccess implements IHttpAccess {

    protected IPredicate<URI> fAccept;

    protected HttpClient.Builder fBuilder;

    protected HttpClient fClient = null;

    public HttpAccess(IPredicate<URI> pAccept, HttpClient.Builder pBuilder) {
      fAccept = pAccept;
      fBuilder = pBuilder;
    }

    public boolean accept(URI pUri) {
      return fAccept.match(pUri);
    }

    /**
     * Synchronized so that concurrent first sends build a single client from the builder, which
     * later calls reuse.
     */
    protected synchronized HttpClient xClient() {
      if (fClient == null) fClient = fBuilder.build();
      return fClient;
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pBodyHandler) throws Exception {
      return xClient().send(pRequest.build(), pBodyHandler);
    }

    @Override
    public HttpResponse<Void> fetchVoid(HttpRequest.Builder pRequest) throws Exception {
      return send(pRequest, HttpResponse.BodyHandlers.discarding());
    }

    @Override
    public InputStream fetchInputstream(HttpRequest.Builder pRequest, IPredicate<Integer> pAcceptStatus) throws Exception {
      HttpRequest vRequest = pRequest.build();
      HttpResponse<InputStream> vResp = xClient().send(vRequest, asInputStream);
      int vStatus = vResp.statusCode();
      // With a null predicate only statuses from 200 to 299 pass, so 204 is returned and 304
      // throws. A given predicate replaces that range entirely.
      if (pAcceptStatus != null ? !pAcceptStatus.match(vStatus) : (vStatus < 200 || vStatus >= 300)) {
        // The body is closed before throwing because the caller never receives this stream and
        // could not close it.
        vResp.body().close();
        throw LogMgr.newException("La requête '%s' a reçu le statut %s.", vRequest.uri(), vStatus);
      }
      return vResp.body();
    }

    @Override
    public Document fetchDom(HttpRequest.Builder pRequest, IPredicate<Integer> pAcceptStatus) throws Exception {
      // The stream opened by fetchInputstream is closed once parsing ends or fails.
      try (InputStream vIn = fetchInputstream(pRequest, pAcceptStatus)) {
        DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
        vFactory.setNamespaceAware(true);
        // These settings stop the parser from resolving external entities or loading an external
        // DTD, so parsing reads only the response body.
        vFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return vFactory.newDocumentBuilder().parse(vIn);
      }
    }
  }

  protected List<HttpAccess> fAccesses = new ArrayList<HttpAccess>();

  /** Valeur de l'en-tête Authorization d'une authentification basic. */
  public static String getBasicAuth(String pAccount, String pPassword) {
    // Joins account and password with a colon and Base64-encodes the UTF-8 bytes: account a and
    // password b give a:b, hence Basic YTpi.
    return "Basic " + Base64.getEncoder().encodeToString((pAccount + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
  }

  public void addHttpAccess(HttpAccess pAccess) {
    fAccesses.add(pAccess);
  }

  @Override
  public IHttpAccess getHttpAccessFor(URI pUri) {
    // Accesses are tried in the order they were added, so an earlier broad predicate hides later
    // accesses for the URLs it matches.
    for (HttpAccess vAccess : fAccesses) {
      if (vAccess.accept(pUri)) return vAccess;
    }
    // Never returns null: a URL that no access accepts is an error.
    throw LogMgr.newException("Aucun accès http du service '%s' ne sert l'url '%s'.", fCode, pUri);
  }
}
