/*
 * Stores an item's typed attributes, content problems and contained-item signatures, and converts
 * the item to and from XML. hWriteItem writes an item element with its attributes, attribute
 * children and a cPbs block. xLoad parses that XML back through HItemSaxHandler, which builds
 * attribute objects by tag name and hands nested XML content to an HSaxHandlerToXml that writes
 * into the handler's shared buffer. Content problems form a singly linked list with the newest
 * first, capped by sMaxNbContentProblems plus a truncation warning. ProblemsIt walks the content
 * problems first, then the problems of each Ref or Link attribute.
 */
package com.velvevo.m.bdp.item.base;

import com.bluecast.xml.Piccolo;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HSaxHandlerToXml;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.collections.CollectionUtil;

import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HItem extends HItemDefVers implements IHItem {

  /**
   * Shared by every item to parse the mDt attribute in startElement, which locks on it around each
   * parse; the pattern carries no time zone and no milliseconds.
   */
  public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Cap on kept content problems: when the count reaches it, a truncation warning is pushed as
   * well. With 10, the tenth add brings the count to 10, the warning is prepended and the count
   * becomes 11.
   */
  public static int sMaxNbContentProblems = 10;

  // Les informations bufferisées sur la signatures des items contenus
  protected ArrayList fSubItems = null;

  // Les attributs de l'item
  protected ArrayList fAttrs = new ArrayList();

  // Les problèmes de contenu trouvés lors d'un accès sur le datacontainer
  protected HProblem fFirstContentProblem = null;

  /**
   * Counts list entries including the truncation warning; hAddContentError and hAddContentWarning
   * compare it with sMaxNbContentProblems, and loading a cPbs block increments it without that
   * check.
   */
  protected int fCountContentProblems = 0;

  // Le cache de la définition de l'item
  protected IHItemType fItemType = null;

  // Construction "brute"
  public HItem(IHWorkspace pWSp, String pUri) {
    // The superclass receives the uri as given; space and code are left to it.
    super(pWSp, pUri);
  }

  public HItem(IHWorkspace pWSp, String pSpace, String pCode) {
    super(pWSp);
    fSpace = pSpace;
    fCode = pCode;
    // The uri is derived from space and code, so the three fields start out consistent.
    fUri = HQCode.hGetUri(fSpace, fCode);
  }

  /**
   * All three values are stored as given, with no check that the uri matches space and code.
   */
  public HItem(IHWorkspace pWSp, String pUri, String pSpace, String pCode) {
    super(pWSp);
    fUri = pUri;
    fSpace = pSpace;
    fCode = pCode;
  }

  // Accesseurs
  public final IHItemType hGetItemType() {
    // Holds whatever hSetItemType last stored, and null before that.
    return fItemType;
  }

  @Override
  public String hGetSignature() {
    try {
      // An explicit signature wins; otherwise the item type's signature is used. Any exception,
      // such as one raised when no type is set, is logged and null is returned.
      return fSignature != null ? fSignature : fItemType.hGetItemTypeSignature();
    } catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  public final int hCountAttrs() throws Exception {
    return fAttrs.size();
  }

  public final IHAttr hGetAttr(String pSpace, String pName) throws Exception {
    // Linear scan returning the first match on space and name, or null; hAddAttr allows
    // duplicates, so later ones with the same key are unreachable here.
    for (int i = 0; i < fAttrs.size(); i++) {
      IHAttr vAttr = (IHAttr) fAttrs.get(i);
      if (vAttr.hGetSpace().equals(pSpace) && vAttr.hGetName().equals(pName)) return vAttr;
    }
    return null;
  }

  public final Iterator hGetAttrs() throws Exception {
    // The iterator runs over the internal list itself, so adding or removing attributes while
    // iterating affects it.
    return fAttrs.iterator();
  }

  public final IHProblem hGetContentProblemByCode(String pCode) {
    if (pCode != null) {
      // The walk starts at the head, so the most recently added problem with the code wins; a null
      // code returns null at once.
      HProblem vPb = fFirstContentProblem;
      while (vPb != null) {
        if (pCode.equals(vPb.hGetCode())) return vPb;
        vPb = vPb.fNext;
      }
    }
    return null;
  }

  public final Iterator hGetContentProblems() throws Exception {
    // Problems come out newest first, starting with the truncation warning when one was pushed.
    return fFirstContentProblem != null ? fFirstContentProblem.wIterator() : CollectionUtil.emptyIterator();
  }

  public final Iterator hGetAllProblems() throws Exception {
    return new ProblemsIt();
  }

  public final void hSetItemType(IHItemType pItemType) throws Exception {
    // fUriSs is kept in step with the cached type: URI_NULL when cleared, the type's uri
    // otherwise.
    if (pItemType == null) {
      fItemType = null;
      fUriSs = URI_NULL;
    } else {
      fItemType = pItemType;
      fUriSs = pItemType.getUri();
    }
  }

  public final IHAttr hAddAttr(String pType, String pSpace, String pName) throws Exception {
    IHAttr vAttr = null;

    // Maps a type name to an attribute class; Xml, Text and ListString all create an XAttrXml. The
    // new attribute is appended even if one with the same space and name already exists.
    if ("String".equals(pType)) {
      vAttr = new XAttrString(this, pSpace, pName);
    } else if ("Ref".equals(pType)) {
      vAttr = new XAttrRef(this, pSpace, pName);
    } else if ("Link".equals(pType)) {
      vAttr = new XAttrLink(this, pSpace, pName);
    } else if ("Date".equals(pType)) {
      vAttr = new XAttrDate(this, pSpace, pName);
    } else if ("Number".equals(pType)) {
      vAttr = new XAttrNumber(this, pSpace, pName);
    } else if ("Xml".equals(pType)) {
      vAttr = new XAttrXml(this, pSpace, pName);
    } else if ("Text".equals(pType)) {
      vAttr = new XAttrXml(this, pSpace, pName);
    } else if ("ListString".equals(pType)) {
      vAttr = new XAttrXml(this, pSpace, pName);
    } else
      throw LogMgr.newException("Le type d'attribut '" + pType + "' est inconnu.");

    fAttrs.add(vAttr);
    return vAttr;
  }

  public final IHProblem hAddContentError(String pCode, String pMessage, String pContent) {
    // The problem is built and returned even when the list does not keep it.
    HProblem vProblem = new HProblem("Error", pCode, pMessage, pContent);

    // Below the cap the error is simply prepended, exactly as a warning would be.
    if (fCountContentProblems < sMaxNbContentProblems) {
      vProblem.fNext = fFirstContentProblem;
      fFirstContentProblem = vProblem;
      fCountContentProblems++;
      // si c'est la dernière valeur autorisée
      if (fCountContentProblems == sMaxNbContentProblems) {
        // alors on ajout l'info de troncature de la liste
        HProblem vProblem2 = new HProblem("Warning", "system.toomanyproblems", "De nombreux problèmes ont été identifiés. La liste a été tronquée.", null);
        vProblem2.fNext = fFirstContentProblem;
        fFirstContentProblem = vProblem2;
        fCountContentProblems++;
      }
    } else {
      // At or past the cap the count stays unchanged and the error takes the place of the first
      // warning after the head, so errors push out warnings.
      HProblem vPbPrec = null;
      // The search starts after the head, which is the truncation warning pushed when the cap was
      // reached, so that marker stays in place.
      HProblem vPb = fFirstContentProblem.fNext;
      // At most sMaxNbContentProblems entries are examined; if none is a warning, the error is
      // returned without being linked in.
      for (int i = 0; i < sMaxNbContentProblems && vPb != null; i++) {
        if (vPb.hGetType() == "Warning") {
          if (vPbPrec == null) {
            // The new error is linked where the warning was, and the warning's successor follows
            // it, dropping the warning from the list.
            fFirstContentProblem.fNext = vProblem;
          } else vPbPrec.fNext = vProblem;
          vProblem.fNext = vPb.fNext;
          break;
        }
        vPbPrec = vPb;
        vPb = vPb.fNext;
      }
    }
    return vProblem;
  }

  public final IHProblem hAddContentWarning(String pCode, String pMessage, String pContent) {
    HProblem vProblem = new HProblem("Warning", pCode, pMessage, pContent);
    // Once the cap is reached a warning is returned but never linked, so warnings cannot push
    // anything out.
    if (fCountContentProblems < sMaxNbContentProblems) {
      vProblem.fNext = fFirstContentProblem;
      fFirstContentProblem = vProblem;
      fCountContentProblems++;
      // si c'est la dernière valeur autorisée
      if (fCountContentProblems == sMaxNbContentProblems) {
        // alors on ajout l'info de troncature de la liste
        HProblem vProblem2 = new HProblem("Warning", "system.toomanyproblems", "De nombreux problèmes ont été identifiés. La liste a été tronquée.", null);
        vProblem2.fNext = fFirstContentProblem;
        fFirstContentProblem = vProblem2;
        fCountContentProblems++;
      }
    }
    return vProblem;
  }

  public final int hRemoveAttr(String pSpace, String pName) throws Exception {
    int vResult = 0;
    // The index advances only when nothing was removed, because remove shifts the next element
    // into slot i; the result counts every removed duplicate.
    for (int i = 0; i < fAttrs.size();) {
      IHAttr vAttr = (IHAttr) fAttrs.get(i);
      if (vAttr.hGetName().equals(pName) && vAttr.hGetSpace().equals(pSpace)) {
        fAttrs.remove(i);
        vResult++;
      } else i++;
    }
    return vResult;
  }

  public final void hRemoveContentProblems() throws Exception {
    // Only content problems are cleared; problems held by Ref and Link attributes are untouched.
    fFirstContentProblem = null;
    fCountContentProblems = 0;
  }

  public final ContentHandler hCreateSaxContentHandler() {
    return new HItemSaxHandler();
  }

  public final void hWriteItem(Writer pWriter) throws Exception {
    // Writes the format xLoad reads back: item attributes first, then each attribute in list
    // order, then content problems head-first.
    IXmlWriter vXmlWriter = new XmlWriterAppendable(pWriter);
    vXmlWriter.writeStartTag("item");
    vXmlWriter.writeAttribute("uri", getUri());
    // Status is written as a decimal string, which startElement reads with Short.parseShort.
    vXmlWriter.writeAttribute("status", HCharSeqUtil.hGetIntToString(fStatus));
    if (fTitle != null && fTitle.length() > 0) vXmlWriter.writeAttribute("ti", fTitle);
    if (fSignature != null && fSignature.length() > 0) vXmlWriter.writeAttribute("sgn", fSignature);
    if (fUsr != null) vXmlWriter.writeAttribute("usr", fUsr);
    // uriSs comes from the cached item type, so it is omitted when hSetItemType has not been
    // called.
    if (hGetItemType() != null) vXmlWriter.writeAttribute("uriSs", hGetItemType().getUriSs());
    vXmlWriter.writeEndOpenTag();
    for (int i = 0; i < fAttrs.size(); i++) {
      // Every stored attribute must be an XAttr; the cast fails for anything else.
      XAttr vAttr = (XAttr) fAttrs.get(i);
      vAttr.hWriteXml(vXmlWriter);
    }
    if (fFirstContentProblem != null) {
      // The cPbs wrapper is written only when at least one content problem exists.
      vXmlWriter.writeOpenTag("cPbs");
      HProblem vPb = fFirstContentProblem;
      while (vPb != null) {
        vPb.hWriteXml(vXmlWriter);
        vPb = vPb.fNext;
      }
      vXmlWriter.writeCloseTag("cPbs");
    }
    vXmlWriter.writeCloseTag("item");
  }

  /**
   * Charge l'item de son XML (celui qu'écrit hWriteItem), lu d'un dépôt en base.
   */
  public final void xLoad(Reader pReader) throws Exception {
    // A fresh reader is obtained for every load and released in the finally block even when
    // parsing fails.
    XMLReader vReader = xGetXmlReader();
    try {
      // A new handler per load gives fresh parse state, but parsed attributes are appended to
      // fAttrs and content problems are prepended to the existing list rather than replacing them.
      vReader.setContentHandler(hCreateSaxContentHandler());
      vReader.parse(new InputSource(pReader));
    } finally {
      xFreeXmlReader(vReader);
    }
  }

  /**
   * Ecrit l'item en XML pour l'enregistrer dans un dépôt en base.
   */
  public final void xWriteItemForSave(IHWorkspace pWsp, Writer pWriter) throws Exception {
    // Saving reuses the plain item serialization, so a saved item loads back through xLoad
    // unchanged.
    hWriteItem(pWriter);
  }

  /**
   * Id que le dépôt en base a donné à l'item qu'il vient d'enregistrer.
   */
  public final void xSetIdAfterSave(int pId) {
    // Stores the id the store assigned; nothing else in this class changes fId.
    fId = pId;
  }

  // Crée un XMLReader hors pool, sans DTD externe : les handlers comparent les noms locaux (namespaces), et le
  // contenu Xml/LString recopie les déclarations xmlns, reçues en attributs (namespace-prefixes).
  public static final XMLReader xGetXmlReader() throws Exception {
    XMLReader vReader = new Piccolo();
    // With namespace-prefixes on, xmlns declarations arrive as ordinary attributes, so the XML
    // delegate can copy them into the stored content.
    vReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    // External general and parameter entities are switched off, so no outside resource is fetched
    // during parsing.
    vReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    vReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return vReader;
  }

  // Relache un XMLReader (le pool ignore un lecteur qu'il n'a pas créé).
  public static final void xFreeXmlReader(XMLReader pReader) {
    HPoolXmlReader.hGet().hFreeXmlReader(pReader);
  }

  // Handler de parsing SAX pour la désérialisation de l'item
  protected class HItemSaxHandler extends DefaultHandler {

    // La dernière catégorie d'attributs rencontrée (String,Date,Number,Xml,LString)
    protected String fCurrentCategTag = null;

    // Le dernier problème défini
    protected HProblem fCurrentProblem = null;

    // L'attribut courant
    protected XAttr fCurrentAttr = null;

    // Buffer de rebondi de l'input SAX
    protected StringBuilder fBuf = new StringBuilder();

    // Pour les catégories de type Xml et LString, le delegate ContentHandler qui va récupérer l'input SAX et stocker le résultat dans le buffer
    protected ContentHandler fCurrentContentHandler = null;

    // Pour les catégories de type Xml et LString, la profondeur dans l'input SAX.
    protected int fDepthInCurrentContentHandler = 0;

    @Override
    public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      // While a delegate is active the text goes to it, and it writes into fBuf; otherwise the raw
      // text piles up in fBuf until the next start tag that resets it.
      if (fDepthInCurrentContentHandler > 0) fCurrentContentHandler.characters(pChar, pStart, pLength);
      else // Une catégorie de texte ?
      fBuf.append(pChar, pStart, pLength);
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
      // Example for an attrXml holding a p element: the attrXml start sets depth 1, the p start is
      // forwarded (depth 2), the p end is forwarded (depth 1), and the attrXml end reaches its
      // branch below, storing fBuf and setting depth 0.
      try {
        // Une categorie de type xml, on délègue
        if (fDepthInCurrentContentHandler > 1) {
          // Depth above 1 means a nested element inside delegated content is closing, so it goes
          // to the delegate and depth drops by one.
          fCurrentContentHandler.endElement(pNamespaceURI, pLocalName, pQName);
          fDepthInCurrentContentHandler--;
        } else if ("item".equals(pLocalName)) return;
        else if ("params".equals(pLocalName)) {
          // The params text is attached to whatever attribute is current, so params must appear
          // inside an attribute element.
          fCurrentAttr.hSetParamsRel(fBuf.substring(0));
          fDepthInCurrentContentHandler = 0;
        } else if ("pb".equals(pLocalName)) {
          // The text collected since the pb start becomes the problem's content.
          fCurrentProblem.wSetContent(fBuf.substring(0));
          fCurrentProblem = null;
        } else if ("attrStr".equals(pLocalName)) {
          fCurrentAttr.hSetStringValue(fBuf.substring(0));
          // Clearing the current attribute stops a later pb from attaching to it.
          fCurrentAttr = null;
        } else if ("attrNum".equals(pLocalName)) {
          fCurrentAttr.hSetStringValue(fBuf.substring(0));
          fCurrentAttr = null;
        } else if ("attrDate".equals(pLocalName)) {
          fCurrentAttr.hSetStringValue(fBuf.substring(0));
          fCurrentAttr = null;
        } else if ("attrXml".equals(pLocalName)) {
          fCurrentAttr.hSetStringValue(fBuf.substring(0));
          fCurrentAttr = null;
          // Depth returns to 0 so text and tags after this attribute are no longer delegated.
          fDepthInCurrentContentHandler = 0;
        } else if ("attrTxt".equals(pLocalName)) {
          fCurrentAttr.hSetStringValue(fBuf.substring(0));
          fCurrentAttr = null;
        } else if ("attrLStr".equals(pLocalName)) {
          fCurrentAttr.hSetStringValue(fBuf.substring(0));
          fCurrentAttr = null;
          fDepthInCurrentContentHandler = 0;
        } else if ("attrRef".equals(pLocalName)) {
          fCurrentAttr = null;
        } else if ("attrLink".equals(pLocalName)) {
          fCurrentAttr = null;
        } else if ("title".equals(pLocalName)) {
          fTitle = fBuf.substring(0);
        } else if ("signature".equals(pLocalName)) {
          // Goes through xSetSignature, the same way as the sgn attribute, so a signature element
          // read later replaces the attribute value.
          xSetSignature(fBuf.substring(0));
        }
      } catch (SAXException e) {
        // SAX exceptions pass through unchanged; any other exception from the attribute setters is
        // wrapped because SAX callbacks may only throw SAXException.
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // Inside delegated content every element is forwarded and depth grows, so tag names that
      // match the cases below are not treated specially.
      if (fDepthInCurrentContentHandler > 0) {
        fCurrentContentHandler.startElement(pNamespaceURI, pLocalName, pQName, pAtts);
        fDepthInCurrentContentHandler++;
      } else if ("item".equals(pLocalName)) {
        String vVal = null;

        // Only attributes that are present overwrite fields; absent ones leave the current values.
        vVal = pAtts.getValue("uri");
        if (vVal != null) setUri(vVal);
        vVal = pAtts.getValue("ti");
        if (vVal != null) fTitle = vVal;
        vVal = pAtts.getValue("sgn");
        if (vVal != null) xSetSignature(vVal);
        vVal = pAtts.getValue("usr");
        if (vVal != null) fUsr = vVal;

        vVal = pAtts.getValue("status");
        if (vVal != null && vVal.length() > 0)

          try {
            // A status that does not parse as a short is ignored and the previous value is kept.
            fStatus = Short.parseShort(vVal);
          } catch (Exception e) {}

        vVal = pAtts.getValue("mDt");
        if (vVal != null && vVal.length() > 0) {
          try {
            // A shared static SimpleDateFormat is used here. That class is not thread-safe, so
            // access to it is synchronized. A date that fails to
            // parse leaves fModifDt unchanged.
            synchronized (sDateFormat) {
              fModifDt = sDateFormat.parse(vVal);
            }
          } catch (Exception e) {}
        }
        String vVersion = pAtts.getValue("vrs");
        if (vVersion != null) fVersion = vVersion;

        String vComment = pAtts.getValue("vrsCom");
        // The comment is set only when vrsCom is present; an empty value still replaces the
        // previous one.
        if (vComment != null) fComment = pAtts.getValue("vrsCom");
      }
      // Une catégorie de texte
      else if ("attrStr".equals(pLocalName)) {
        // The ns and nm attributes give each attribute's space and name; the attribute is appended
        // before its value is read.
        fCurrentAttr = new XAttrString(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrStr";
        // The buffer is emptied so that only this element's text reaches hSetStringValue at its
        // end tag.
        fBuf.setLength(0);
      }
      // Une catégorie numérique
      else if ("attrNum".equals(pLocalName)) {
        fCurrentAttr = new XAttrNumber(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrNum";
        fBuf.setLength(0);
      }
      // Une catégorie de date
      else if ("attrDate".equals(pLocalName)) {
        fCurrentAttr = new XAttrDate(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrDate";
        fBuf.setLength(0);
      }
      // Une catégorie de xml
      else if ("attrXml".equals(pLocalName)) {
        fCurrentAttr = new XAttrXml(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrXml";
        fBuf.setLength(0);
        // One delegate is created lazily and reused for every Xml, LString and params element;
        // each such element first empties fBuf.
        if (fCurrentContentHandler == null) fCurrentContentHandler = new HSaxHandlerToXml(fBuf);
        // Depth 1 marks that the container element itself is open; children raise it further.
        fDepthInCurrentContentHandler = 1;
      }
      // Une catégorie de grande chaine de caractères. Internement une catégorie de xml
      else if ("attrLStr".equals(pLocalName)) {
        // A long string is read like Xml content but stored in an XAttrLString.
        fCurrentAttr = new XAttrLString(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrLStr";
        fBuf.setLength(0);
        if (fCurrentContentHandler == null) fCurrentContentHandler = new HSaxHandlerToXml(fBuf);
        fDepthInCurrentContentHandler = 1;
      }
      // Une catégorie de texte
      else if ("attrTxt".equals(pLocalName)) {
        fCurrentAttr = new XAttrText(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrTxt";
        fBuf.setLength(0);
      }
      // Une référence vers un autre item
      else if ("attrRef".equals(pLocalName)) {
        XAttrRef vAttr = new XAttrRef(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        // refUri is preferred, with refUii as a fallback; if setting the uri fails, the reference
        // is reset to null and any second failure is ignored.
        String vUri = pAtts.getValue("refUri");
        if (vUri == null) vUri = pAtts.getValue("refUii");
        if (vUri != null) {
          try {
            vAttr.setRefUri(vUri);
          } catch (Exception e) {
            try {
              vAttr.setRefUri(null);
            } catch (Exception ee) {}
          }
        }
        else LogMgr.publishException("refUri not specified."); // avertissement pas de uri fourni
        fAttrs.add(vAttr);
        fCurrentAttr = vAttr;
        fCurrentCategTag = "attrRef";
        fBuf.setLength(0);
      }
      // Un lien contextuel vers un autre item
      else if ("attrLink".equals(pLocalName)) {
        XAttrLink vAttr = new XAttrLink(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
        String vUri = pAtts.getValue("refUri");
        if (vUri == null) vUri = pAtts.getValue("refUii");
        if (vUri != null) {
          try {
            vAttr.setRefUri(vUri);
          } catch (Exception e) {
            try {
              vAttr.setRefUri(null);
            } catch (Exception ee) {}
          }
        }
        else LogMgr.publishException("refUri not specified."); // avertissement pas de uri fourni
        fAttrs.add(vAttr);
        fCurrentAttr = vAttr;
        fCurrentCategTag = "attrLink";
        fBuf.setLength(0);
      }
      // Un sous item de l'item
      else if ("subItem".equals(pLocalName)) {
        // Sub-items are read from attributes only; hAddSubItem needs a non-null signature because
        // it interns it.
        hAddSubItem(pAtts.getValue("id"), pAtts.getValue("signature"));
      }
      // Les params relatifs
      else if ("params".equals(pLocalName)) {
        fBuf.setLength(0);
        // Params content is captured through the same delegate into fBuf and stored on the current
        // attribute at the params end tag.
        if (fCurrentContentHandler == null) fCurrentContentHandler = new HSaxHandlerToXml(fBuf);
        fDepthInCurrentContentHandler = 1;
      }
      // Des problemes pour l'attribut de reference, de lien
      else if ("pbs".equals(pLocalName)) {
        // The category tag recorded here and below decides where a following pb element is
        // attached.
        fCurrentCategTag = "pbs";
      }
      // Des problemes pour le contenu
      else if ("cPbs".equals(pLocalName)) {
        fCurrentCategTag = "cPbs";
      }
      // Un problème identifié
      else if ("pb".equals(pLocalName)) {
        String vType = pAtts.getValue("typ");
        // Any typ other than Warning, including a missing one, is read as an Error.
        if ("Warning".equals(vType)) fCurrentProblem = new HProblem("Warning", pAtts.getValue("cd"), pAtts.getValue("msg"), null);
        else fCurrentProblem = new HProblem("Error", pAtts.getValue("cd"), pAtts.getValue("msg"), null);
        // ajout dans les problèmes de l'attribut
        if (fCurrentAttr != null && fCurrentAttr instanceof XAttrLink) {
          XAttrLink vAttr = (XAttrLink) fCurrentAttr;
          fCurrentProblem.fNext = vAttr.fFirstProblem;
          vAttr.fFirstProblem = fCurrentProblem;
        }
        // ajout dans les problèmes du contenu
        else if (fCurrentCategTag == "cPbs") {
          fCurrentProblem.fNext = fFirstContentProblem;
          fFirstContentProblem = fCurrentProblem;
          fCountContentProblems++;
        }
        // The buffer is emptied so the pb text becomes the problem content at its end tag.
        fBuf.setLength(0);
      }
      // Un tag extensionnel au protocole, spécialement pour les infos extensionnelles du datacontainer
      else if ("title".equals(pLocalName)) {
        fBuf.setLength(0);
        fCurrentCategTag = "title";
      } else if ("signature".equals(pLocalName)) {
        fBuf.setLength(0);
        fCurrentCategTag = "signature";
      }
    }
  }

  @Override
  public String toString() {
    return "<item uri=\"" + getUri() + "\"/>";
  }

  /**
   * Ajoute un item contenu. Les données des items contenus sont stockées ainsi : [String: ItemId, String:
   * ItemSignature, ..]
   */
  public void hAddSubItem(String pId, String pSignature) {
    // The list is created on first use, so null means no sub-item was ever added.
    if (fSubItems == null) fSubItems = new ArrayList();
    fSubItems.add(pId);
    // Interning lets items share equal signature strings.
    fSubItems.add(pSignature.intern());
  }

  public String hGetSubItemSgn(String pId) throws Exception {
    if (fSubItems == null) return null;
    // A null id returns the item's own signature, but only after at least one sub-item exists.
    if (pId == null) return hGetSignature();
    // Ids sit at even indexes and each signature directly follows its id.
    for (int i = 0; i < fSubItems.size(); i = i + 2) {
      if (((String) fSubItems.get(i)).equals(pId)) return (String) fSubItems.get(i + 1);
    }
    return null;
  }

  public Iterator hGetSubItems() throws Exception {
    // The iterator yields ids and signatures alternately, not pairs.
    return fSubItems == null ? CollectionUtil.EMPTY_ITERATOR : fSubItems.iterator();
  }

  public int hCountSubItems() throws Exception {
    // Each sub-item takes two list slots, so the size is halved.
    return fSubItems == null ? 0 : fSubItems.size() / 2;
  }

  /**
   * Iterates content problems, then the problems of each Ref or Link attribute, keeping one
   * element of lookahead. The step values above the attribute range mark the content phase; from 0
   * on, the step is the index of the next attribute to scan.
   */
  protected class ProblemsIt implements Iterator {

    // Position courante dans l'itération
    private int fStep = 100000000;

    private Iterator fCurrentIt = null;

    /**
     * Lookahead element; null means the iteration is finished.
     */
    private Object fNext = null;

    public ProblemsIt() {
      // The lookahead is filled at construction, so hasNext is valid before the first call to
      // next.
      xSetNext();
    }

    @Override
    public boolean hasNext() {
      return fNext != null;
    }

    @Override
    public Object next() {
      if (fNext == null) throw new NoSuchElementException();
      Object vNext = fNext;
      xSetNext();
      return vNext;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    private void xSetNext() {
      // The current sub-iterator is drained before moving to the next source.
      if (fCurrentIt != null && fCurrentIt.hasNext()) fNext = fCurrentIt.next();
      else {
        fCurrentIt = null;
        switch (fStep) {
          // initialisation
          case 100000000:
            // Without content problems, or with an empty problem iterator, control falls through
            // to start the attribute scan at index 0.
            if (fFirstContentProblem != null) {
              fStep = 100000001;
              fCurrentIt = fFirstContentProblem.wIterator();
              if (fCurrentIt.hasNext()) {
                fNext = fCurrentIt.next();
                return;
              }
            }
          // Reached after the content problems are used up, or by fall-through; the attribute scan
          // starts at index 0.
          case 100000001:
            fStep = 0;
        }
        // on va déterminer le next attribut
        while (fStep < fAttrs.size()) {
          // on récupère l'attribut
          IHAttr vAttr = (IHAttr) fAttrs.get(fStep);
          // Only Ref and Link attributes are asked for problems; if hGetProblems throws, that
          // attribute is skipped.
          if (vAttr.hGetTypeAttr() == "Ref" || vAttr.hGetTypeAttr() == "Link") {
            try {
              fCurrentIt = vAttr.hGetProblems();
              if (fCurrentIt.hasNext()) {
                fNext = fCurrentIt.next();
                // The step moves past this attribute now, so the scan resumes at the following one
                // once its problems are drained.
                ++fStep;
                return;
              } else fCurrentIt = null;
            } catch (Exception e) {}
          }
          ++fStep;
        }
        // No source has anything left, so hasNext now returns false.
        fNext = null;
      }
    }
  }
}
