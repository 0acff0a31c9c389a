package com.velvevo.m.co.donnee;

import com.velvevo.m.co.donnee.externe.WSDonneeExterne;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Cette classe g&egrave;re les types de donn&eacute;es classiques d'un service.
 * </p>
 */
public class HSDonneeMgr{

  public static final String	TYPE_FIXE							= "fixe";
  
  public static final String	TYPE_FIXE_ALIAS						= "fixe-alias";  
  
	public static final String	TYPE_FIXE_SYSTEM_PROPS						= "fixe-systemProperties";
  
  public static final String	TYPE_EXTERNE					= "externe";
  
  public static final String	TYPE_RESULTAT_DYNAMIQUE				= "resultat-dynamique";

  public static final String	TYPE_WEBMACRO_DYNAMIQUE				= "webmacro-dynamique";
  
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
    // A later registration under the same identifier replaces the earlier class. Built-in
    // identifiers are matched first in xNewDonnee and never reach this map.
    sTypesDonneesSuppl.put(pIdentifiantTypeDonnee, pClasseDonnee);
  }
  
  
  public final static IWSDonnee hNewDonnee(String pType, IWService pService, IHSource pSrc) throws Exception{
    return xNewDonnee(pType, pService, false);
  }
  
  /**
   * pSrc is passed to wSetValue. For WDonnee subclasses it is ignored and only pStaticValue is
   * stored.
   */
  public final static IWSDonnee hNewDonnee(String pType, IWService pService,String pStaticValue, IHSource pSrc) throws Exception{
    IWSDonnee wDonnee = xNewDonnee(pType, pService, false);
    wDonnee.wSetValue(pService, pStaticValue, pSrc);
    return wDonnee;
  }
  
  public final static IWSDonnee hNewDonneeParRef(String pType, IWService pService,IHSource pSrc) throws Exception{
    IWSDonnee wDonnee = xNewDonnee(pType, pService, true);
    wDonnee.wSetValueParRef(pService, pSrc);
    return wDonnee;
  }
  
  private final static IWSDonnee xNewDonnee(String pType, IWService pService,boolean pIsRef) throws Exception{
    IWSDonnee wDonnee = null;
    // A null or empty type means "fixe". Unlike HADonneeMgr, no mime is set and only six types are
    // built in, so any other type must be registered.
    if (pType == null || pType.equals("") || pType.equals(TYPE_FIXE)){
      wDonnee = new WDonneeFixe();
    }else if (TYPE_FIXE_ALIAS.equals(pType)){
      wDonnee = new WDonneeFixeAlias();
    }else if (TYPE_FIXE_SYSTEM_PROPS.equals(pType)){
    	wDonnee = new WDonneeFixeSystemProps();
    }else if (TYPE_RESULTAT_DYNAMIQUE.equals(pType)){
      wDonnee = new WDonneeResultatDynamique();
    }else if (TYPE_EXTERNE.equals(pType)){
      // "externe" is the only built-in type specific to services. The other built-in classes are
      // also created by HADonneeMgr.
      wDonnee = new WSDonneeExterne();
    } else if (TYPE_WEBMACRO_DYNAMIQUE.equals(pType)) {
      wDonnee = new WDonneeWebMacroDynamique();
    }else{
      // A registered class needs a no-argument constructor that newInstance can reach and must
      // implement IWSDonnee, or the creation or the cast fails.
      Class wClass = (Class)sTypesDonneesSuppl.get(pType);
      if (wClass == null)
        throw HLogMgr.hNewException("Le type de donnée '" + pType + " déclaré dans le service '" + pService + "' est inconnu.");
      wDonnee = (IWSDonnee)wClass.newInstance();
    }
    return wDonnee;
  }

}
