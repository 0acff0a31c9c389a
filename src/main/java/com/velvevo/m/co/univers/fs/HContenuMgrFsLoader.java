/*
 * Configures a file-system content manager from a SAX loader's elements. The root element creates
 * a WContenuMgrFs and installs it on the univers. "dossiers" then sets the prescription list URI
 * and the re_un folder node on it, and "mutualisation" turns component-type sharing on or off. The
 * root must start first, because the other branches write into fContenuMgr.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.univers.HMgrLoader;

import org.xml.sax.Attributes;

public class HContenuMgrFsLoader extends HMgrLoader{
  private final static String TAG_MUTUALISATION = "mutualisation";
  private final static String TAG_MUTUALISATION_ATT_FC = "fc";
  private static final String VALEUR_MUTUALISER_OUI = "oui";
  private final static String TAG_DOSSIERS = "dossiers";
  private final static String TAG_DOSSIERS_ATT_URLPRESCRIPTIONS = "fo";
  private final static String TAG_DOSSIERS_ATT_REUN = "re_un";
  private WContenuMgrFs fContenuMgr = null;

  protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean result = true;
    if (hGetTagRoot().equals(localName)) {
      fContenuMgr = new WContenuMgrFs();
      fUnivers.wSetContenuMgr(fContenuMgr);
    } else if (TAG_DOSSIERS.equals(localName)) {
      String valeur = attributes.getValue(TAG_DOSSIERS_ATT_URLPRESCRIPTIONS);
      if (valeur != null) fContenuMgr.fUriListePrescriptions = valeur;
      valeur = attributes.getValue(TAG_DOSSIERS_ATT_REUN);
      // The re_un folder is resolved to a node in the univers's source space, not kept as a
      // string.
      if (valeur != null) fContenuMgr.fFolderSourceReUn = fUnivers.hGetEspaceSources().findNodeByUri(valeur);
    } else if (TAG_MUTUALISATION.equals(localName)) {
      String valeur = attributes.getValue(TAG_MUTUALISATION_ATT_FC);
      if (valeur != null) {
        // Only the exact value "oui" enables sharing, any other value disables it, and an absent
        // attribute leaves the setting unchanged.
        if (valeur.equals(VALEUR_MUTUALISER_OUI)) {
          fContenuMgr.wSetSharingCompType(true);
        } else {
          fContenuMgr.wSetSharingCompType(false);
        }
      }
    }
    return result;
  }

}
