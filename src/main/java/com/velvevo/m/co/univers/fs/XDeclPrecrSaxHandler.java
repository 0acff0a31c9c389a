/*
 * Reads a declaration file that may hold several "declarationformation" elements and fills only
 * the one whose code equals the prescription's ID. fInPrescription is set when that declaration
 * starts and cleared at the end of any declaration, so content outside it is skipped. Inside it,
 * the start node and folder URIs go to the WPrescription, and each instance definition goes to the
 * XDeclarationPrescr. Instances and services then take over the reader for their own element.
 * Other tags are remembered in fCurrentTag so characters can capture the title text.
 * hSetPrescription must supply both targets before parsing.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.m.co.univers.HInstanceDef;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.src.ISrcNode;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XDeclPrecrSaxHandler extends HExtraitSaxHandler {

  public final static String  TAG_DECLARATION               = "declarationformation";
  public final static String  TAG_DECLARATION_ATT_CODE      = "code";
  public final static String  TAG_DEPLOIEMENT               = "deploiement";
  public final static String  TAG_ICONE                     = "icone";
  public final static String  TAG_INSTANCE                  = "instanceformation";
  public final static String  TAG_INSTANCE_ATT_ID           = "id";
  public final static String  TAG_INTITULE                  = "intitule";
  public final static String  TAG_NOEUDDEPART               = "noeuddepart";
  public final static String  TAG_DOSSIERS                  = "dossiers";
  public final static String  TAG_DOSSIERS_ATT_CO          = "co";
  public final static String  TAG_DOSSIERS_ATT_FC           = "fc";
  public final static String  TAG_DOSSIERS_ATT_REFO         = "re_fo";
  public final static String  TAG_NOEUDDEPART_ATT_ID        = "idref";
  public final static String  TAG_NOEUDDEPART_ATT_CDCOMPTYPE = "codeComposantType";
  
  public final static String  TAG_SERVICE                   = "service";
  public final static String  TAG_SERVICE_ATT_TYPE          = "type";
  public final static String  TAG_SERVICE_ATT_CODE          = "code";

  protected WPrescription     fPrescription                 = null;
  protected XDeclarationPrescr fDeclaration                  = null;
  protected ISrcNode          fCurrentDocSource             = null;
  /**
   * This flag is set to true at the start of the matching declaration and cleared at its end.
   */
  protected boolean           fInPrescription               = false;
  /**
   * Name of the last unhandled tag started inside the matching declaration; it is reset at every
   * end element, so text is captured only up to the next closing tag.
   */
  protected String            fCurrentTag                   = null;

  protected List              fCurrentDeclarationInstance   = null;

  public XDeclPrecrSaxHandler() {
    super.hSetTagRoot(TAG_DECLARATION);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text is taken only while the current tag is "intitule" within the matching declaration, and
    // it is written to the declaration rather than to the prescription.
    if (fCurrentTag != null && fCurrentTag.equals(TAG_INTITULE)) {
      fDeclaration.fIntitule = new String(ch, start, length);
    }
  }

  public void hSetDocSource(ISrcNode docSource) {
    fCurrentDocSource = docSource;
  }

  public void hSetPrescription(WPrescription prescription, XDeclarationPrescr declaration) {
    this.fPrescription = prescription;
    this.fDeclaration = declaration;
  }

  protected void xEndElement(String uri, String localName, String qName) throws Exception {
    fCurrentTag = null;
    if (fCurrentDeclarationInstance != null && TAG_INSTANCE.equals(localName)) {
      fCurrentDeclarationInstance = null;
    }
    // Clearing on any declaration end means a later declaration with another code is ignored
    // entirely.
    if (TAG_DECLARATION.equals(localName)) {
      fInPrescription = false;
    }
  }

  protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean result = true;
    if (TAG_DECLARATION.equals(localName)) {
      String code = attributes.getValue(TAG_DECLARATION_ATT_CODE);
      // A declaration without a code never matches, since the prescription ID is the receiver of
      // equals; for example, ID "algebre" matches only code="algebre".
      if (fPrescription.hGetID().equals(code)) {
        fInPrescription = true;
      }
    }
    // Tested after the flag is set, so the matching declaration element itself falls through to
    // the final branch and becomes fCurrentTag.
    if (fInPrescription) {
      if (TAG_NOEUDDEPART.equals(localName)) {
        String idref = attributes.getValue(TAG_NOEUDDEPART_ATT_ID);
        // Missing attributes are passed on as null to the setters.
        fPrescription.wSetCodeCompRoot(idref);
        idref = attributes.getValue(TAG_NOEUDDEPART_ATT_CDCOMPTYPE);
        fPrescription.wSetCodeCompTypeRoot(idref);
      } else if (TAG_DOSSIERS.equals(localName)) {
        String uriPrescription = attributes.getValue(TAG_DOSSIERS_ATT_CO);
        fPrescription.wSetUriCo(uriPrescription);
        uriPrescription = attributes.getValue(TAG_DOSSIERS_ATT_FC);
        fPrescription.wSetUriFc(uriPrescription);
        uriPrescription = attributes.getValue(TAG_DOSSIERS_ATT_REFO);
        fPrescription.wSetUriReFo(uriPrescription);
      } else if (TAG_INSTANCE.equals(localName)) {
        // The definition is attached to the declaration before its own handler reads the element's
        // content; its ID may be null if the attribute is missing.
        HInstanceDef instanceDef = new HInstanceDef();
        instanceDef.wSetPrescriptionId(fPrescription.hGetID());
        instanceDef.wSetId(attributes.getValue(TAG_INSTANCE_ATT_ID));
        fDeclaration.hAddInstanceDef(instanceDef);
        // Appel du SaxHandler pour la déclaration de l'instance
        instanceDef.initSaxHandlerForElement(fXMLReader, uri, localName, qName, attributes);
      } else if (TAG_SERVICE.equals(localName)) {
        String code = attributes.getValue(TAG_SERVICE_ATT_CODE);
        String type = attributes.getValue(TAG_SERVICE_ATT_TYPE);
        try {
          // As with other failures here, a service that cannot be installed is logged and parsing
          // continues.
          IWServiceLoader loader = HServicesMgr.hGetLoader(type);
          loader.hSetPrescription(fPrescription);
          loader.hSetDocSource(fCurrentDocSource);
          loader.initSaxHandlerForElement(fXMLReader, uri, localName, qName, attributes);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à l'installation du service '" + code + " de type '" + type + "' à partir de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        // Covers tags such as intitule, icone or deploiement that carry text rather than
        // attributes.
        fCurrentTag = localName;
      }
    }
    return result;
  }

}
