package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base des handlers SAX qui traitent un extrait (sous-arbre) d'un document XML.
 * 
 * <p>Le handler prend le XMLReader (hSetXmlReader) en mémorisant le ContentHandler qui l'avait.
 * Les éléments sont ignorés jusqu'à la balise racine (hSetTagRoot) ; cette balise et tout son
 * contenu sont passés à xStartElement / xEndElement. A la fin de l'extrait, le reader est rendu
 * au handler parent, qui reçoit l'événement de fin d'élément.
 * 
 * <p>Fin de l'extrait :
 * <ul>
 * <li>hSetXmlReader(reader) ou hSetXmlReader(reader, true) : l'élément courant est transmis
 * (rejoué par startElement), l'extrait se termine avec lui ;</li>
 * <li>hSetXmlReader(reader, false) : le handler est placé à l'intérieur d'un élément déjà ouvert,
 * l'extrait se termine avec la fin de cet élément englobant.</li>
 * </ul>
 * Sur un reader neuf, l'extrait est le document entier.
 */
public abstract class HExtraitSaxHandler extends DefaultHandler {

  public static HTrace sTrace = HTraceMgr.hRegister(HExtraitSaxHandler.class.getName(), "Trace les balises non traitées par les handlers d'extraits XML.");

  /** Le reader en cours de parsing. */
  protected XMLReader fXMLReader = null;

  /** Le handler à qui rendre le reader à la fin de l'extrait (null pour un document complet). */
  protected ContentHandler fParent = null;

  /** Nom local de la balise racine de l'extrait ; null : le premier élément reçu. */
  protected String fTagRoot = null;

  /** Nombre d'éléments ouverts depuis la prise du reader. */
  protected int fDepthTag = 0;

  /** Valeur de fDepthTag pour la balise racine en cours, -1 hors de la racine. */
  protected int fDepthTagRoot = -1;

  /** Valeur de fDepthTag qui marque la fin de l'extrait : 0 ou -1 (élément englobant). */
  protected int fDepthTagEnd = 0;

  /*----------------------------------------------------------------*/
  public String hGetTagRoot() {
    return fTagRoot;
  }

  public void hSetTagRoot(String pTagRoot) {
    fTagRoot = pTagRoot;
  }

  public final XMLReader hGetXMLReader() {
    return fXMLReader;
  }

  /**
   * Prend le reader ; l'élément courant, s'il existe, doit être rejoué par startElement.
   */
  public void hSetXmlReader(XMLReader pXmlReader) {
    hSetXmlReader(pXmlReader, true);
  }

  /**
   * Prend le reader.
   * @param pRootIncluded true si le handler reçoit l'élément qui commence l'extrait, false s'il
   * est placé dans un élément déjà ouvert dont il reçoit le contenu puis la fin.
   */
  public void hSetXmlReader(XMLReader pXmlReader, boolean pRootIncluded) {
    fXMLReader = pXmlReader;
    // Le handler courant est lu avant de se placer, sinon le parent serait ce handler.
    ContentHandler vCurrent = pXmlReader.getContentHandler();
    // Taking the reader back from inside itself must not make this handler its own parent. That
    // would hand the reader to itself in a loop at the end of the extract.
    fParent = (vCurrent != this) ? vCurrent : null;
    pXmlReader.setContentHandler(this);
    // All depths restart, because the handler may be reused for several extracts.
    fDepthTag = 0;
    fDepthTagRoot = -1;
    // Included root: the replayed start brings fDepthTag to 1, and its end brings it back to 0.
    // Enclosing element: its end is the first end with no matching start, and it brings fDepthTag
    // to -1.
    fDepthTagEnd = pRootIncluded ? 0 : -1;
  }

  /*----------------------------------------------------------------*/
  /**
   * Début d'un élément de l'extrait (balise racine comprise).
   * @return false si l'élément n'est pas traité par ce handler.
   */
  protected abstract boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

  /**
   * Fin d'un élément de l'extrait (balise racine comprise). Par défaut, rien à faire.
   */
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  }

  /*----------------------------------------------------------------*/
  /**
   * Un nouveau document repart de zéro (cas d'un reader neuf).
   */
  public void startDocument() throws SAXException {
    // fDepthTagEnd and fParent are kept, so only the depth counting starts over.
    fDepthTag = 0;
    fDepthTagRoot = -1;
  }

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // Counted before the root test, so elements outside the root still count toward reaching
    // fDepthTagEnd.
    fDepthTag++;
    if (fDepthTagRoot < 0) {
      // Sans namespaces, le parser peut ne pas fournir le nom local.
      String vName = (pLocalName != null && pLocalName.length() > 0) ? pLocalName : pQName;
      if (fTagRoot != null && !fTagRoot.equals(vName)) return;
      // With fTagRoot null, the first element received becomes the root.
      fDepthTagRoot = fDepthTag;
    }
    try {
      // La balise racine n'est souvent pas traitée elle-même : seules les autres sont tracées.
      if (!xStartElement(pUri, pLocalName, pQName, pAttributes) && fDepthTag != fDepthTagRoot && sTrace.hIsActive()) {
        sTrace.hPublishDebug("Balise '" + pQName + "' non traitée par " + getClass().getName() + ".");
      }
    } catch (SAXException e) {
      // A SAXException passes through unchanged, so it is not wrapped twice by nested handlers.
      throw e;
    } catch (Exception e) {
      throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName, e), HLogMgr.hGetMessage(e));
    }
  }

  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    // Every element from the root down, the root included, gets xEndElement.
    if (fDepthTagRoot > 0) {
      try {
        xEndElement(pUri, pLocalName, pQName);
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName, e), HLogMgr.hGetMessage(e));
      }
      // Fin de la balise racine : on attend une éventuelle nouvelle racine.
      if (fDepthTag == fDepthTagRoot) fDepthTagRoot = -1;
    }
    fDepthTag--;
    // With fParent null, as for a whole document, the reader is never handed back.
    if (fDepthTag == fDepthTagEnd && fParent != null) {
      // Fin de l'extrait : le parent reprend le reader et reçoit cette fin d'élément.
      ContentHandler vParent = fParent;
      // Cleared before handing over, so a nested call into this handler cannot return the reader a
      // second time.
      fParent = null;
      fXMLReader.setContentHandler(vParent);
      // The parent also receives this end: it saw the matching start before giving away the
      // reader.
      vParent.endElement(pUri, pLocalName, pQName);
    }
  }
}
