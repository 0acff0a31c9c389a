/*
 * Builds service data objects from a type name declared on a source node. All three public
 * factories go through xNewDonnee, which maps the built-in type names to concrete classes and
 * otherwise looks the name up in a static registry filled by hAddTypeDonnee. The plain factory
 * returns the object without setting a value. The content variant then passes the text to
 * wSetValue, and the by-reference variant lets the object read its value through wSetValueParRef.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.donnee.externe.WSDonneeExterne;
import com.velvevo.m.co.service.IWService;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;
import java.util.Map;

public class HSDonneeMgr {

  public static final String TYPE_FIXE = "fixe";
  public static final String TYPE_FIXE_ALIAS = "fixe-alias";
  public static final String TYPE_FIXE_SYSTEM_PROPS = "fixe-systemProperties";
  public static final String TYPE_EXTERNE = "externe";
  public static final String TYPE_RESULTAT_DYNAMIQUE = "resultat-dynamique";

  /**
   * Shared by every caller for the life of the class; registering a type name twice replaces the
   * earlier class.
   */
  public static Map/*String(Type)-Class(IServiceData)*/ sTypesDonneesSuppl = new HashMap();

  public static final void hAddTypeDonnee(String pvTypeDonnee, Class pvClass) {
    sTypesDonneesSuppl.put(pvTypeDonnee, pvClass);
  }

  /**
   * Creation depuis le Type déclaré sur le noeud source
   */
  public static final IServiceData hNewDonnee(String pvType, IWService pvService, ISrcNode pvNode) throws Exception {
    return xNewDonnee(pvType, pvService, false);
  }

  /** Creation depuis le Type + valeur déclarée sur le noeud source */
  public static final IServiceData hNewDonnee(String pvType, IWService pvService, String pvContenu, ISrcNode pvNode) throws Exception {
    IServiceData donnee = xNewDonnee(pvType, pvService, false);
    donnee.wSetValue(pvService, pvContenu, pvNode);
    return donnee;
  }
  /** Creation depuis le Type déclaré sur le noeud source + référence */
  public static final IServiceData hNewDonneeParRef(String pvType, IWService pvService, ISrcNode pvNode) throws Exception {
    IServiceData donnee = xNewDonnee(pvType, pvService, true);
    donnee.wSetValueParRef(pvService, pvNode);
    return donnee;
  }

  private static final IServiceData xNewDonnee(String pvType, IWService pvService, boolean pvParRef) throws Exception {
    Class classSuppl = null;
    IServiceData donnee = null;
    // The null check must come first so that equals is never called on null; a null, empty or
    // "fixe" type all yield fixed data.
    if (pvType == null || pvType.equals(TYPE_FIXE) || pvType.equals("")) {
      donnee = new WDonneeFixe();
    } else if (TYPE_FIXE_ALIAS.equals(pvType)) {
      donnee = new WDonneeFixeAlias();
    } else if (TYPE_FIXE_SYSTEM_PROPS.equals(pvType)) {
      donnee = new WDonneeFixeSystemProps();
    } else if (TYPE_RESULTAT_DYNAMIQUE.equals(pvType)) {
      donnee = new WDonneeResultatDynamique();
    } else if (TYPE_EXTERNE.equals(pvType)) {
      donnee = new WSDonneeExterne();
    } else {
      // Types supplémentaires enregistrés via hAddTypeDonnee
      classSuppl = (Class) sTypesDonneesSuppl.get(pvType);
      if (classSuppl == null)
        throw LogMgr.newException("Le type de donnée '" + pvType + " déclaré dans le service '" + pvService + "' est inconnu.");
      // The registered class needs an accessible no-argument constructor and must implement
      // IServiceData, otherwise this line throws.
      donnee = (IServiceData) classSuppl.newInstance();
    }
    return donnee;
  }

}
