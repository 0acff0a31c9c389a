/*
 * Builds an OpenDocument package by merging XML, which is rendered from the page's "mainZone",
 * into a template package named by the odStylePath attribute. producePage loads the template into
 * OdBlenderContentHandler, indexes the template's styles and master pages, and clears the
 * template's office:body. It then renders the zone into a buffer and replays it through a SAX
 * parse into that body. Elements in the NS_SCOD namespace steer the merge: they add files, force
 * styles and pull in pictures and embedded objects. When scod:odBlender closes, the handler prunes
 * unused styles, master pages and pictures, serializes content.xml and styles.xml, and producePage
 * writes the whole package as a zip.
 */
package eu.velvevo.modeling.odstyle;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IDynamicFile;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.pages.BasePage;
import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlParserAttributes;
import com.velvevo.serializer.ISerializerHandler;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.fw.stream.chars.WriterClob;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Une page de contenu permettant de modifier un contenu XML, puis de l'injecter dans un noeud d'un fichier openDocument dont les styles ont été fournis au préalable (via l'attribut odStylePath).
 */
public class OdBlenderPage extends BasePage {

  public final static String PREFIX_SCOD = "scod";
  /**
   * Namespace of the control elements and attributes read by the handler; it is checked with ==
   * against the parser's URI, so a match needs the identical String instance.
   */
  public final static String NS_SCOD = "velvevo.eu:openDocumentExtension:1.0";

  /**
   * Usage-tracking wrapper around a style definition element, keyed in fStyleEntries by its
   * style:name. Marking one entry as used also marks every style, master page and picture that it
   * references.
   */
  protected static class StyleEntry {
    protected Element fDef = null;
    /**
     * Set on the first setAsUsed call, whatever document the use came from; isUsedInStyles reports
     * it.
     */
    protected boolean fIsUsed = false;

    public StyleEntry(Element pDef) {
      fDef = pDef;
    }

    /**
     * When the attribute is absent, DOM returns an empty string, and addStyleInResult ignores
     * empty names.
     */
    public String getName() {
      // le nom du style est le meme que l'on soit dans styles ou dans autoStylesContent
      return fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
    }

    /**
     * Marks this style as used, then walks its dependencies through the handler: the parent style,
     * special references of note and line-numbering configurations, the master page, and every
     * text:style-name and xlink:href in its subtree.
     */
    public void setAsUsed(OdBlenderContentHandler pOdBlenderContentHandler, boolean pFromStylesDoc) throws SAXException {
      // Setting the flag before recursing stops cycles. If style A has parent B and B references A
      // again, the second call on A returns at once.
      if (!fIsUsed) {
        fIsUsed = true;
        // A missing parent-style-name comes back as an empty string and is skipped by
        // addStyleInResult.
        pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "parent-style-name"), pFromStylesDoc);

        // Particularités pour certains types de style...
        if (fDef.getLocalName().equals("notes-configuration")) {
          // notes-configuration elements name their citation styles in text: attributes, so these
          // have to be kept explicitly as well.
          pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "citation-style-name"), pFromStylesDoc);
          pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "citation-body-style-name"), pFromStylesDoc);
        }
        if (fDef.getLocalName().equals("linenumbering-configuration")) {
          // linenumbering-configuration refers to its style through text:style-name on the element
          // itself.
          pOdBlenderContentHandler.addStyleInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name"), pFromStylesDoc);
        }

        // On doit partir à la recherche de pictures et de styles on les appelle récursivement au fur et à mesure.
        pOdBlenderContentHandler.addMasterPageInResult(fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "master-page-name"));
        // The walk starts at the definition element itself, so its own text:style-name is also
        // picked up.
        xSetAsUsedInChildren(fDef, pOdBlenderContentHandler, pFromStylesDoc);
      }
    }

    /**
     * Depth-first walk over the element subtree. It marks each text:style-name as used and hands
     * each xlink:href element to the handler, which may rewrite or remove that href in place.
     */
    protected void xSetAsUsedInChildren(Element pElt, OdBlenderContentHandler pOdBlenderContentHandler, boolean pFromStylesDoc) throws SAXException {
      pOdBlenderContentHandler.addStyleInResult(pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name"), pFromStylesDoc);
      // Picture references in the style definition are registered so the image is kept in the
      // result package.
      if (pElt.hasAttributeNS("http://www.w3.org/1999/xlink", "href")) {
        pOdBlenderContentHandler.addPictureFromOdStyle(pElt);
      }
      for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
        if (vNode.getNodeType() == Node.ELEMENT_NODE) {
          xSetAsUsedInChildren((Element) vNode, pOdBlenderContentHandler, pFromStylesDoc);
        }
      }
    }

    /**
     * Ce style est/n'est pas utilisé dans le contenu.
     */
    public boolean isUsedInContent() {
      // Plain entries are built only from the styles document by xCreateStylesIndex. Returning
      // false keeps endElement from copying them into the content's automatic styles.
      return false;
    }

    /**
     * Ce style est/n'est pas utilisé dans un autre style.
     */
    public boolean isUsedInStyles() {
      // True after any use, whether from content or from styles.
      return fIsUsed;
    }

    public Element getDef() {
      return fDef;
    }
  }

  /**
   * Entry for an automatic style living in content.xml, which records separately whether content
   * or styles referenced it. Example: style P1 referenced only from a master-page header gets
   * fIsUsedInStyles. At the end it is removed from content and copied into the styles'
   * automatic-styles.
   */
  protected static class AutoStyleEntry extends StyleEntry {
    protected boolean fIsUsedInStyles = false;
    protected boolean fIsUsedInContent = false;

    public AutoStyleEntry(Element pDef) {
      super(pDef);
    }

    @Override
    public void setAsUsed(OdBlenderContentHandler pOdBlenderContentHandler, boolean pFromStylesDoc) throws SAXException {
      // Each flag records the document the use came from. These flags decide the final copy and
      // removal in endElement.
      if (pFromStylesDoc && !fIsUsedInStyles) {
        fIsUsedInStyles = true;
      }
      if (!pFromStylesDoc && !fIsUsedInContent) {
        fIsUsedInContent = true;
      }
      // The dependency walk in the base class runs only on the first call. A later call from the
      // other document sets the flag here and nothing more.
      super.setAsUsed(pOdBlenderContentHandler, pFromStylesDoc);
    }

    @Override
    public boolean isUsedInContent() {
      return fIsUsedInContent;
    }

    @Override
    public boolean isUsedInStyles() {
      return fIsUsedInStyles;
    }
  }

  /**
   * Tracks one style:master-page of the styles document. Master pages that are never reached
   * through master-page-name or next-style-name are removed at the end.
   */
  protected static class MasterPageEntry {
    protected Element fDef = null;
    protected boolean fIsUsed = false;

    public MasterPageEntry(Element pDef) {
      fDef = pDef;
    }

    public String getName() {
      return fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
    }

    /**
     * The guard also stops next-style-name chains. If Left points to Right and Right points back
     * to Left, the walk ends after the second page.
     */
    public void setAsUsed(OdBlenderContentHandler pOdBlenderContentHandler) throws SAXException {
      if (!fIsUsed) {
        fIsUsed = true;
        String vLayoutStyle = fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "page-layout-name");
        // true is passed because master pages and their page layouts belong to styles.xml.
        pOdBlenderContentHandler.addStyleInResult(vLayoutStyle, true);
        String vNextSyleName = fDef.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "next-style-name");
        // The page that follows this one in the chain is kept as well.
        pOdBlenderContentHandler.addMasterPageInResult(vNextSyleName);
      }
    }

    public boolean isUsed() {
      return fIsUsed;
    }

    public Element getDef() {
      return fDef;
    }
  }

  /**
   * A resource copied into the result package. It holds its source content, the key it was looked
   * up by and its path inside the package.
   */
  public static class ResEntry {
    protected ISrcContent fSrcContent;
    protected String fOriginalPath;
    protected String fTargetPath;

    public ResEntry(ISrcContent pSrcContent, String pOriginalPath, String pTargetPath) {
      fSrcContent = pSrcContent;
      fOriginalPath = pOriginalPath;
      fTargetPath = pTargetPath;
    }

    public ISrcContent getSrcContent() {
      return fSrcContent;
    }

    public String getOriginalPath() {
      return fOriginalPath;
    }

    public String getTargetPath() {
      return fTargetPath;
    }
  }

  public static class IncludeOdEntry extends ResEntry {
    /**
     * Passed on to OdFile.includeOd when the object package is embedded.
     */
    protected boolean fRemoveSettings;

    public IncludeOdEntry(ISrcContent pSrcContent, String pOriginalPath, String pTargetPath, boolean pRemoveSettings) {
      super(pSrcContent, pOriginalPath, pTargetPath);
      fRemoveSettings = pRemoveSettings;
    }

    public boolean isRemoveSettings() {
      return fRemoveSettings;
    }
  }

  /**
   * SAX handler that rebuilds the rendered XML as DOM nodes inside the template's content and
   * styles documents. It also records which styles, master pages, pictures and objects are used.
   * initOdStyle must run before parsing, because it sets fCurrentParent and the root elements that
   * startElement writes into.
   */
  protected static class OdBlenderContentHandler extends DefaultHandler2 implements ISerializerHandler {

    /**
     * Template package that becomes the result. Files are added to it during parsing and it is
     * exported at the end.
     */
    protected OdFile fOdFile = new OdFile();
    /**
     * Holds the parsed content and styles DOM documents of the template.
     */
    protected OdStyle fOdStyle = new OdStyle();
    protected HDialogPages fDialog;
    protected Element fRootStyles = null;
    /**
     * automatic-styles of styles.xml. Content automatic styles used from styles are copied here.
     */
    protected Element fRootAutoStyleStyles = null;
    /**
     * master-styles of styles.xml. Master pages first defined by the parsed XML are appended here.
     */
    protected Element fRootMasterPages = null;
    /**
     * automatic-styles of content.xml. Styles and page layouts defined in the parsed XML land
     * here.
     */
    protected Element fRootAutoStyleContent = null;
    /**
     * office:scripts of content.xml, where parsed event-listeners elements are placed.
     */
    protected Element fRootScriptsContent = null;

    /**
     * Single name space shared by both documents. Indexing rejects a name that exists in both
     * content and styles.
     */
    protected Map<String, StyleEntry> fStyleEntries = new HashMap<>(128);
    /**
     * Master pages of the template and of the parsed XML, by style:name.
     */
    protected Map<String, MasterPageEntry> fMasterPagesEntries = new HashMap<>(12);

    /**
     * Les images utilisées via les styles d'un md par le présent document XML. Elles font partie du présent Od Puzzle. On les retire des styles utilisés par le Od Puzzle (car on ne
     * les introduit pas dans les styles).
     */
    protected Map<String, ResEntry> fPicturesFromOdStyle = new HashMap<String, ResEntry>();

    /**
     * Les images utilisées via des attributs src qui sont résolus dans l'application. Elles ne font pas partie du Od Puzzle. On les retire des pictures utilisées par le Od puzzle (car
     * elles n'y sont pas) mais on les introduit dans les styles à utiliser.
     */
    protected Map<String, ResEntry> fPicturesFromDatas = new HashMap<String, ResEntry>();

    /**
     * Les objets utilisés via des attributs src qui sont résolus dans l'application et qui pointent vers des Od complets
     */
    protected Map<String, IncludeOdEntry> fObjectsFromDatas = new HashMap<String, IncludeOdEntry>();

    /**
     * Tous les chemins réservés dans le od résultat
     */
    protected HashSet<String> fReservedOdPaths = new HashSet<String>();

    /**
     * Insertion point for parsed nodes. After initOdStyle it is the emptied office:body of
     * content.xml.
     */
    protected Element fCurrentParent = null;
    /**
     * Saved insertion points for elements created away from the current position, such as styles,
     * master pages and event-listeners.
     */
    protected List<Element> fDomContextStack = new ArrayList<Element>(3);
    /**
     * Shared scratch attribute list for rewritten attributes. Its content is valid only until the
     * next startElement reuses it.
     */
    protected HXmlParserAttributes fTmpAtts = new HXmlParserAttributes(24);

    public OdBlenderContentHandler(HDialogPages pDialogPage) {
      fDialog = pDialogPage;
    }

    /**
     * Routes each element by namespace and name. scod elements are executed, styles and page
     * layouts go to the content auto-styles, and master pages go to master-styles. event-listeners
     * go to scripts, and anything else is appended at the current position once its style
     * references and picture or object links have been processed.
     */
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {

      if (pUri == NS_SCOD) {
        // namespace sc:od , on s'occupe de le traiter
        startElementScOd(pLocalName, pAttributes);
      }

      // En contenu, on cherche les styles pour ne garder que ceux utilisés (auto et non autos).
      else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && (pLocalName == "style" || pLocalName == "page-layout")) {
        // On les ajoute aux styles automatiques du contenu
        pushDomContext(createdElement(fRootAutoStyleContent, pUri, pLocalName, pQName, pAttributes));
        // The new element was just pushed, so fCurrentParent is its definition.
        AutoStyleEntry vStyle = new AutoStyleEntry(fCurrentParent);
        // A second definition replaces the first in the map. The assert only runs when assertions
        // are enabled.
        if (fStyleEntries.put(vStyle.getName(), vStyle) != null) {
          // Une redéfinition n'est tolérée que si elle est marquée onlyIfNecessay
          assert Boolean.parseBoolean(pAttributes.getValue(NS_SCOD, "onlyIfNecessay")) : "Duplicated style definition : " + vStyle.getName();
        }
      }

      // On récupere les masterpage
      else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && pLocalName == "master-page") {
        String vName = pAttributes.getValue("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
        // A master page that already exists is redefined in place rather than duplicated.
        MasterPageEntry vMasterPage = fMasterPagesEntries.get(vName);
        if (vMasterPage == null) {
          pushDomContext(createdElement(fRootMasterPages, pUri, pLocalName, pQName, pAttributes));
          vMasterPage = new MasterPageEntry(fCurrentParent);
          fMasterPagesEntries.put(vMasterPage.getName(), vMasterPage);
        } else {
          // on vide son contenu
          while (vMasterPage.fDef.hasChildNodes()) {
            vMasterPage.fDef.removeChild(vMasterPage.fDef.getFirstChild());
          }
          // The existing definition becomes the insertion point, so the parsed children replace
          // the removed ones.
          pushDomContext(vMasterPage.fDef);

          // on remplace ses attributs
          int vLen = pAttributes.getLength();
          for (int i = 0; i < vLen; i++) {
            // Incoming attributes overwrite same-named ones. Attributes that the new definition
            // does not mention are left as they were.
            fCurrentParent.setAttributeNS(pAttributes.getURI(i), pAttributes.getQName(i), pAttributes.getValue(i));
          }
        }
      }

      // la balise event-listeners est placée dans les scripts du contenu
      else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:office:1.0" && pLocalName == "event-listeners") {
        // The element is pushed, so endElement pops back to the content position instead of
        // climbing into office:scripts.
        pushDomContext(createdElement(fRootScriptsContent, pUri, pLocalName, pQName, pAttributes));
      }

      else {
        // Pour tous les autres éléments, on cherche les attributs style-name et on enregistre les styles utilisés.
        int vLen = pAttributes.getLength();
        // Comparing names with == relies on the parser returning interned local names.
        for (int i = 0; i < vLen; i++) {
          if (pAttributes.getLocalName(i) == "style-name") {
            // A style-name inside a master page, which lives in styles.xml, is recorded as a use
            // from styles.
            addStyleInResult(pAttributes.getValue(i), isInStyles());
          }
        }

        // Cas particulier du draw:image en contenu.
        Attributes vAtts = pAttributes;
        // For draw:image, a non-empty xlink:href must point into the template package. Without
        // one, scod:src names an application resource that is copied under Pictures/.
        if (pUri == "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0") {
          if (pLocalName == "image") {
            String vHref = pAttributes.getValue("http://www.w3.org/1999/xlink", "href");
            if (vHref != null && vHref.length() > 0) {
              // A null result means the template has no such entry. The href value is then cleared
              // in the attribute copy.
              String vTargetPath = addPictureFromOdStyle(vHref);
              if (vTargetPath != null) {
                if (vTargetPath != vHref) {
                  vAtts = getWritableAtts(pAttributes);
                  int vIdxHref = fTmpAtts.getIndex("http://www.w3.org/1999/xlink", "href");
                  fTmpAtts.setValue(vIdxHref, vTargetPath);
                }
              } else {
                vAtts = getWritableAtts(pAttributes);
                int vIdxHref = fTmpAtts.getIndex("http://www.w3.org/1999/xlink", "href");
                fTmpAtts.setValue(vIdxHref, null);
              }
            } else {
              // getWritableAtts drops every scod attribute, so scod:src never reaches the output
              // element.
              String vScPath = pAttributes.getValue(NS_SCOD, "src");
              if (vScPath != null) {
                vAtts = getWritableAtts(pAttributes);
                String vOdtPath = addPictureFromDatas(vScPath);
                if (vOdtPath != null) {
                  // No href is added when the source's content status is not 1.
                  fTmpAtts.hAdd("http://www.w3.org/1999/xlink", "href", "xlink:href", vOdtPath);
                }
              }
            }
          }

          // Cas particulier du draw:object en contenu.
          else if (pLocalName == "object") {
            // scod:removeSettings is read as a boolean, so a missing value means false.
            String vScPath = pAttributes.getValue(NS_SCOD, "src");
            String vRemoveSettings = pAttributes.getValue(NS_SCOD, "removeSettings");

            if (vScPath != null) {
              vAtts = getWritableAtts(vAtts);
              String vOdPath = addObjectsFromDatas(vScPath, Boolean.parseBoolean(vRemoveSettings));
              if (vOdPath != null) {
                // Objects are stored under a folder path such as "Object 1/", while the href uses
                // "Object 1".
                if (vOdPath.endsWith("/")) {
                  vOdPath = vOdPath.substring(0, vOdPath.length() - 1);
                }
                fTmpAtts.hAdd("http://www.w3.org/1999/xlink", "href", "xlink:href", vOdPath);
              }
            }
          }

        }

        // vAtts is either the original attribute list or fTmpAtts carrying the rewritten or
        // removed href.
        appendCurrentElement(pUri, pLocalName, pQName, vAtts);
      }
    }

    /**
     * Returns fTmpAtts filled with a copy of the attributes. When it is given fTmpAtts itself, the
     * list is returned unchanged so earlier edits are kept.
     */
    protected Attributes getWritableAtts(Attributes pAttributes) {
      if (pAttributes == fTmpAtts) return fTmpAtts;

      fTmpAtts.hReset();
      int vLen = pAttributes.getLength();
      for (int i = 0; i < vLen; i++) {
        String vUri = pAttributes.getURI(i);
        // Attributes are not copied when getWritableAtts is skipped, so then scod attributes reach
        // the DOM unchanged.
        if (vUri == NS_SCOD) continue; // On ne recopie jamais les attributs du namespace scod
        fTmpAtts.hAdd(pAttributes.getURI(i), pAttributes.getLocalName(i), pAttributes.getQName(i), pAttributes.getValue(i));
      }
      return fTmpAtts;
    }

    /**
     * createdElement already appended the node. The returned node becomes the new insertion point,
     * and endElement climbs back through getParentNode.
     */
    protected void appendCurrentElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
      fCurrentParent = (Element) fCurrentParent.appendChild(createdElement(fCurrentParent, pUri, pLocalName, pQName, pAttributes));
    }

    /**
     * Creates the element in pContext's document, so nodes land in content.xml or styles.xml
     * depending on the context. It copies every attribute and appends the element to pContext.
     */
    protected Element createdElement(Element pContext, String pUri, String pLocalName, String pQName, Attributes pAttributes) {
      Element vElt = pContext.getOwnerDocument().createElementNS(pUri, pQName);
      int vLen = pAttributes.getLength();
      for (int i = 0; i < vLen; i++) {
        vElt.setAttributeNS(pAttributes.getURI(i), pAttributes.getQName(i), pAttributes.getValue(i));
      }
      pContext.appendChild(vElt);
      return vElt;
    }

    /**
     * Saves the current insertion point so popDomContext can restore it when the matching end tag
     * arrives.
     */
    protected void pushDomContext(Element pNewParent) {
      fDomContextStack.add(fCurrentParent);
      fCurrentParent = pNewParent;
    }

    /**
     * Each pop must match a push in startElement. endElement pops for exactly the same element
     * kinds.
     */
    protected void popDomContext() {
      fCurrentParent = fDomContextStack.remove(fDomContextStack.size() - 1);
    }

    /**
     * Tells whether parsing is currently inside a node of styles.xml, such as a redefined master
     * page.
     */
    protected boolean isInStyles() {
      return fCurrentParent.getOwnerDocument() == fOdStyle.getStyleDoc();
    }

    /**
     * Executes an scod element. "file" adds a package entry taken from a resolved source or from
     * an agent's computed output, and "useStyle" forces a style to be kept. Any failure is
     * rethrown as a SAXException.
     */
    protected void startElementScOd(String pLocalName, Attributes pAttributes) throws SAXException {
      try {
        // pathInOd gives the entry name in the result package, and mime its media type.
        if (pLocalName == "file") {
          // Un fichier à inclure dans la zip, récupération du nom.
          String vUrlSrc = pAttributes.getValue("src");
          String vName = pAttributes.getValue("pathInOd");
          String vMime = pAttributes.getValue("mime");
          if (vUrlSrc != null) {
            IGenerator vGenerator = ((HContextGenerator) fDialog.hGetContext()).hGetGenerator();
            IGenerator.IXxxUri vXxxUri = vGenerator.resolveXxxPath(vUrlSrc, fDialog, fDialog.hGetAgent());
            ISrcNode vSrc = vGenerator.getSourceFromXxxUri(vXxxUri, fDialog);
            // An empty resolved URI or a content status of -1 only logs a warning, and the entry
            // is left out.
            if (vXxxUri.getUri().length() <= 0 || vSrc.getContentStatus() == -1) { // Source non disponible, on le signale
              vGenerator.addTrace("La source " + vSrc + " ne peut être incluse dans le document OD. status=" + vSrc.getContentStatus(), ILogMsg.LogType.Warning);
            } else {
              fOdFile.addFileOrFolder(vName, vSrc, vMime);
            }
          } else {
            // son contenu source est calculé au travers de l'agent et dialogue spécifiés dans agent
            String vPathAgent = pAttributes.getValue("agent");
            String vPathDialog = pAttributes.getValue("dialog");
            // An unresolvable dialog path falls back to the current dialog.
            IHDialog vDialog = vPathDialog != null ? fDialog.hGoTo(vPathDialog) : fDialog;
            if (vDialog == null) vDialog = fDialog;
            // Starting from the named agent, or from the dialog's agent, the loop below climbs
            // through parent agents to the first IWAgentComputor. If none is found, no file is
            // added.
            IWAgent vAgent = vPathAgent != null ? fDialog.hGetAgent().hGetAgentParRef(vPathAgent) : ((IWADialog) vDialog).hGetAgent();

            // si on rencontre un agent qui ne soit pas un IWAgentComputor, on continue à remonter
            while (vAgent != null && !(vAgent instanceof IWAgentComputor)) {
              vAgent = vAgent.hGetAgentPere();
            }

            if (vAgent != null) {
              // An empty or missing encoding means UTF-8.
              String vEncoding = pAttributes.getValue("encoding");
              if (vEncoding == null || vEncoding.length() == 0) vEncoding = "UTF-8";

              OutputStreamBlob vBuf = new OutputStreamBlob();
              Writer vWriter = new OutputStreamWriter(vBuf, vEncoding);

              ((IWAgentComputor) vAgent).computeAsData(vDialog, pAttributes.getValue("arguments")).writeValue(vWriter);
              // Closing flushes the writer into vBuf before its content is read back.
              vWriter.close();
              fOdFile.addFile(vName, new SrcNodeOneShot(vBuf.getInputStream(true)));
            }
          }
        } else if (pLocalName == "odBlender") {
          // rien à faire à l'ouverture
        } else if (pLocalName == "useStyle") {
          // Un style qu'il faut absolument utiliser
          String vStyleName = pAttributes.getValue("name");
          // The name is recorded against the document of the current insertion point.
          if (vStyleName != "") {
            addStyleInResult(vStyleName, isInStyles());
          }
        }

      } catch (Exception e) {
        // Attaches the log message of the cause, so the parser aborts with a readable error.
        throw (SAXException) LogMgr.addMessage(new SAXException(e), LogMgr.getMessage(e));
      }
    }

    /**
     * Marks a named style as used, which recursively keeps its dependencies. Empty names are
     * ignored, and unknown names only produce a warning trace.
     */
    public void addStyleInResult(String pName, boolean pFromStylesDoc) throws SAXException {
      if (pName == null || pName.length() <= 0) {
        return;
      }
      StyleEntry vStyle = fStyleEntries.get(pName);
      if (vStyle != null) {
        vStyle.setAsUsed(this, pFromStylesDoc);
      } else {
        ((HContextGenerator) fDialog.hGetContext()).hGetGenerator().addTrace("Style used in content but not found : %s", ILogMsg.LogType.Warning, pName);
      }
    }

    /**
     * Unknown master page names are ignored without a trace.
     */
    public void addMasterPageInResult(String pName) throws SAXException {
      if (pName == null || pName.length() <= 0) {
        return;
      }
      MasterPageEntry vMasterPage = fMasterPagesEntries.get(pName);
      if (vMasterPage != null) {
        vMasterPage.setAsUsed(this);
      }
    }

    // On a une balise ayant un href vers une image dans un fichier Od de styles instancié en structure de DOM.
    public void addPictureFromOdStyle(Element pElt) throws SAXException {
      // DOM returns an empty string for an absent href, so elements without one are left alone.
      String vHref = pElt.getAttributeNS("http://www.w3.org/1999/xlink", "href");
      if (vHref != null && vHref.length() > 0) {
        String vTargetName = addPictureFromOdStyle(vHref);
        if (vTargetName != null) {
          // If the picture is missing from the template package, the dangling href is removed from
          // the definition.
          if (vTargetName != vHref) {
            pElt.setAttributeNS("http://www.w3.org/1999/xlink", "href", vTargetName);
          }
        } else {
          pElt.removeAttributeNS("http://www.w3.org/1999/xlink", "href");
        }
      }
    }

    // Le chemin d'une picture dans le Od des styles est ajouté à la liste des images utilisées par le contenu.
    public String addPictureFromOdStyle(String pHref) throws SAXException {
      // Looks pHref up in the template package and keeps the entry under the same path. Returns
      // pHref when the entry exists and null otherwise, and repeated calls for the same href reuse
      // the entry.
      if (pHref != null && pHref.length() > 0) {
        ResEntry vEntry = fPicturesFromOdStyle.get(pHref);
        String vTargetPath = pHref;
        if (vEntry == null) {
          ISrcContent vContent = fOdFile.getSourceEntry(pHref);
          if (vContent != null) {
            // The path is shared with pictures and objects from data. If one of those already
            // reserved it, for example "Pictures/a.png", the parse fails.
            if (!fReservedOdPaths.add(pHref)) {
              throw new SAXException("Not implemented : rename Picture : " + pHref);
            }
            vEntry = new ResEntry(vContent, pHref, vTargetPath);
            fPicturesFromOdStyle.put(pHref, vEntry);
          }
        }
        // The returned target is always pHref, so callers never rename it here.
        if (vEntry != null) return vTargetPath;
      }
      return null;
    }

    // Le chemin d'une picture dans une source de données est ajouté à la liste des images utilisées par le contenu.
    public String addPictureFromDatas(String pSrc) throws SAXException {
      // Resolves pSrc relative to the dialog and keys the entry by source URI, so two references
      // to one image share a single entry. Only a source whose content status is 1 is registered.
      try {
        IGenerator.IXxxUri vXxxUri = ((HContextGenerator) fDialog.hGetContext()).hGetGenerator().resolveXxxPath(pSrc, fDialog, fDialog.hGetAgent());
        ISrcNode vSrc = ((HContextGenerator) fDialog.hGetContext()).hGetGenerator().getSourceFromXxxUri(vXxxUri, fDialog);
        String vSrcUri = vSrc.getSrcUri();
        ResEntry vEntry = fPicturesFromDatas.get(vSrcUri);
        if (vEntry == null && vSrc.getContentStatus() == 1) {
          // For example, a source named logo.png gets "Pictures/logo.png". endElement first
          // empties the template's Pictures/ folder and then re-adds this entry.
          String vOdPath = "Pictures/" + vSrc.getSrcName();
          if (!fReservedOdPaths.add(vOdPath)) {
            throw new SAXException("Not implemented : rename Picture : " + vOdPath);
          }
          vEntry = new ResEntry(vSrc, vSrcUri, vOdPath);
          fPicturesFromDatas.put(vSrcUri, vEntry);
        }
        // Null when the source could not be registered, so callers add no href.
        return vEntry != null ? vEntry.getTargetPath() : null;
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw (SAXException) LogMgr.addMessage(new SAXException(), LogMgr.getMessage(e));
      }
    }

    // Pour tous les od utilisés dans le contenu via src, on ajoute sous un nom numéroté un package Od dans le document Od.
    public String addObjectsFromDatas(String pSrc, boolean pRemoveSettings) throws SAXException {
      // Registers an embedded package under a numbered folder. The number is the count of
      // registered objects plus one: the first is "Object 1/", the second "Object 2/". The same
      // source URI reuses its folder.
      try {
        IGenerator.IXxxUri vXxxUri = ((HContextGenerator) fDialog.hGetContext()).hGetGenerator().resolveXxxPath(pSrc, fDialog, fDialog.hGetAgent());
        ISrcNode vSrc = ((HContextGenerator) fDialog.hGetContext()).hGetGenerator().getSourceFromXxxUri(vXxxUri, fDialog);
        String vSrcUri = vSrc.getSrcUri();
        IncludeOdEntry vEntry = fObjectsFromDatas.get(vSrcUri);
        if (vEntry == null && vSrc.getContentStatus() == 1) {
          // Numbering follows first appearance in the parsed XML.
          String vOdPath = "Object " + (fObjectsFromDatas.size() + 1) + "/";
          if (!fReservedOdPaths.add(vOdPath)) {
            throw new SAXException("Not implemented : rename Object : " + vOdPath);
          }
          vEntry = new IncludeOdEntry(vSrc, vSrcUri, vOdPath, pRemoveSettings);
          fObjectsFromDatas.put(vSrcUri, vEntry);
        }
        return vEntry != null ? vEntry.getTargetPath() : null;
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw (SAXException) LogMgr.addMessage(new SAXException(), LogMgr.getMessage(e));
      }
    }

    /**
     * Closing scod:odBlender triggers the final assembly. The style, master-page and
     * event-listeners ends pop the saved insertion point, and any other end climbs to the parent
     * element. Other scod ends do nothing, matching startElement, which appends no node for them.
     */
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (pUri == OdBlenderPage.NS_SCOD) {
        // namespace sc:od , on s'occupe de le traiter
        if (pLocalName == "odBlender") {
          try {
            // A style of styles.xml is removed if nothing used it, and copied into content's
            // automatic-styles if content used it. A content style is removed if content never
            // used it, and copied into the styles' automatic-styles if styles used it.
            for (StyleEntry vStyle : fStyleEntries.values()) {
              Element vStyleNode = vStyle.getDef();
              if (vStyleNode.getOwnerDocument() == fOdStyle.getStyleDoc()) {
                if (!vStyle.isUsedInStyles()) vStyleNode.getParentNode().removeChild(vStyleNode);
                if (vStyle.isUsedInContent()) {
                  fRootAutoStyleContent.appendChild(fRootAutoStyleContent.getOwnerDocument().importNode(vStyleNode, true));
                }
              } else {
                if (!vStyle.isUsedInContent()) vStyleNode.getParentNode().removeChild(vStyleNode);
                if (vStyle.isUsedInStyles()) {
                  fRootAutoStyleStyles.appendChild(fRootAutoStyleStyles.getOwnerDocument().importNode(vStyleNode, true));
                }
              }
            }
            // Master pages no longer attached to a parent are skipped.
            for (MasterPageEntry vMasterPage : fMasterPagesEntries.values()) {
              if (!vMasterPage.isUsed()) {
                Element vMasterPageNode = vMasterPage.getDef();
                if (vMasterPageNode.getParentNode() != null) vMasterPageNode.getParentNode().removeChild(vMasterPageNode);
              }
            }

            // Suppression du dossier Pictures/ du Od ; seules les images utilisées sont réajoutées ensuite.
            fOdFile.removeFolder("Pictures/");

            // Only pictures registered during the parse go back into the package.
            for (ResEntry vPicture : fPicturesFromOdStyle.values()) {
              fOdFile.addFile(vPicture.getTargetPath(), vPicture.getSrcContent());
            }
            for (ResEntry vPicture : fPicturesFromDatas.values()) {
              fOdFile.addFile(vPicture.getTargetPath(), vPicture.getSrcContent());
            }
            // Each object package is embedded under its folder, with its settings removed when
            // removeSettings was set.
            for (IncludeOdEntry vObject : fObjectsFromDatas.values()) {
              fOdFile.includeOd(vObject.getTargetPath(), vObject.getSrcContent(), vObject.isRemoveSettings());
            }

            // Both documents are written as UTF-8 XML without indentation. One serializer is
            // reused by switching its output stream.
            Serializer vSerializer = SerializerFactory.getSerializerFactory("xml").makeSerializer(new OutputFormat("xml", "UTF-8", false));
            OutputStreamBlob vContent = new OutputStreamBlob();
            vSerializer.setOutputByteStream(vContent);
            vSerializer.asDOMSerializer().serialize(fOdStyle.getContentDoc());
            // content.xml is replaced by the merged content document.
            fOdFile.addFile("content.xml", new SrcNodeOneShot(vContent.getInputStream(true), vContent.getLength(), -1L, "text/xml"));

            OutputStreamBlob vStyle = new OutputStreamBlob();
            vSerializer.setOutputByteStream(vStyle);
            vSerializer.asDOMSerializer().serialize(fOdStyle.getStyleDoc());
            fOdFile.addFile("styles.xml", new SrcNodeOneShot(vStyle.getInputStream(true), vStyle.getLength(), -1L, "text/xml"));

          } catch (Exception e) {
            throw (SAXException) LogMgr.addMessage(new SAXException(e), LogMgr.getMessage(e));
          }
        }
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && (pLocalName == "style" || pLocalName == "page-layout")) {
        // These ends match the pushes in startElement. getParentNode would lead into the
        // auto-styles or master-styles root instead of back to the content position.
        popDomContext();
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:style:1.0" && pLocalName == "master-page") {
        popDomContext();
      } else if (pUri == "urn:oasis:names:tc:opendocument:xmlns:office:1.0" && pLocalName == "event-listeners") {
        popDomContext();
      } else {
        // Ordinary elements were appended under the insertion point, so their parent is the
        // previous insertion point.
        fCurrentParent = (Element) fCurrentParent.getParentNode();
      }
    }

    /**
     * All character data, including whitespace, becomes a text node under the current insertion
     * point, which can be a style definition.
     */
    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      fCurrentParent.appendChild(fCurrentParent.getOwnerDocument().createTextNode(new String(pCh, pStart, pLength)));
    }

    public void characters(CharSequence pText) throws SAXException {
      fCurrentParent.appendChild(fCurrentParent.getOwnerDocument().createTextNode(pText.toString()));
    }

    /**
     * Comments are dropped from the result.
     */
    public void comment(CharSequence pText) throws SAXException {
    }

    /**
     * Loads the template, builds the style and master-page indexes, and publishes them in the
     * dialog context. Finally it empties office:body so the parsed content replaces it. It must
     * run before the page is rendered and parsed in producePage.
     */
    public void initOdStyle(ISrcNode pSrc) throws Exception {
      fOdFile.initFromOdFile(pSrc);
      fOdStyle.initOdStyle(fOdFile);

      // Compiler les styles automatic-styles pour le contenu et puis ceux pour les styles
      Map<String, Element> vContentAutoStyles = new HashMap<String, Element>();
      Map<String, Element> vStyleStyles = new HashMap<String, Element>();
      // Content comes first, so fCurrentParent and fRootAutoStyleContent are set before any style
      // lookup. A style name present in both documents then throws during styles indexing.
      xCreateContentIndex(fOdStyle.getContentDoc().getDocumentElement(), vContentAutoStyles);
      xCreateStylesIndex(fOdStyle.getStyleDoc().getDocumentElement(), vStyleStyles);

      // Enregistre aussi les blocks dans le contexte
      Map<String, Element> vMapBlockContents = new HashMap<>();
      // Each block name maps to its block content element, for use through the context buffer.
      for (Map.Entry<String, OdStyle.Block> vBlock : fOdStyle.getBlocks().entrySet())
        vMapBlockContents.put(vBlock.getKey(), vBlock.getValue().getBlockContent());

      // Enregistre les pages styles
      Map<String, Element> vMapSyleMasterPages = new HashMap<>();
      // This must follow xCreateStylesIndex, which fills fMasterPagesEntries.
      for (Map.Entry<String, MasterPageEntry> vPageEntry : fMasterPagesEntries.entrySet()) {
        vMapSyleMasterPages.put(vPageEntry.getKey(), vPageEntry.getValue().getDef());
      }

      ((IHContextBuffers) fDialog.hGetContext()).putBuffer("odStyleBlocks", vMapBlockContents);
      ((IHContextBuffers) fDialog.hGetContext()).putBuffer("odStylePagesEntries", vMapSyleMasterPages);
      ((IHContextBuffers) fDialog.hGetContext()).putBuffer("odContentAutoStyles", vContentAutoStyles);
      ((IHContextBuffers) fDialog.hGetContext()).putBuffer("odStyleStyles", vStyleStyles);

      // Vidage de tout le contenu
      while (fCurrentParent.hasChildNodes()) {
        // Runs after indexing, because fCurrentParent is office:body only once xCreateContentIndex
        // has found it.
        fCurrentParent.removeChild(fCurrentParent.getLastChild());
      }
    }

    /**
     * Descends only into document-content and automatic-styles, so only style:style elements
     * directly under automatic-styles are indexed. body and scripts are recorded as insertion
     * roots.
     */
    protected void xCreateContentIndex(Element pElt, Map<String, Element> pAutoStylesContent) throws Exception {
      boolean vTreatChildren = false;
      String vLocalName = pElt.getLocalName();
      String vNs = pElt.getNamespaceURI();

      if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:style:1.0")) {
        // style
        if (vLocalName.equals("style")) {
          String vName = pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
          // Duplicate names in the template abort initialization.
          if (fStyleEntries.put(vName, new AutoStyleEntry(pElt)) != null) {
            throw new Exception("Duplicate entry style : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
          pAutoStylesContent.put(vName, pElt);
        }
      } else if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:office:1.0")) {
        if (vLocalName.equals("body")) {
          // The body is not descended into; its children are removed afterwards.
          fCurrentParent = pElt;
        } else if (vLocalName.equals("scripts")) {
          fRootScriptsContent = pElt;
        } else if (vLocalName.equals("automatic-styles")) {
          fRootAutoStyleContent = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("document-content")) {
          vTreatChildren = true;
        }
      }
      if (vTreatChildren) {
        for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
          if (vNode.getNodeType() == Node.ELEMENT_NODE) {
            xCreateContentIndex((Element) vNode, pAutoStylesContent);
          }
        }
      }
    }

    /**
     * Descends into document-styles, styles, automatic-styles and master-styles. It indexes
     * style:style, style:page-layout and text:list-style as plain StyleEntry, and
     * style:master-page as MasterPageEntry.
     */
    protected void xCreateStylesIndex(Element pElt, Map<String, Element> pStylesStyle) throws Exception {
      boolean vTreatChildren = false;
      String vLocalName = pElt.getLocalName();
      String vNs = pElt.getNamespaceURI();

      if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:style:1.0")) {
        // style ou page-layout ou master-page
        String vName = pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");

        // Page layouts share the style map, which lets master pages reach them through
        // page-layout-name.
        if (vLocalName.equals("style") || vLocalName.equals("page-layout")) {
          if (fStyleEntries.put(vName, new StyleEntry(pElt)) != null) {
            throw new Exception("Duplicate entry style : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
          pStylesStyle.put(vName, pElt);

        } else if (vLocalName.equals("master-page")) {
          if (fMasterPagesEntries.put(vName, new MasterPageEntry(pElt)) != null) {
            throw new Exception("Duplicate entry MasterPage : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
        }
      } else if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:office:1.0")) {
        if (vLocalName.equals("master-styles")) {
          fRootMasterPages = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("styles")) {
          fRootStyles = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("automatic-styles")) {
          fRootAutoStyleStyles = pElt;
          vTreatChildren = true;
        } else if (vLocalName.equals("document-styles")) {
          vTreatChildren = true;
        }
        // liste de styles
      } else if (vNs.equals("urn:oasis:names:tc:opendocument:xmlns:text:1.0")) {
        // List styles carry their name in the style namespace although the element is in the text
        // namespace.
        if (vLocalName.equals("list-style")) {
          if (fStyleEntries.put(pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"), new StyleEntry(pElt)) != null) {
            throw new Exception("Duplicate entry style : " + pElt.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"));
          }
        }
      }
      if (vTreatChildren) {
        for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
          if (vNode.getNodeType() == Node.ELEMENT_NODE) {
            xCreateStylesIndex((Element) vNode, pStylesStyle);
          }
        }
      }
    }

    /**
     * Releases the template package. producePage may call this more than once.
     */
    public void close() throws Exception {
      if (fOdFile != null) {
        fOdFile.close();
      }
    }

    /**
     * Exporte le fichier Od résultat dans le zip.
     * 
     * @param pOut
     * @throws Exception
     */
    public void export(ZipOutputStream pOut) throws Exception {
      // Writes every entry of the result package, including content.xml and styles.xml once
      // scod:odBlender has closed.
      fOdFile.export(pOut);
    }
  }

  /**
   * Template location from the page's odStylePath attribute, resolved relative to each dialog when
   * producing.
   */
  protected String fPathOdStyle = null;
  protected OdBlenderContentHandler fOdContentHandler;
  protected IGenerator fGenerator = null;

  /**
   * Keeps the generator and the template path for producePage and returns null.
   */
  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) throws Exception {
    super.init(pUrn, pGenerator, pAttributes);
    fGenerator = pGenerator;
    fPathOdStyle = pAttributes.getValue("odStylePath");
    return null;
  }

  /**
   * Does nothing for dialogs other than HDialogPages. Otherwise it resolves the template, prepares
   * the handler and renders "mainZone" to a buffer, then parses that buffer through the handler
   * and writes the zip to the dialog's result file.
   */
  @Override
  public void producePage(IWADialogExport pDialogPage) throws Exception {

    if (!(pDialogPage instanceof HDialogPages)) return;

    IDynamicFile vPageToBuild = pDialogPage.getResultFile();
    HDialogPages vDialogPage = (HDialogPages) pDialogPage;

    WriterClob vBuf = new WriterClob();
    ZipOutputStream vZipOutputStream = null;
    OutputStream vStream = null;

    OdBlenderContentHandler vHandler = new OdBlenderContentHandler(vDialogPage);

    try {

      // On doit initialiser les streams du générateur
      fGenerator.wSetCurrentPubFile(null);
      // The generator's current file, destination and dialog are set before any path is resolved,
      // so sources resolve for this page.
      fGenerator.wSetCurrentDestUri(vPageToBuild.getDestUri());
      fGenerator.wSetCurrentDialog(pDialogPage);

      // Récupérer le fichier odt de style
      IGenerator.IXxxUri vOdStyleUri = fGenerator.resolveXxxPath(fPathOdStyle, pDialogPage, pDialogPage.hGetAgent());
      // The template is resolved against this dialog and its agent.
      ISrcNode vOdStyleSrc = fGenerator.getSourceFromXxxUri(vOdStyleUri, pDialogPage);

      // On transmet au content handler l'arborescence Od contenu dans le fichier de styles
      vHandler.initOdStyle(vOdStyleSrc);

      // Utiliser un reader xml
      XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      // The zone is rendered only after initOdStyle, so the context buffers already exist during
      // rendering. The whole buffer is then parsed, and the handler's work finishes when the
      // scod:odBlender end tag is reached.
      try {
        vXmlReader.setContentHandler(vHandler);
        // writer la page dans un buffer
        vDialogPage.hGetPageCourante().hGetZone("mainZone").writeValue(vBuf, pDialogPage, pDialogPage.hGetAgent(), pDialogPage.hGetParam());
        // parser le buffer
        vXmlReader.parse(new InputSource(vBuf.getReader(false)));
      } finally {
        // The reader goes back to the pool even when rendering or parsing fails.
        HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
      }

      // The destination file is opened only after a successful parse.
      vStream = vPageToBuild.getDestFile().newOutputStream(false);
      vZipOutputStream = new ZipOutputStream(vStream);
      vHandler.export(vZipOutputStream);
      vHandler.close();

    } finally {
      // Fermeture des flux et du handler
      vBuf.closeStream();
      // Closing the zip also writes its central directory.
      if (vZipOutputStream != null) {
        try {
          vZipOutputStream.close();
        } catch (Exception e) {
          // If closing the zip fails, the underlying file stream is still closed before the
          // exception is rethrown.
          vStream.close();
          throw e;
        }
      }
      // Runs on every path, so the template package is released even after a failure.
      vHandler.close();
    }
  }
}
