package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;

import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.service.httpclient.SvcHttpClient;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Service des contenus distants : ses accès http (ceux de {@link SvcHttpClient}) rapatrient les url,
 * dont il décrit la ressource et garde le contenu comme source ; ses alias nomment des url de base.
 */
public class SvcRemoteContent extends SvcHttpClient implements ISvcRemoteContent {

  /** Url de base de chaque alias, par nom d'alias. */
  protected final Map<String, String> fAliases = new LinkedHashMap<String, String>();

  /** Contenus rapatriés, par url. */
  protected final Map<String, ISrcNode> fContents = new HashMap<String, ISrcNode>();

  /** Anciennes url de base des alias redéclarés avec une autre url, vers le nom de l'alias. */
  protected final Map<String, String> fFormerUrls = new LinkedHashMap<String, String>();

  public void addAlias(String pName, String pUrl) {
    String vFormer = fAliases.put(pName, pUrl);
    if (vFormer != null && !vFormer.equals(pUrl)) fFormerUrls.put(vFormer, pName);
  }

  /** "alias:chemin" : l'url de base de l'alias suivie du chemin ; une autre url telle quelle. */
  @Override
  public String unaliasUrl(String pUrl) {
    int vSep = pUrl.indexOf(':');
    String vBase = vSep > 0 ? fAliases.get(pUrl.substring(0, vSep)) : null;
    return vBase != null ? vBase + pUrl.substring(vSep + 1) : pUrl;
  }

  /**
   * Une url sous l'ancienne url de base d'un alias passe sous son url actuelle ; une autre, ou une
   * url déjà sous l'url actuelle (qui peut prolonger l'ancienne), reste telle quelle.
   */
  @Override
  public String migrateUrl(String pUrl) {
    for (Map.Entry<String, String> vEntry : fFormerUrls.entrySet()) {
      String vCurrent = fAliases.get(vEntry.getValue());
      if (pUrl.startsWith(vEntry.getKey()) && !pUrl.startsWith(vCurrent)) return vCurrent + pUrl.substring(vEntry.getKey().length());
    }
    return pUrl;
  }

  /**
   * Requête GET de l'url : la description est celle de la réponse (statut, url finale après les
   * redirections, type mime sans ses paramètres).
   */
  @Override
  public void fillResDesc(String pUrl, IJsonSerializer pJson) throws Exception {
    URI vUri = URI.create(pUrl);
    HttpResponse<Void> vResp = getHttpAccessFor(vUri).fetchVoid(HttpRequest.newBuilder(vUri).GET());
    pJson.startObject();
    pJson.key("url").valString(pUrl);
    pJson.key("status").valNumber(vResp.statusCode());
    pJson.key("permaUrl").valString(vResp.uri().toString());
    String vType = vResp.headers().firstValue("Content-Type").orElse(null);
    // Parameters are dropped: "text/html; charset=UTF-8" gives "text/html". Without the header, no
    // "type" member is written.
    if (vType != null) pJson.key("type").valString(vType.replaceFirst(";.*", "").trim());
    pJson.endObject();
  }

  @Override
  public ISrcNode getContent(String pUrl, boolean pRefresh) throws Exception {
    // The fetch runs under the lock, so fetches of all urls are serialized. A failed fetch throws
    // before the put and leaves the cache unchanged.
    synchronized (fContents) {
      // With pRefresh the cache is skipped and its entry replaced.
      ISrcNode vNode = pRefresh ? null : fContents.get(pUrl);
      if (vNode == null) {
        URI vUri = URI.create(pUrl);
        try (InputStream vIn = getHttpAccessFor(vUri).fetchInputstream(HttpRequest.newBuilder(vUri).GET(), null)) {
          vNode = new SrcNodeFromBlob(pUrl, new BlobBytes(vIn.readAllBytes()));
        }
        fContents.put(pUrl, vNode);
      }
      return vNode;
    }
  }

  /** L'alias dont l'url de base est le plus long début de pUrl. */
  @Override
  public String getAliasForUrl(String pUrl) {
    String vAlias = null;
    // Starting below 0 lets an alias with an empty base url match too. The strict > keeps the
    // first declared alias on equal lengths.
    int vLen = -1;
    for (Map.Entry<String, String> vEntry : fAliases.entrySet()) {
      if (pUrl.startsWith(vEntry.getValue()) && vEntry.getValue().length() > vLen) {
        vAlias = vEntry.getKey();
        vLen = vEntry.getValue().length();
      }
    }
    return vAlias;
  }
}
