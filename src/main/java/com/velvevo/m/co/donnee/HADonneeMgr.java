/*
 * Builds an agent data object from the type name declared in a component type. Built-in types are
 * matched first in a fixed chain, then the static registry filled by hAddTypeDonnee is checked,
 * and the declared mime is set on the result. hNewDonneeParRef then gives the new data its value
 * from a source node, while hNewDonnee leaves the value for the caller to set.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.ge.donnee.WDonneeNavOutline;
import com.velvevo.m.ge.donnee.WDonneeOutline;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Crée les données d'agent d'un composant type depuis le type déclaré. Les types intégrés sont
 * testés d'abord, puis les classes enregistrées par hAddTypeDonnee.
 */
public class HADonneeMgr {

  public static final String TYPE_FIXE = "fixe";
  public static final String TYPE_FIXE_ALIAS = "fixe-alias";
  public static final String TYPE_FIXE_SYSTEM_PROPS = "fixe-systemProperties";
  public static final String TYPE_RESULTAT_DYNAMIQUE = "resultat-dynamique";
  public static final String TYPE_XSL_STATIQUE = "xsl-statique";
  public static final String TYPE_XSL_MONOTEMPLATE = "xsl-monotemplate";
  public static final String TYPE_XSLONSRC_DYNAMIQUE = "xslOnSrc-dynamique";
  public static final String TYPE_XSL_XPATH = "xsl-xpath";
  public static final String TYPE_ATTRIBUTS_DYNAMIQUE = "attribut-dynamique";
  public static final String TYPE_XSL_WEBMACRO = "xsl-webmacro";
  public static final String TYPE_WEBMACRO_DYNAMIQUE = "webmacro-dynamique";
  public static final String TYPE_OUTLINE = "outline";
  public static final String TYPE_NAVOUTLINE = "navOutline";

  /**
   * Shared static registry of extra types, which must be filled before hNewDonnee asks for one of
   * them. A registered name equal to a built-in type is never reached here, because xNewDonnee
   * matches built-ins first.
   */
  public static Map/*String(Type)-Class(IAgentData)*/ sTypesDonneesSuppl = new HashMap();

  /** Déclare une classe de donnée d'agent accessible par son type ; une déclaration ultérieure remplace la précédente. */
  public static final void hAddTypeDonnee(String pTypeDonnee, Class pClass) {
    // A null class is stored as given and later raises the same unknown-type exception as an
    // absent entry, since get returns null in both cases.
    sTypesDonneesSuppl.put(pTypeDonnee, pClass);
  }

  /** Creation depuis le Type déclaré, avec son type mime ; la valeur vient ensuite. */
  public static final IAgentData hNewDonnee(String pType, String pMime, IHComposantType pComposantType) throws Exception {
    return xNewDonnee(pType, pMime, pComposantType);
  }

  /** Creation depuis le Type déclaré + référence : la valeur est le noeud source désigné. */
  public static final IAgentData hNewDonneeParRef(String pType, String pMime, IHComposantType pComposantType, ISrcNode pRef) throws Exception {
    IAgentData vDonnee = xNewDonnee(pType, pMime, pComposantType);
    // xNewDonnee has already set the mime before wSetValueParRef runs. An unknown type throws
    // before the reference is used.
    vDonnee.wSetValueParRef(pComposantType, pRef);
    return vDonnee;
  }

  private static final IAgentData xNewDonnee(String pType, String pMime, IHComposantType pComposantType) throws Exception {
    IAgentData vDonnee;
    // Un type absent ou vide donne une donnée fixe.
    if (pType == null || pType.equals("") || pType.equals(TYPE_FIXE)) {
      vDonnee = new WDonneeFixe();
    } else if (TYPE_FIXE_ALIAS.equals(pType)) {
      vDonnee = new WDonneeFixeAlias();
    } else if (TYPE_FIXE_SYSTEM_PROPS.equals(pType)) {
      vDonnee = new WDonneeFixeSystemProps();
    } else if (TYPE_RESULTAT_DYNAMIQUE.equals(pType)) {
      vDonnee = new WDonneeResultatDynamique();
    } else if (TYPE_XSL_STATIQUE.equals(pType)) {
      vDonnee = new WDonneeXslStatique();
    } else if (TYPE_XSL_MONOTEMPLATE.equals(pType)) {
      vDonnee = new WDonneeXslMonoTemplate();
    } else if (TYPE_XSLONSRC_DYNAMIQUE.equals(pType)) {
      vDonnee = new WDonneeXslOnSrcDynamique();
    } else if (TYPE_XSL_XPATH.equals(pType)) {
      vDonnee = new WDonneeXslXPath();
    } else if (TYPE_ATTRIBUTS_DYNAMIQUE.equals(pType)) {
      vDonnee = new WDonneeAttributsDynamiques();
    } else if (TYPE_XSL_WEBMACRO.equals(pType)) {
      vDonnee = new WDonneeXslWebMacro();
    } else if (TYPE_WEBMACRO_DYNAMIQUE.equals(pType)) {
      vDonnee = new WDonneeWebMacroDynamique();
    } else if (TYPE_OUTLINE.equals(pType)) {
      vDonnee = new WDonneeOutline();
    } else if (TYPE_NAVOUTLINE.equals(pType)) {
      vDonnee = new WDonneeNavOutline();
    } else {
      // For example, "myType" registered with a class gives an instance of that class, while an
      // unregistered "myType" throws an exception naming both the type and the component type.
      Class vClass = (Class) sTypesDonneesSuppl.get(pType);
      if (vClass == null)
        throw LogMgr.newException("Le type de donnée '" + pType + "' déclaré dans le composant type '" + pComposantType + "' est inconnu.");
      // The registered class needs a no-argument constructor reachable from here. It must also
      // implement IAgentData, or the cast throws ClassCastException.
      vDonnee = (IAgentData) vClass.getDeclaredConstructor().newInstance();
    }
    // Runs for every branch. A null pMime is passed on unchanged.
    vDonnee.wSetMime(pMime);
    return vDonnee;
  }

}
