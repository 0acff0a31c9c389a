/*
 * Reads the XML elements of a simple generation service definition into a WServiceGenSimple. The
 * root element creates the service and initialises it with its code attribute. Later urlsourceihm
 * and propriete elements fill in that current service, and any other tag goes to the parent
 * loader.
 */
package com.velvevo.m.ge.service.gensimple;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderGenSimple extends HServiceLoader {

  public final static String TAG_URLSOURCEIHM = "urlsourceihm";
  public final static String TAG_PROPRIETE = "propriete";

  public final static String TAG_PROPRIETE_ATT_CODE = "code";

  public HServiceLoaderGenSimple() {
    super();
  }

  @Override
  protected boolean xStartElement(String tag, String classexml, String type, Attributes atts) throws Exception {
    // Stays true for every tag handled here; only delegated tags can change it.
    boolean ok = true;

    // For the root tag, a missing code attribute or a failed initialisation is only logged, and
    // the element is still reported as handled.
    if (classexml.equals(fTagRoot)) {
      String code = atts.getValue("code");
      if (code != null) {
        try {
          fCurrentService = new WServiceGenSimple();
          // With no prescription the universe form of wInit runs, and WServiceGenSimple always
          // throws there, so that case ends in the log message below.
          if (fPrescription != null) {
            fCurrentService.wInit(fPrescription, code);
          } else {
            fCurrentService.wInit(fUnivers, code);
          }
        } catch (Exception e) {
          HLogMgr.hPublishException(e, new StringBuffer().append("Le chargement du service '").append(code)
              .append("' a échoué lors de la lecture de la source '").append(fCurrentDocSource).append("'.").toString());
        }
      } else {
        HLogMgr.hPublishException(new StringBuffer().append("Un tag '").append(classexml).append("' du document source [").append(fCurrentDocSource).append("] n'a pas pas d'attribut '").append("code").append("'.").toString());
      }
    } else if (TAG_URLSOURCEIHM.equals(classexml)) {
      ((WServiceGenSimple)fCurrentService).xSetUrlIhmSource(this.xNewDonnee(atts));
    } else if (TAG_PROPRIETE.equals(classexml)) {
      ((WServiceGenSimple)fCurrentService).xAddPropriete(atts.getValue(TAG_PROPRIETE_ATT_CODE), this.xNewDonnee(atts));

    } else {
      // Tags not handled here are passed to the parent loader, and its result is returned.
      ok = super.xStartElement(tag, classexml, type, atts);
    }
    return ok;
  }
}
