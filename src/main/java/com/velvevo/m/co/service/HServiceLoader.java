package com.velvevo.m.co.service;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Unmarshaller XML &gt; WService : base des loaders de service.
 * <br>Le loader reçoit l'élément &lt;service code type&gt; (isRootElt()) et ses enfants : la
 * sous-classe crée le service sur l'élément racine et lit ses éléments propres ; les éléments
 * &lt;import href&gt; sont traités ici : le fichier désigné, relatif au document courant, est lu
 * par ce même loader.
 */
public abstract class HServiceLoader extends FragmentSaxHandlerBase implements IWServiceLoader {

  protected static final String TAG_IMPORT = "import";

  protected static final String TAG_ROOT_ATT_CODE = "code";

  protected static final String TAG_XXX_ATT_HREF = "href";
  protected static final String TAG_XXX_ATT_TYPE = "type";

  protected IWUnivers fUnivers = null;

  /** Prescription du service en cours de chargement, null pour un service d'univers. */
  protected IWPrescription fPrescription = null;

  /** Service en cours de chargement, créé par la sous-classe sur l'élément racine. */
  protected WService fCurrentService = null;

  /** Document en cours de lecture (celui de l'élément service, ou le fichier importé). */
  protected ISrcNode fCurrentDocSource = null;

  /** Vrai pendant la lecture d'un fichier importé. */
  protected boolean fSousDocument = false;

  /** Donnée en ligne dont le texte est en cours de collecte, affecté à la fin de son élément. */
  protected IServiceData fCurrentDonnee = null;

  protected HExtraitSaxHandlerToText fSaxHandlerToText = null;

  /** Nom de l'élément racine (celui du service), gardé à son début ; comparé sous ce nom par les loaders. */
  protected String fTagRoot = null;

  @Override
  public void hSetDocSource(ISrcNode pDocSource) {
    fCurrentDocSource = pDocSource;
  }

  @Override
  public void hSetPrescription(IWPrescription pPrescription) {
    fPrescription = pPrescription;
    if (fPrescription != null) fUnivers = fPrescription.hGetUnivers();
  }

  @Override
  public void hSetUnivers(IWUnivers pUnivers) {
    fUnivers = pUnivers;
  }

  /**
   * Les débuts et fins de document d'un fichier importé ne sont pas transmis : ils ne terminent pas
   * le chargement en cours.
   */
  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // fDepth is read before super.startElement updates it. At 0 this is the service element, whose
    // name is kept in fTagRoot.
    if (fDepth == 0) fTagRoot = pLocalName;
    super.startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void startDocument() throws SAXException {
    // An imported file is parsed with this same handler. Forwarding its begin and end events would
    // restart or end the enclosing load.
    if (!fSousDocument) super.startDocument();
  }

  @Override
  public void endDocument() throws SAXException {
    if (!fSousDocument) super.endDocument();
  }

  /**
   * Traite les éléments communs aux services : &lt;import href&gt;.
   * @return true si l'élément a été traité.
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_IMPORT) {
      // The import is parsed inside this callback, so its elements reach the loader before the
      // next sibling of the import element.
      xImport(pAttributes.getValue(TAG_XXX_ATT_HREF));
      return true;
    }
    return false;
  }

  /**
   * Affecte le texte collecté ("" s'il n'y en a pas) à la donnée en ligne en cours ; un échec est
   * seulement publié.
   */
  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (fCurrentDonnee != null) {
      try {
        // Called at the end of any element while a donnée is pending. The builder holds only the
        // text gathered since xNewDonnee reset it.
        fCurrentDonnee.wSetValue(fCurrentService, fSaxHandlerToText.hGetStringBuilder().toString(), fCurrentDocSource);
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec lors de l'affectation du contenu d'une donnée de type %s.", fCurrentDonnee.getClass().getName());
      }
      // Cleared even after a failure, so the next element end does not assign the value again.
      fCurrentDonnee = null;
    }
  }

  /** Nouvelle donnée du service, du type donné par l'attribut type. */
  public IServiceData xNewDonnee(Attributes pAttributes) throws Exception {
    return xNewDonnee(pAttributes.getValue(TAG_XXX_ATT_TYPE), pAttributes);
  }

  /**
   * Nouvelle donnée du service : par référence au fichier href (relatif au document courant), sinon
   * en ligne ; une donnée en ligne qui ne lit pas elle-même ses enfants reçoit leur texte à la fin
   * de l'élément.
   */
  public IServiceData xNewDonnee(String pType, Attributes pAttributes) throws Exception {
    String vHref = pAttributes.getValue(TAG_XXX_ATT_HREF);
    // An empty href counts as absent, and the donnée is then read inline.
    if (vHref != null && !vHref.isEmpty()) {
      try {
        return HSDonneeMgr.hNewDonneeParRef(pType, fCurrentService, SrcFeaturePaths.findNodeByPath(fCurrentDocSource, vHref, true));
      } catch (Exception e) {
        throw (Exception) LogMgr.addMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "' et de ref externe '" + vHref + "'.");
      }
    }
    try {
      IServiceData vDonnee = HSDonneeMgr.hNewDonnee(pType, fCurrentService, fCurrentDocSource);
      // false means the donnée does not read its children; their text is collected for it until
      // the element ends.
      if (!vDonnee.wSetValueParSaxHandler(fCurrentService, this, fCurrentDocSource)) {
        fCurrentDonnee = vDonnee;
        // One text handler and one builder, 256 chars at first, serve every inline donnée of this
        // loader. setLength(0) drops the previous donnée's text.
        if (fSaxHandlerToText == null) {
          fSaxHandlerToText = new HExtraitSaxHandlerToText();
          fSaxHandlerToText.hSetStringBuilder(new StringBuilder(256));
        }
        fSaxHandlerToText.hGetStringBuilder().setLength(0);
        // fXMLReader is the reader currently parsing, which is the import's reader while inside an
        // imported file.
        fSaxHandlerToText.hSetXmlReader(fXMLReader, false);
      }
      return vDonnee;
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "'.");
    }
  }

  /**
   * Lit le fichier désigné par href (relatif au document courant) avec ce loader. Le document, le
   * reader et l'état de sous-document sont rétablis ensuite, même en cas d'échec, qui est seulement
   * publié.
   */
  protected void xImport(String pHref) {
    // Imports can nest: each call saves the state of its parent on the Java stack and restores it
    // in finally.
    ISrcNode vPreviousSource = fCurrentDocSource;
    boolean vPreviousSousDocument = fSousDocument;
    XMLReader vPreviousReader = fXMLReader;
    XMLReader vReader = null;
    InputStream vInput = null;
    try {
      // Resolved from the current document, so an import inside an imported file is relative to
      // that file.
      fCurrentDocSource = SrcFeaturePaths.findNodeByPath(fCurrentDocSource, pHref, true);
      vInput = fCurrentDocSource.newInputStream(false);
      // newInputStream can give null for a missing file; the failure goes to the catch below and
      // is published.
      if (vInput == null) throw LogMgr.newException("Le fichier '%s' (%s) est introuvable.", pHref, fCurrentDocSource);
      InputSource vSource = new InputSource(vInput);
      vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fCurrentDocSource));
      vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      fXMLReader = vReader;
      // Set before parsing, so the file's start and end document events are swallowed.
      fSousDocument = true;
      vReader.setContentHandler(this);
      vReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fCurrentDocSource, null));
      vReader.parse(vSource);
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec à l'import du fichier '%s' depuis '%s'.", pHref, vPreviousSource);
    } finally {
      try {
        if (vInput != null) vInput.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      // A pooled reader is returned only if one was obtained, and before the previous reader is
      // restored.
      if (vReader != null) HPoolXmlReader.hGet().hFreeXmlReader(vReader);
      fCurrentDocSource = vPreviousSource;
      fSousDocument = vPreviousSousDocument;
      fXMLReader = vPreviousReader;
    }
  }
}
