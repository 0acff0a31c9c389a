/*
 * Loads the event log service from its service element. On the root element it creates a
 * WServiceEventLog, registers it in the prescription if one is set, otherwise in the universe,
 * then starts its recorder on the folderlogs folder after system properties are replaced. An
 * authentification child becomes a service data item through xNewDonnee. Other elements, such as
 * import, go to the base loader.
 */
package com.velvevo.m.co.service.eventlog;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * ServiceLoader de WServiceEventLog :
 * <pre>
 * &lt;service code="eventlog" type="com.velvevo.m.co.service.eventlog.HServiceLoaderEventLog"
 *          folderlogs="{velvevo.data}/eventlog"&gt;
 *   &lt;authentification&gt;N&lt;/authentification&gt;
 * &lt;/service&gt;
 * </pre>
 * folderlogs : dossier des fichiers de logs de l'enregistreur (les propriétés système y sont
 * remplacées), que le service stat lit.
 */
public class HServiceLoaderEventLog extends HServiceLoader {

  public static final String TAG_AUTHENTIFICATION = "authentification";

  public static final String TAG_ROOT_ATT_FOLDER_LOGS = "folderlogs";

  @Override
  protected final boolean xStartElement(String pNamespaceURI, String pSName, String pName, Attributes pAtt) throws Exception {
    boolean vResult = true;
    if (isRootElt()) { // C'est l'élément racine.
      String vCode = pAtt.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new WServiceEventLog();
          // A prescription service takes its universe from the prescription. Otherwise the service
          // is registered directly in the universe.
          if (fPrescription != null) {
            fCurrentService.wInit(fPrescription, vCode);
          } else {
            fCurrentService.wInit(fUnivers, vCode);
          }
          ((WServiceEventLog) fCurrentService).xStartRecord(new File(replaceSystemProps(pAtt.getValue(TAG_ROOT_ATT_FOLDER_LOGS))));
        } catch (Exception e) {
          // Failures are only published, so reading of the source continues.
          HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        fCurrentService = null;
        HLogMgr.hPublishException("Un tag '" + pSName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else if (TAG_AUTHENTIFICATION.equals(pSName)) { // C'est un authentification
      ((WServiceEventLog) fCurrentService).xSetNeedAuthentification(xNewDonnee(pAtt));
    } else {
      // The base loader handles import and returns false for unknown elements, so those are
      // reported as untreated.
      vResult = super.xStartElement(pNamespaceURI, pSName, pName, pAtt);
    }
    return vResult;
  }
}
