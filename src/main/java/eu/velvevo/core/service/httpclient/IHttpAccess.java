package eu.velvevo.core.service.httpclient;

import eu.velvevo.commons.util.collections.IPredicate;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.w3c.dom.Document;

/**
 * Accès http vers un ensemble d'url (son client, avec ses réglages : proxy, délais, authentification).
 */
public interface IHttpAccess {

  /** Corps de réponse lu comme un flux. */
  public static final HttpResponse.BodyHandler<InputStream> asInputStream = HttpResponse.BodyHandlers.ofInputStream();

  /** Envoie la requête ; la réponse est rendue quel que soit son statut. */
  public <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pBodyHandler) throws Exception;

  /** Envoie la requête sans en lire le corps ; la réponse est rendue quel que soit son statut. */
  public HttpResponse<Void> fetchVoid(HttpRequest.Builder pRequest) throws Exception;

  /**
   * Corps de la réponse, comme flux (à fermer par l'appelant).
   * @param pAcceptStatus statuts acceptés, null pour les statuts 2xx ; un autre statut est une erreur.
   */
  public InputStream fetchInputstream(HttpRequest.Builder pRequest, IPredicate<Integer> pAcceptStatus) throws Exception;

  /**
   * Corps xml de la réponse, comme DOM (avec espaces de noms).
   * @param pAcceptStatus statuts acceptés, null pour les statuts 2xx ; un autre statut est une erreur.
   */
  public Document fetchDom(HttpRequest.Builder pRequest, IPredicate<Integer> pAcceptStatus) throws Exception;
}
