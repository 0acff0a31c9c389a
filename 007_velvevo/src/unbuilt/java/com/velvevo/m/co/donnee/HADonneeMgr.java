/*
 * Builds the data object that matches a type string from a component type's descriptor. Each
 * built-in identifier is tested in turn in a fixed if/else chain, and any other identifier is
 * looked up in the shared registry filled by hAddTypeDonnee, then instantiated by reflection. The
 * three public factories all go through the private builder. One returns the bare object, one then
 * stores a static value with its context, and one loads the value from a source by reference. The
 * registry is a plain static HashMap with no synchronization, so registrations have to happen
 * before the lookups that need them.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.donnee.composition.WDonneeComposition;
import com.velvevo.m.co.donnee.contextuel.WDonneeContextuelDynamique;
import com.velvevo.m.co.donnee.inclusion.WDonneeInclusionDynamique;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Cette classe g&egrave;re les types de donn&eacute;es classiques d'un composant type.
 * </p>
 */
public class HADonneeMgr{
  public static final String	TYPE_FIXE							= "fixe";

  public static final String	TYPE_FIXE_ALIAS						= "fixe-alias";
  
  public static final String	TYPE_FIXE_SYSTEM_PROPS						= "fixe-systemProperties";
  
  public static final String	TYPE_XPATH_STATIQUE					= "xpath-statique";

  public static final String	TYPE_XPATH_DYNAMIQUE				= "xpath-dynamique";

  public static final String	TYPE_XPATH_DOUBLE					= "xpath-double";

  public static final String	TYPE_XPATHONSRC_DYNAMIQUE			= "xpathOnSrc-dynamique";
  
  public static final String	TYPE_EXTRAIT_XML_STATIQUE           = "extraitxml-statique";
  
  public static final String	TYPE_XSL_STATIQUE					= "xsl-statique";

  public static final String	TYPE_XSL_DYNAMIQUE					= "xsl-dynamique";

  public static final String	TYPE_XSL_DOUBLE						= "xsl-double";

  public static final String	TYPE_XSL_MONOTEMPLATE				= "xsl-monotemplate";

  public static final String	TYPE_XSL_XPATH						= "xsl-xpath";

  public static final String	TYPE_XSL_BEANSHELL					= "xsl-beanshell";
  
  public static final String	TYPE_XSL_WEBMACRO					= "xsl-webmacro";

  public static final String	TYPE_XSLONSRC_DYNAMIQUE				= "xslOnSrc-dynamique";

  public static final String	TYPE_ATTRIBUTS_DYNAMIQUE			= "attribut-dynamique";

  public static final String	TYPE_COMPOSITION_DYNAMIQUE			= "composition-dynamique";
  
  public static final String	TYPE_CONTEXTUEL_DYNAMIQUE			= "contextuel-dynamique";

  public static final String	TYPE_WEBMACRO_DYNAMIQUE				= "webmacro-dynamique";

  public static final String	TYPE_RESULTAT_DYNAMIQUE				= "resultat-dynamique";
  
  public static final String	TYPE_INCLUSION_DYNAMIQUE		= "inclusion-dynamique";

  public static final String	TYPE_INCLUSIONTEXT_DYNAMIQUE	= "inclusionText-dynamique";

  /**
   * Registry of extra types, keyed by type identifier, with a Class as each value. Instances of
   * the class must implement IWADonnee, or the cast in xNewDonnee fails. Built-in identifiers are
   * tested before this map is read, so registering one of the constant names here never changes
   * what gets created.
   */
  public static Map						sTypesDonneesSuppl					= new HashMap();

  /**
   * Cette m&eacute;thode n'est pas utilis&eacute;e pour creer une donn&eacute;e, mais pour d&eacute;clarer une nouvelle classe de donnee de
   * service, accessible par le typage.
   * <p>
   * Exemple :
   * 
   * <pre>
   *  	 HADonneeMgr.hAddTypeDonnee(HService.WA_TYPENAME	, HService.class);
   * ...
   *  	 public class WDonneService implements IHWService { ...
   * ...
   * &lt;donnee type=&quot;servicecatalogue&quot; nom=&quot;service&quot;&gt;
   *   &lt;service nom=&quot;gestionnaireBM&quot;/&gt;
   * &lt;/donnee&gt;
   * 
   * </pre>
   * 
   * </p>.
   * 
   * @param pIdentifiantTypeDonnee
   *          Identifiant de type de donn&eacute;e (il est principalement utilis&eacute; par le descripteur).
   * @param pClasseDonnee
   *          Classe implémentée par le type de donnée.
   */
  public static final void hAddTypeDonnee(String pIdentifiantTypeDonnee, Class pClasseDonnee){
    // Registering the same identifier again replaces the earlier class, because HashMap.put
    // overwrites the existing entry.
    sTypesDonneesSuppl.put(pIdentifiantTypeDonnee, pClasseDonnee);
  }

  public final static IWADonnee hNewDonnee(String pType, String pMime, IHComposantType pComposant) throws Exception{
    return xNewDonnee(pType, pMime, pComposant, false);
  }
  
  public final static IWADonnee hNewDonnee(String pType, String pMime, IHComposantType pComposant,String pValue,IHContextDonnee pContext) throws Exception{
    IWADonnee wDonnee = xNewDonnee(pType, pMime, pComposant, false);
    // The builder has already applied the mime by this point, so the implementation's wSetValue
    // runs with its mime set.
    wDonnee.wSetValue(pComposant, pValue, pContext);
    return wDonnee;
  }
  
  public final static IWADonnee hNewDonneeParRef(String pType, String pMime, IHComposantType pComposant,IHSource pSource) throws Exception{
    IWADonnee wDonnee = xNewDonnee(pType, pMime, pComposant, true);
    // The source is handed to the implementation as is; WDonnee's default reads it into a string,
    // and subclasses may handle it differently.
    wDonnee.wSetValueParRef(pComposant, pSource);
    return wDonnee;
  }
  
  private final static IWADonnee xNewDonnee(String pType, String pMime, IHComposantType pComposant,boolean pIsRef) throws Exception{
    IWADonnee wDonnee = null;
    // A null type, an empty string and "fixe" all produce the fixed-value data, so a missing type
    // attribute falls back to a fixed value.
    if (pType == null || pType.equals("") || pType.equals(TYPE_FIXE)){
      wDonnee = new WDonneeFixe();
    }else if (pType.equals(TYPE_FIXE_ALIAS)){
      wDonnee = new WDonneeFixeAlias();
    }else if (pType.equals(TYPE_FIXE_SYSTEM_PROPS)){
    	wDonnee = new WDonneeFixeSystemProps();
    }else if (pType.equals(TYPE_XSL_STATIQUE)){
      wDonnee = new WDonneeXslStatique();
    }else if (pType.equals(TYPE_XSL_DYNAMIQUE)){
      wDonnee = new WDonneeXslDynamique();
    }else if (pType.equals(TYPE_XSL_MONOTEMPLATE)){
      wDonnee = new WDonneeXslMonoTemplate();
    }else if (pType.equals(TYPE_XSL_DOUBLE)){
      wDonnee = new WDonneeXslDouble();
    }else if (pType.equals(TYPE_XPATH_STATIQUE)){
      wDonnee = new WDonneeXPathStatique();
    }else if (pType.equals(TYPE_XPATH_DYNAMIQUE)){
      wDonnee = new WDonneeXPathDynamique();
    }else if (pType.equals(TYPE_XPATHONSRC_DYNAMIQUE)){
      wDonnee = new WDonneeXPathOnSrcDynamique();
    }else if (pType.equals(TYPE_XPATH_DOUBLE)){
      wDonnee = new WDonneeXPathDouble();
    }else if (pType.equals(TYPE_EXTRAIT_XML_STATIQUE)){
        wDonnee = new WDonneeXPathXmlExtract();
    }else if (pType.equals(TYPE_XSL_XPATH)){
      wDonnee = new WDonneeXslXPath();
    }else if (pType.equals(TYPE_XSL_WEBMACRO)){
      wDonnee = new WDonneeXslWebMacro();
    }else if (pType.equals(TYPE_XSLONSRC_DYNAMIQUE)){
      wDonnee = new WDonneeXslOnSrcDynamique();
    }else if (pType.equals(TYPE_RESULTAT_DYNAMIQUE)){
      wDonnee = new WDonneeResultatDynamique();
    }else if (pType.equals(TYPE_ATTRIBUTS_DYNAMIQUE)){
      wDonnee = new WDonneeAttributsDynamiques();
    }else if (pType.equals(TYPE_COMPOSITION_DYNAMIQUE)){
      wDonnee = new WDonneeComposition();
    }else if (pType.equals(TYPE_CONTEXTUEL_DYNAMIQUE)){
      wDonnee = new WDonneeContextuelDynamique();
    }else if (pType.equals(TYPE_WEBMACRO_DYNAMIQUE)){
      wDonnee = new WDonneeWebMacroDynamique();
    }else if (pType.equals(TYPE_INCLUSION_DYNAMIQUE)){
      // Both inclusion types share one class: true selects inclusion-dynamique here, and false
      // below selects inclusionText-dynamique.
      wDonnee = new WDonneeInclusionDynamique(true);
    }else if (pType.equals(TYPE_INCLUSIONTEXT_DYNAMIQUE)){
      wDonnee = new WDonneeInclusionDynamique(false);
    }else{
      // Only identifiers that match no constant reach this point. For example, "servicecatalogue"
      // resolves only if hAddTypeDonnee registered it earlier.
      Class wClass = (Class)sTypesDonneesSuppl.get(pType);
      if (wClass == null)
        throw HLogMgr.hNewException("Le type de donnée '" + pType + " déclaré dans le composant type '" + pComposant + "' est inconnu.");
      // Class.newInstance needs an accessible no-argument constructor, and any failure it raises
      // propagates through the throws clause.
      wDonnee = (IWADonnee)wClass.newInstance();
    }
    // This runs on every path, including for registered types, and a null mime is passed through
    // unchanged.
    wDonnee.wSetMime(pMime);
    return wDonnee;
  }

}
