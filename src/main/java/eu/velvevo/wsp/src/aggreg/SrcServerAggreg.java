package eu.velvevo.wsp.src.aggreg;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.util.path.SharedFs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aspect d'un serveur de sources de workspace qui agrège des contenus montés à côté des siens
 * (archives de workspaces distantes, voir la fonction XPath mountRemoteScar). Chaque agrégat a une
 * clé ; ses sources sont vues dans le workspace sous {@link #AGGREG_ROOT_URI}/clé.
 */
public class SrcServerAggreg {

  public static final ISrcAspectDef<SrcServerAggreg> TYPE = new SrcAspectDef<SrcServerAggreg>(SrcServerAggreg.class);

  /** Dossier du workspace sous lequel les agrégats sont vus. */
  public static final String AGGREG_ROOT_URI = "/~aggreg/";

  /**
   * The LinkedHashMap keeps mounting order, so when several aggregates share an url,
   * getKeyAggByUrl returns the first one mounted. Replacing an aggregate under its key keeps its
   * position.
   */
  protected final Map<String, Aggreg> fAggregs = new LinkedHashMap<String, Aggreg>();

  /**
   * Counter for generated keys "agg1", "agg2", and so on. It only grows, so a generated key is
   * never given twice, though a caller-given key may still match one.
   */
  protected int fNextKey = 1;

  /** Clé de l'agrégat monté depuis cette url, null s'il n'y en a pas. */
  public synchronized String getKeyAggByUrl(String pUrl) {
    for (Aggreg vAggreg : fAggregs.values()) {
      if (vAggreg.fUrl.equals(pUrl)) return vAggreg.fKey;
    }
    return null;
  }

  /**
   * Monte un agrégat : pRoot, la racine de son contenu, lue dans pFs (fermé quand l'agrégat est
   * remplacé). Une clé null en donne une nouvelle ; une clé existante remplace son agrégat.
   * @return la clé de l'agrégat.
   */
  public synchronized String addAggreg(String pKeyAgg, ISrcNode pRoot, String pUrl, Object pMetaDatas, SharedFs pFs) throws Exception {
    String vKey = pKeyAgg != null ? pKeyAgg : "agg" + fNextKey++;
    // Replacing an aggregate closes the file system of the one it replaces. The new aggregate's
    // pFs stays open.
    Aggreg vOld = fAggregs.put(vKey, new Aggreg(vKey, pRoot, pUrl, pMetaDatas, pFs));
    if (vOld != null && vOld.fFs != null) vOld.fFs.close();
    return vKey;
  }

  public synchronized Aggreg getAggreg(String pKeyAgg) {
    return fAggregs.get(pKeyAgg);
  }

  /**
   * Source de l'agrégat désignée par son uri dans le workspace (AGGREG_ROOT_URI/clé/uri dans
   * l'agrégat), null si l'uri ne désigne aucun agrégat monté.
   */
  public ISrcNode getSrcInWsp(String pRefUri) throws Exception {
    // Example: "/~aggreg/agg2/a/b.xml" gives key "agg2", and "/a/b.xml" is then searched from that
    // aggregate's root. "/~aggreg/agg2" alone gives the root itself. Only the getAggreg lookup
    // takes the lock.
    if (pRefUri == null || !pRefUri.startsWith(AGGREG_ROOT_URI)) return null;
    String vRest = pRefUri.substring(AGGREG_ROOT_URI.length());
    int vSlash = vRest.indexOf('/');
    Aggreg vAggreg = getAggreg(vSlash >= 0 ? vRest.substring(0, vSlash) : vRest);
    if (vAggreg == null) return null;
    return vSlash >= 0 ? vAggreg.fRoot.findNodeByUri(vRest.substring(vSlash)) : vAggreg.fRoot;
  }

  /** Un contenu monté. */
  public static class Aggreg {
    protected final String fKey;
    protected final ISrcNode fRoot;
    protected final String fUrl;
    protected final Object fMetaDatas;
    protected final SharedFs fFs;

    public Aggreg(String pKey, ISrcNode pRoot, String pUrl, Object pMetaDatas, SharedFs pFs) {
      fKey = pKey;
      fRoot = pRoot;
      fUrl = pUrl;
      fMetaDatas = pMetaDatas;
      fFs = pFs;
    }

    /** Données données au montage (pour une archive, l'uri de sa racine logique). */
    public Object getMetaDatas() {
      return fMetaDatas;
    }

    /** Uri dans le workspace d'une source de l'agrégat, désignée par son uri dans l'agrégat. */
    public String getNewRefUri(String pRefUriInAggreg) {
      String vUri = pRefUriInAggreg == null ? "" : pRefUriInAggreg;
      // Examples with key "agg2": null or "" give "/~aggreg/agg2", and both "a/b" and "/a/b" give
      // "/~aggreg/agg2/a/b". getSrcInWsp reads this form back.
      return AGGREG_ROOT_URI + fKey + (vUri.isEmpty() || vUri.startsWith("/") ? vUri : "/" + vUri);
    }
  }
}
