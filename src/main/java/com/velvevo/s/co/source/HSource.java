/*
 * Base class for URI-addressed sources. It holds the URI, alias resolver, stock space and a usage
 * timestamp, and builds shared behaviour from abstract lookups such as hFindSource, hGetStatus and
 * the stream getters. It also acts as the XSLT URI resolver and SAX entity resolver: hrefs resolve
 * through hFindSourceFromFile, and readable results are parsed by a Xerces reader with external
 * DTDs and entities turned off. hSetUsed records the tree's last-modified date, and hIsUpdated
 * compares it later to report a change. Copy and move work recursively on status codes 2 (folder),
 * 1 (file) and -1 (absent).
 */
package com.velvevo.s.co.source;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HInputSource;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class HSource extends HSourceElem implements IHSource, Cloneable {

  /**
   * Relative path of this source; hGetSystemId, hGetName and toString are all built from it.
   */
  protected         String fUri = null ;

  protected transient IHAliasResolver fAliasResolver = null;

  protected           IHStockSpace fStockSpace = null;

  /**
   * Tree date saved by hSetUsed; -1 means never used, and hIsUpdated then reports 0.
   */
  protected           long     fTimeStamp = -1 ;

  public HSource () {
    super();
  }

  public HSource (IHStockSpace pStockSpace) {
    super();
    fStockSpace = pStockSpace;
  }

  /** Crée un fichier au nom aléatoire dans l'uri et retourne la partie aléatoire de ce nom.
   * ATTENTION : NON TRANSACTIONNEL, on reboucle tant que la création du fichier échoue. */
  public String hNewRandomFile(String pUri, String extension) throws Exception {
    IHSource src = this;
    String filName = "" ;
    if (pUri != null) {
      int pos = pUri.lastIndexOf('/');
      if (pos < 0) filName = pUri;
      else {
        pos++;
        src = this.hFindSource(pUri.substring(0, pos));
        filName = pUri.substring(pos);
      }
    }
    if (src == null) return null;
    boolean pasOk = true;
    String result = null;
    while (pasOk) {
      result = Long.toString (Math.round(Math.random() * 100000d));
      IHSource typedFile = src.hFindSource(new StringBuffer(filName.length() + result.length() + extension.length()).append(filName).append(result).append(extension).toString());
      if (typedFile != null) {
        pasOk = !typedFile.hNewFile();
      }
    }
    return result;
  }

  /** Crée un dossier au nom aléatoire dans l'uri et retourne la partie aléatoire de ce nom.
   * ATTENTION : NON TRANSACTIONNEL, on reboucle tant que la création du dossier échoue. */
  public String hNewRandomFolder(String pUri) throws Exception {
    IHSource src = this;
    String folderName = "";
    if (pUri != null) {
      int pos = pUri.lastIndexOf('/');
      if (pos < 0) folderName = pUri;
      else {
        pos++;
        src = this.hFindSource(pUri.substring(0, pos));
        folderName = pUri.substring(pos);
      }
    }
    if (src == null) return null;
    boolean pasOk = true;
    String result = null;
    while (pasOk) {
      result = Long.toString (Math.round(Math.random() * 100000d));
      IHSource existingfolder = src.hFindSource(new StringBuffer(folderName.length() + result.length() ).append(folderName).append(result).toString());
      if (existingfolder != null) {
        pasOk = !existingfolder.hNewFolder();
      }
    }
    return result;
  }

  public void hRefresh() throws Exception {
  }

  //  Retourne une source *TOUJOURS non nulle* : si le document n'est pas trouvé,
  //  on renvoie un document avec une balise "fileNotFound" contenant l'url demandée.
  public Source  resolve(String pHref, String base) throws TransformerException {
    IHSource typedFile = null;
    try {
      IHSource bassFile = this ;
      if ((base != null) && !bassFile.hGetSystemId().equals(base)) {
        try {
          bassFile = this.hFindSource(base);
          bassFile.hSetAliasResolver(fAliasResolver);
          if (bassFile == IHSource.NULL) {
            bassFile = this;
          }
        }
        catch (Exception e) {              //En cas d'échec sur l'uri de base, on se rabat sur this.
          bassFile = this;
        }
      }
      typedFile = bassFile.hFindSourceFromFile(pHref);
      typedFile.hSetAliasResolver(fAliasResolver);
      // Only status 1 (readable content) is parsed. The target is also set as the entity resolver
      // so that its relative references resolve from its own location.
      if (typedFile.hGetStatus() == 1) {
        SAXSource source = new SAXSource(xCreateXmlReader(), new HSaxInputSource(typedFile, typedFile.hGetSystemId()));
        source.getXMLReader().setEntityResolver(typedFile);
        return source;
      }
      else {
        return new StreamSource(new StringReader("<fileNotFound href=\"" + pHref + "\"/>"));
      }
    }
    catch (Exception e) {
      throw (TransformerException)HLogMgr.hAddMessage(new TransformerException(e),"La résolution de l'uri " + pHref + " avec la base "+ base + " a échouée.");
    }
  }

  public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException {
    InputSource inp = null;
    try {
      if (systemId.indexOf(':') > 0) {
        inp = new HInputSource (new URL(systemId));
        inp.setSystemId(systemId);
      }
      else {
        IHSource content = hFindSourceFromFile(systemId);
        InputStream in = content.hGetInputStream();
        if (in != null) {
          inp = new InputSource (in);
          inp.setSystemId(content.hGetUri());
        }
      }
    }
    catch (IOException e) {
      throw (IOException)HLogMgr.hAddMessage(e,"La résolution de l'entité '" + systemId + "' a échouée.");
    }
    catch (Exception e) {
      HLogMgr.hAddMessage(e,"La résolution de l'entité '" + systemId + "' a échouée.");
      throw (SAXException)HLogMgr.hAddMessage(new SAXException(e), HLogMgr.hGetMessage(e));
    }
    return inp;
  }

  /**
   * Loading external DTDs and both kinds of external entities is turned off, so parsing a document
   * does not fetch other files through its declarations.
   */
  protected XMLReader xCreateXmlReader() throws Exception {
    XMLReader reader = new SAXParser();
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return reader;
  }

  /**
   * With a filter, every child is listed into a temporary list and only accepted ones are appended
   * to p. This branch returns 0, so callers should read the accepted children from p.
   */
  public int hListSourceChilds(List p, IHSourceFilter filtre) throws Exception {
    if (filtre == null) return hListSourceChilds(p);
    else {
      int bilan = 0;
      List p2 = new ArrayList();
      hListSourceChilds(p2);
      if (p2 != null) {
        Iterator it = p2.iterator();
        IHSource nextElem;
        while (it.hasNext()) {
          nextElem = (IHSource) it.next();
          if (filtre.hIsAccepted(nextElem)) p.add(nextElem);
        }
      }
      return bilan;
    }
  }

  /**
   * The clone gets timestamp 0 rather than -1, so hIsUpdated on it reports a change unless the
   * tree date is also 0.
   */
  public IHSource  hClone() throws Exception {
    HSource clone = ((HSource)this.clone());
    clone.fTimeStamp = 0;
    return clone;
  }

  public IHAliasResolver hGetAliasResolver() {
    return fAliasResolver ;
  }

  public IHStockSpace hGetStockSpace() {
    return fStockSpace;
  }

  public String        hGetUri() {
    return fUri ;
  }

  /**
   * For example, fUri "a/b.xml" gives "intern:/a/b.xml"; resolve compares its base argument with
   * this value.
   */
  public String        hGetSystemId() {
    return (fUri != null) ? "intern:/" + fUri : null ;
  }

  /**
   * "a/b.xml" gives "b.xml", a URI without '/' is returned whole, and a null URI gives null.
   */
  public String        hGetName() {
    if (fUri != null) {
      int pos = fUri.lastIndexOf('/');
      if (pos >= 0) {
        return fUri.substring(pos + 1);
      }
      else {
        return fUri;
      }
    }
    return null;
  }

  /**
   * hRefresh runs first so the date is current. The result is 0 when unused or when no date is
   * known (-1), -1 when the date still equals the one saved by hSetUsed, and 1 when it differs.
   */
  public int           hIsUpdated() throws Exception {
    hRefresh();
    if(fTimeStamp < 0) return 0; //Document pas encore initialisé
    long curlastmodif = hGetLastModifWithChilds();
    if (curlastmodif == -1) return 0;
    return (fTimeStamp == curlastmodif) ? -1 : 1 ;
  }

  public void          hSetAliasResolver(IHAliasResolver fResolver) {
    fAliasResolver = fResolver;
  }

  public void          hSetUsed() throws Exception {
    fTimeStamp = hGetLastModifWithChilds() ;
  }

  /**
   * A folder source (2) replaces the destination with a new folder, then copies each child into
   * the destination's child of the same name, recursing. A file source (1) replaces the
   * destination and streams the bytes across, closing the output even if the copy fails. Any other
   * source status copies nothing.
   */
  public void hCopyFrom(IHSource pSrc) throws Exception {
    int status = pSrc.hGetStatus();
    if (status == 2) {
      int destStat = hGetStatus();
      if ((destStat != -1) && !hRemove()) {
        throw HLogMgr.hNewException("Echec lors de la suppression de la destination de la copie : " + hGetUri());
      }
      if (!hNewFolder()) {
        throw HLogMgr.hNewException("Echec lors de la création de la destination de la copie : " + hGetUri());
      }
      List l = new ArrayList();
      pSrc.hListSourceChilds(l);
      IHSource srcChild;
      IHSource destChild;
      for (int i = 0; i < l.size(); i++) {
        srcChild = (IHSource)l.get(i);
        destChild = hFindSource(srcChild.hGetName());
        destChild.hCopyFrom(srcChild);
      }
    }
    else if (status == 1) {
      int destStat = hGetStatus();
      if ((destStat != -1) && !hRemove()) {
        throw HLogMgr.hNewException("Echec lors de la suppression de la destination de la copie : " + hGetUri());
      }
      OutputStream destOut = hGetOutputStream();
      try {
        HStream.hWrite(pSrc.hGetInputStream(), destOut);
      }
      finally {
        destOut.close();
      }
    }
  }

  /**
   * The destination must be absent (status -1). The source is removed only after hCopyFrom returns
   * without throwing.
   */
  public void hMoveFrom(IHSource pSrc) throws Exception {
    int destStat = hGetStatus();
    if (destStat != -1) {
      throw HLogMgr.hNewException(
        "L'URI de destination '" + hGetUri() + "' n'est pas vierge pour le renommage de " + pSrc);
    }
    hCopyFrom(pSrc);
    pSrc.hRemove();
  }

  public String        toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<source uri=\"");
    buf.append(hGetUri());
    buf.append("\"/>");
    return buf.toString();
  }

  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    return hFindElemByPath(pUri);
  }

}
