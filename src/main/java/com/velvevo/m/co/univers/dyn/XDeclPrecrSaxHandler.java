/*
 * Fills a WPrescription from a prescription declaration read with SAX, whose root tag
 * "prescription" is registered in the constructor. hSetPrescription must be called before parsing,
 * because each handled element writes straight into fPrescription. xStartElement copies the title,
 * the jeuCo and jeuFc URIs and the root component code or pattern onto it. For each "service"
 * element, it fetches a loader for the element's type, gives that loader the prescription and the
 * document source, and hands the reader over for that element.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.src.ISrcNode;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class XDeclPrecrSaxHandler extends HExtraitSaxHandler {

  public final static String TAG_PRESC = "prescription";
  public final static String TAG_PRESC_ATT_INTITULE = "intitule";
  public final static String TAG_PRESC_ATT_ICONE = "icone";
  public final static String TAG_JEUCO = "jeuCo";
  public final static String TAG_JEUFC = "jeuFc";
  public final static String TAG_XXX_ATT_URISOURCE = "uriSource";
  public final static String TAG_COMPROOT = "compRoot";
  public final static String TAG_COMPROOT_ATT_REGEXPCODECOMPTYPE = "regExpCodeCompType";
  public final static String TAG_COMPROOT_ATT_CODECOMP = "codeComp";

  public final static String TAG_SERVICE = "service";
  public final static String TAG_SERVICE_ATT_TYPE = "type";
  public final static String TAG_SERVICE_ATT_CODE = "code";

  protected WPrescription fPrescription = null;
  protected ISrcNode fCurrentDocSource = null;

  public XDeclPrecrSaxHandler() {
    // Sets the element name the base handler treats as the document root.
    super.hSetTagRoot(TAG_PRESC);
  }

  public void hSetDocSource(ISrcNode docSource) {
    fCurrentDocSource = docSource;
  }

  public void hSetPrescription(WPrescription prescription) {
    fPrescription = prescription;
  }

  protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean result = true;
    if (TAG_PRESC.equals(localName)) {
      // getValue returns null when the attribute is missing, so the title is then left null.
      fPrescription.fIntitule = attributes.getValue(TAG_PRESC_ATT_INTITULE);
    } else if (TAG_JEUCO.equals(localName)) {
      fPrescription.fUriJeuCo = attributes.getValue(TAG_XXX_ATT_URISOURCE);
    } else if (TAG_JEUFC.equals(localName)) {
      fPrescription.fUriJeuFc = attributes.getValue(TAG_XXX_ATT_URISOURCE);
    } else if (TAG_COMPROOT.equals(localName)) {
      // Recherche du code ou à défaut d'un pattern à reconnaitre
      fPrescription.fCodeCompRoot = attributes.getValue(TAG_COMPROOT_ATT_CODECOMP);
      // An explicit codeComp wins, and the regExpCodeCompType pattern is compiled only when
      // codeComp is absent; a malformed pattern throws from Pattern.compile, outside any catch
      // here.
      if (fPrescription.fCodeCompRoot == null) {
        String regExp = attributes.getValue(TAG_COMPROOT_ATT_REGEXPCODECOMPTYPE);
        if (regExp != null) {
          fPrescription.fCodeCompTypeRoot = Pattern.compile(regExp);
        }
      }
    } else if (TAG_SERVICE.equals(localName)) {
      String code = attributes.getValue(TAG_SERVICE_ATT_CODE);
      String type = attributes.getValue(TAG_SERVICE_ATT_TYPE);
      try {
        // A failed lookup or setup is only logged, so one bad service does not stop the rest of
        // the declaration from being read.
        IWServiceLoader loader = HServicesMgr.hGetLoader(type);
        loader.hSetPrescription(fPrescription);
        loader.hSetDocSource(fCurrentDocSource);
        loader.initSaxHandlerForElement(fXMLReader, uri, localName, qName, attributes);
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Echec à l'installation du service '" + code + " de type '" + type + "' à partir de la source '" + fCurrentDocSource + "'.");
      }
    }
    // Always true: no element is refused by this handler.
    return result;
  }

}
