package eu.velvevo.core.service.httpclient;

import java.net.URI;

/**
 * Fournit l'accès http à utiliser pour une url.
 */
@FunctionalInterface
public interface ISvcHttpClient {

  /**
   * Access that serves this url; SvcHttpClient throws when none of its accesses accepts it.
   */
  public IHttpAccess getHttpAccessFor(URI pUri) throws Exception;
}
