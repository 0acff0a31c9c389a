package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Objets construits à partir du contenu d'une source, pris dans son cache quand elle en tient un
 * ({@link ICachedObjectAspect}), sinon construits à chaque demande.
 */
public class SrcFeatureCachedObjects {

  /** DOM du contenu XML. */
  public static final ISrcAspectDef<ICachedObjectAspect> DOM_ASPECT_TYPE = new SrcAspectDef<ICachedObjectAspect>(ICachedObjectAspect.class).readContent();

  /**
   * Objet construit avec la date du contenu dont il est issu.
   */
  public static class CachedObject<T> {

    protected final T fCache;

    protected final long fSrcDt;

    public CachedObject(T pCache, long pSrcDt) {
      fCache = pCache;
      fSrcDt = pSrcDt;
    }

    public T getCache() {
      return fCache;
    }

    /**
     * @return la date de modification (ms) du contenu au moment où l'objet a été construit.
     */
    public long getSrcDt() {
      return fSrcDt;
    }
  }

  /**
   * @param pCheckUpdates vrai pour ne pas rendre un DOM en cache plus ancien que le contenu.
   * @return le DOM du contenu, null si le contenu n'est pas un fichier.
   */
  public static Document getDom(ISrcContent pSrc, boolean pCheckUpdates) throws Exception {
    CachedObject<Document> vCached = getCachedDom(pSrc, pCheckUpdates);
    return vCached != null ? vCached.getCache() : null;
  }

  /**
   * @return le DOM du contenu avec la date du contenu dont il est issu, null si le contenu n'est pas
   * un fichier.
   */
  @SuppressWarnings("unchecked")
  public static CachedObject<Document> getCachedDom(ISrcContent pSrc, boolean pCheckUpdates) throws Exception {
    if (pSrc == null) return null;
    ICachedObjectAspect vAspect = pSrc.getAspect(DOM_ASPECT_TYPE);
    if (vAspect != null) {
      Object vObject = vAspect.getCachedObject(DOM_ASPECT_TYPE, pCheckUpdates);
      // The cache may return a bare object or one already dated. A null result is passed on as
      // null.
      if (vObject == null || vObject instanceof CachedObject) return (CachedObject<Document>) vObject;
      // A bare DOM carries no date, so the content's current modification date is attached to it.
      return new CachedObject<Document>((Document) vObject, pSrc.getLastModif());
    }
    // Without a cache, only a file (status 1) is parsed. Folders and missing content give null.
    if (pSrc.getContentStatus() != 1) return null;
    // The date is read before parsing, so a change made during parsing leaves the object dated
    // older than the content.
    long vSrcDt = pSrc.getLastModif();
    // xParseDom returns null when no stream is available. The result then wraps a null DOM instead
    // of being null.
    return new CachedObject<Document>(xParseDom(pSrc), vSrcDt);
  }

  /**
   * Analyse le contenu ; les entités externes sont résolues à partir du nœud.
   */
  protected static Document xParseDom(ISrcContent pSrc) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // Namespace aware so that element and attribute namespaces are kept in the DOM.
    vFactory.setNamespaceAware(true);
    DocumentBuilder vBuilder = vFactory.newDocumentBuilder();
    InputSource vInput = new InputSource();
    ISrcNode vNode = pSrc.getAspect(ISrcNode.TYPE);
    if (vNode != null) {
      // A node that is itself an EntityResolver resolves its own entities. Otherwise a resolver
      // built on the node is used.
      vBuilder.setEntityResolver(vNode instanceof EntityResolver ? (EntityResolver) vNode : SrcFeaturePaths.newSrcNodeResolver(vNode, null));
      // The system id lets relative references in the document resolve against the node.
      vInput.setSystemId(SrcFeaturePaths.getXmlSystemId(vNode));
    }
    InputStream vIn = pSrc.newInputStream(false);
    // Unreadable content yields null. This is checked after the builder and resolver are set up.
    if (vIn == null) return null;
    try {
      vInput.setByteStream(vIn);
      return vBuilder.parse(vInput);
    } finally {
      // The stream is closed even when parsing throws.
      vIn.close();
    }
  }
}
