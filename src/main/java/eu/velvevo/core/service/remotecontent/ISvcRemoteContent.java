package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.service.httpclient.ISvcHttpClient;

/**
 * Service d'accès aux contenus distants (par leur url) : description d'une ressource, contenu
 * rapatrié, et les accès http vers ces url.
 */
public interface ISvcRemoteContent extends ISvcHttpClient {

  /**
   * Ecrit la description json de la ressource (url, status http, permaUrl, type, tags).
   */
  public void fillResDesc(String pUrl, IJsonSerializer pJson) throws Exception;

  /**
   * Contenu de la ressource, comme source.
   * @param pRefresh vrai pour le rapatrier de nouveau même s'il est déjà en cache.
   */
  public ISrcNode getContent(String pUrl, boolean pRefresh) throws Exception;

  /**
   * Alias déclaré dans le service pour cette url (celui dont l'url relève), null si aucun.
   */
  public String getAliasForUrl(String pUrl);

  /** L'url écrite sous un alias ("alias:chemin") avec l'url de base de l'alias. */
  public String unaliasUrl(String pUrl);

  /** L'url sous l'url de base actuelle de son alias, si elle est sous une ancienne. */
  public String migrateUrl(String pUrl);
}
