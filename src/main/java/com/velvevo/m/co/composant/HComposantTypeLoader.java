/*
 * Builds a component type from its XML definition while a SAX parse runs. The root element
 * supplies three XPath expressions, and the intitule, icone, descriptif and actif elements supply
 * standard property data. Import elements parse another document into the same type, and any other
 * element is handed to a loader for an associated class. Property data is created by xNewDonnee;
 * when the data does not read its own content, the text between its start and end tags is
 * collected and assigned in xEndElement. fContextDonnee carries the current source document and
 * namespace prefixes, and is swapped during an import and then restored.
 */
package com.velvevo.m.co.composant;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.HADonneeMgr;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.donnee.IHContextDonnee;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class HComposantTypeLoader extends FragmentSaxHandlerBase
implements IHComposantTypeLoader, Cloneable {

  protected static final String TAG_DESCRIPTIF = "descriptif";
  protected static final String TAG_ICONE = "icone";
  protected static final String TAG_ACTIF = "actif";
  protected static final String TAG_IMPORT = "import";
  protected static final String TAG_RACINEIMPORT = "racineimport";
  protected static final String TAG_INTITULE = "intitule";

  /**
   * Public, unlike the other names: it gives the code attribute of an associated-class element,
   * which is passed to the child loader.
   */
  public static final String TAG_ROOT_ATT_CODE = "code";
  /**
   * These three root attributes hold XPath expressions, passed to the type together with the
   * current prefix resolver.
   */
  protected static final String TAG_ROOT_ATT_CODECOMP_XPATH = "codecomposant";
  protected static final String TAG_ROOT_ATT_ROOT_XPATH = "racine";
  protected static final String TAG_ROOT_ATT_IDCOMP_XPATH = "idcomposant";
  protected static final String TAG_XXX_ATT_HREF = "href";
  protected static final String TAG_XXX_ATT_MIME = "mime";
  protected static final String TAG_XXX_ATT_LANGAGE = "langage";
  protected static final String TAG_XXX_ATT_TYPE = "type";
  
  /**
   * The type being filled. It must be set through hSetCompType before parsing, since every element
   * handler dereferences it.
   */
  protected HComposantType fCurrentCompType = null;
  /**
   * Data waiting for its element text: non-null only between xNewDonnee keeping it and the next
   * xEndElement.
   */
  protected IAgentData fCurrentDonnee = null;
  /**
   * Created on first need and reused afterwards; its builder is emptied for each new data.
   */
  protected HExtraitSaxHandlerToText fSaxHandlerToText = null;
  /**
   * The default context is built with no source document, so hSetContextDonnee must supply one
   * before any href or import is resolved.
   */
  protected IHContextDonnee fContextDonnee = new HContextDonnee(null, new PrefixResolverStatic(null));
  /**
   * True while an imported document is parsed, so that document's start and end events are not
   * forwarded.
   */
  protected boolean fSousDocument = false;
  /**
   * Set once an associated-class loader has been started from this one; from then on, every end
   * tag seen here puts this type back as the source alias resolver.
   */
  protected boolean fCompTypeFils = false;
  /**
   * When true, parsing stops right after the root element's attributes are read.
   */
  protected boolean fLoadOnlyRootDefinition = false;
  /** Balise racine de la définition : le code de la classe de composant du type. */
  protected String fTagRoot = null;
  
  public HComposantTypeLoader(String tagRoot) {
    fTagRoot = tagRoot;
  }
  
  /**
   * Returns null if cloning is refused.
   */
  public Object clone() {
    Object clone = null;
    try {
      clone = super.clone();
    } catch (CloneNotSupportedException e) {
    }
    return clone;
  }
  
  /**
   * @see com.velvevo.s.fw.util.xml.HExtraitSaxHandler#endDocument()
   */
  public void endDocument() throws SAXException {
    // An imported document ends inside the outer parse, so only the outer document's end reaches
    // the base handler.
    if (!fSousDocument)
      super.endDocument();
  }

  public final IHComposantType hGetCompType() {
    return fCurrentCompType;
  }
  
  public final SrcFeaturePaths.SrcNodeResolver hGetCurrentDocSource(){
    return fContextDonnee.hGetDocSource();
  }
  
  public final void hSetCompType(IHComposantType compType) {
    // The cast requires an HComposantType; the root tag then becomes the code of the type's
    // component class.
    fCurrentCompType = (HComposantType) compType;
    fTagRoot = fCurrentCompType.hGetClasseComposant().hGetCode();
  }
  
  public final void hSetContextDonnee(IHContextDonnee contextDonnee) {
    fContextDonnee = contextDonnee;
  }

  /**
   * @see com.velvevo.s.fw.util.xml.HExtraitSaxHandler#startDocument()
   */
  public void startDocument() throws SAXException {
    if (!fSousDocument)
      super.startDocument();
  }

  protected void xEndElement(String uri, String localName, String qName) throws Exception {
    // Si lecture de composant assoc, on résoud en donnée les alias avec son doc source
    if (fCompTypeFils)
      fContextDonnee.hGetDocSource().setAliasResolver((ISrcAliasResolver) fCurrentCompType);
    if (fCurrentDonnee != null) { // Propritete avec donnee...
      // The builder holds the text gathered since xNewDonnee emptied it.
      if (fSaxHandlerToText.hGetStringBuilder().length() > 0) {
        // si donnee Simple ou Enum, on recupere le contenu du tag dans le champ fSaxHandlerToText
        try {
          fCurrentDonnee.wSetValue(fCurrentCompType, fSaxHandlerToText.hGetStringBuilder().substring(0), fContextDonnee);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec lors de l'affectation du contenu d'une donnée de type " + fCurrentDonnee.getClass().getName());
        }
      } else {
        // comme le tag est vide, on affecte une chaine vide ("")
        try {
          fCurrentDonnee.wSetValue(fCurrentCompType, "", fContextDonnee);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type "
              + fCurrentDonnee.getClass().getName());
        }
      }
      // Cleared so that later end tags do not assign this data again.
      fCurrentDonnee = null;
    }

    // A full load clears the root-only flag, so a type first read root-only is marked complete
    // once a full parse reaches its root end tag.
    if (isRootElt() && !fLoadOnlyRootDefinition) {
      fCurrentCompType.fIsOnlyRootDefinitionLoaded = false;
    }
  }
  
  public abstract Class xGetClassComposantType();
  
  /**
   * With a non-empty href, the data is built from the node that the href names in the current
   * source document, and no element text is read. Without an href, the new data reports whether it
   * consumes the element content itself; if it does not, this loader keeps the data as
   * fCurrentDonnee and prepares the text extractor, so that xEndElement can assign the collected
   * text. Failures are rethrown with the type and href added.
   */
  public IAgentData xNewDonnee(String typeDonnee, Attributes atts) throws Exception {
    IAgentData donnee = null;
    String href = atts.getValue(TAG_XXX_ATT_HREF);
    if (href != null && !href.equals("")) {
      try {
        donnee = HADonneeMgr.hNewDonneeParRef(typeDonnee, atts.getValue(TAG_XXX_ATT_MIME), fCurrentCompType, fContextDonnee.hGetDocSource().findNodeByPath(href, true));
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + typeDonnee + "' et de ref externe '" + href + "'.");
      }
    }
    else {
      try {
        donnee = HADonneeMgr.hNewDonnee(typeDonnee, atts.getValue(TAG_XXX_ATT_MIME), fCurrentCompType);
        // On passe au handler de la donnée pour savoir qui doit lire le contenu.
        // false si c'est à ce composant de lire le contenu
        if (!donnee.wSetValueParSaxHandler(fCurrentCompType, this, fContextDonnee)) {
          fCurrentDonnee = donnee;
          if (fSaxHandlerToText == null) {
            fSaxHandlerToText = new HExtraitSaxHandlerToText();
            fSaxHandlerToText.hSetStringBuilder(new StringBuilder(256));
          }
          // Emptied each time, so text from an earlier element is not carried over.
          fSaxHandlerToText.hGetStringBuilder().setLength(0);
          // Gives the extractor the reader in use, so it can collect this element's text.
          fSaxHandlerToText.hSetXmlReader(fXMLReader, false);
        }
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + typeDonnee + "'.");
      }
    }
    return donnee;
  }
  
  public IAgentData xNewDonnee(Attributes atts) throws Exception {
    return xNewDonnee(atts.getValue(TAG_XXX_ATT_TYPE), atts);
  }

  /**
   * Falls back to def when the type attribute is missing or empty; for example, type="" with def
   * "texte" creates a "texte" data.
   */
  public IAgentData xNewDonnee(Attributes atts, String def) throws Exception {
    String typeDonnee = atts.getValue(TAG_XXX_ATT_TYPE);
    if (typeDonnee == null || typeDonnee.equals(""))
      typeDonnee = def;
    return xNewDonnee(typeDonnee, atts);
  }
  
  /**
   * Returns false for the root element, for an unknown tag and when an associated loader could not
   * be started; it returns true otherwise.
   */
  protected boolean xStartElement(String uri, String localName, String qName, Attributes atts)
      throws Exception {
    boolean returnFlag = false;
    if (isRootElt()) {
      fCurrentCompType.wSetXPathCodeComposant(atts.getValue(TAG_ROOT_ATT_CODECOMP_XPATH), fContextDonnee.hGetPrefixResolver());
      fCurrentCompType.wSetXPathRoot(atts.getValue(TAG_ROOT_ATT_ROOT_XPATH), fContextDonnee.hGetPrefixResolver());
      fCurrentCompType.wSetXPathIdComposant(atts.getValue(TAG_ROOT_ATT_IDCOMP_XPATH), fContextDonnee.hGetPrefixResolver());
      // Root-only mode: the type is marked as partly loaded, and the shared exception aborts the
      // parse at this point.
      if (fLoadOnlyRootDefinition) {
        fCurrentCompType.fIsOnlyRootDefinitionLoaded = true;
        throw LoadOnlyRootDefSaxException.SINGLETON; // On s'arrête là. Définition lue...
      }
    } else // entité à l'intérieur du définisseur

    {
      returnFlag = true;
      // Champ standard
      if (localName == TAG_INTITULE) {
        fCurrentCompType.xSetIntitule(xNewDonnee(atts));
      } else if (localName == TAG_ICONE) {
        fCurrentCompType.xSetIcone(xNewDonnee(atts));
      } else if (localName == TAG_DESCRIPTIF) {
        fCurrentCompType.xSetDescriptif(xNewDonnee(atts));
      } else if (localName == TAG_ACTIF) {
        fCurrentCompType.xSetActif(xNewDonnee(atts));
      } else if (localName == TAG_IMPORT) {
        String href = atts.getValue(TAG_XXX_ATT_HREF);
        // The context, sub-document flag and reader are saved so that the finally block can
        // restore them whether the import succeeds or fails. The imported document is parsed with
        // this same handler, so its elements fill the current type.
        IHContextDonnee contextDonneeEnCour = fContextDonnee;
        boolean sousDocEnCours = fSousDocument;
        XMLReader xmlReaderEnCours = fXMLReader;
        InputSource input = null;
        try {
          // The reader comes from the pool and is returned to it in the finally block.
          fXMLReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
          // The href is resolved against the current document. The new context keeps the current
          // alias resolver but gets a fresh prefix resolver, so prefixes declared in the import
          // stay local to it.
          fContextDonnee = new HContextDonnee(SrcFeaturePaths.newSrcNodeResolver(fContextDonnee.hGetDocSource().findNodeByPath(href, true), fContextDonnee.hGetDocSource().getAliasResolver()), new PrefixResolverStatic(null));
          input = new InputSource(fContextDonnee.hGetDocSource().newInputStream(false));
          // The system id lets relative references inside the imported file resolve.
          input.setSystemId(SrcFeaturePaths.getXmlSystemId(fContextDonnee.hGetDocSource()));
          fSousDocument = true;
          fXMLReader.setContentHandler(this);
          fXMLReader.setEntityResolver(fContextDonnee.hGetDocSource());
          fXMLReader.parse(input);
          input.getByteStream().close();
        } catch (Exception e) {
          // Failures are published, not rethrown, so the outer parse continues without the import.
          HLogMgr.hPublishException(e, "Echec à l'import du fichier '" + href + ".");
          if (input != null && input.getByteStream() != null)
            input.getByteStream().close();

        } finally {
          fContextDonnee = contextDonneeEnCour;
          fSousDocument = sousDocEnCours;
          HPoolXmlReader.hGet().hFreeXmlReader(fXMLReader);
          fXMLReader = xmlReaderEnCours;
        }
        returnFlag = true;
      } else if (localName == TAG_RACINEIMPORT) {
        // tag ignoré
      }
      else { // sinon c'est que c'est une classe associée
        returnFlag = false;
        // The element's local name is looked up as an associated class of this type's component
        // class.
        IWClasseComposant classeCompAssoc = fCurrentCompType.hGetClasseComposant().hGetClasseCompAssoc(localName);
        if (classeCompAssoc != null) {
          String codeComposant = atts.getValue(TAG_ROOT_ATT_CODE);
          try {
            // The content manager builds the child loader for the code attribute, with this type
            // as its parent. The child's type becomes the alias resolver while it reads, and the
            // reader is handed to it from this element on.
            IHComposantTypeLoader loader = fCurrentCompType.hGetUnivers().hGetContenuMgr().hNewCompTypeAssocLoader(classeCompAssoc, codeComposant, fCurrentCompType);
            fContextDonnee.hGetDocSource().setAliasResolver((ISrcAliasResolver) loader.hGetCompType());
            fCompTypeFils = true;
            loader.hSetContextDonnee(fContextDonnee);
            loader.initSaxHandlerForElement(fXMLReader, uri, localName, qName, atts);
            returnFlag = true;
          } catch (Exception e) {
            // Published and not rethrown; the method then returns false and the parse goes on.
            HLogMgr.hPublishException(e, "Echec à la lecture du composant associé.");
          }
        } else {
          // An unknown tag is only published; no exception is thrown.
          HLogMgr.hPublishException("Le tag '" + localName + "' de la feuille de comportement '" + fContextDonnee.hGetDocSource()
              + "' est inconnu lors de la lecture du composant : " + fCurrentCompType);
        }
      }
    }

    return returnFlag;
  }

  /**
   * Both prefix methods need the context's prefix resolver to be a PrefixResolverStatic, as in the
   * default and imported contexts.
   */
  public void endPrefixMapping(String prefixe) throws SAXException {
    ((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).removePrefix(prefixe);
  }

  public void startPrefixMapping(String prefixe, String uriName) throws SAXException {
    ((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).addPrefix(prefixe, uriName);
  }
  
  /**
   * Must be set before parsing; it is read on the root element and at its end tag.
   */
  public void setLoadOnlyRootDefinition(boolean flag) {
    fLoadOnlyRootDefinition = flag;
  }
}
