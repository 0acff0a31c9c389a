package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import org.w3c.dom.Element;

/**
 * Donnée d'agent : déclarée sur un composant type, qui lui donne sa valeur (wSetValue*), puis liée
 * à chaque composant par wSetComposant, qui retourne la donnée à utiliser pour ce composant.
 */
public interface IWADonnee extends IHDonnee {

  /** Donnée vide, la même instance que IHDonneeCalculate.NULL. */
  public static final IWADonnee NULL = (IWADonnee) IHDonneeCalculate.NULL;

  /** Liaison au composant : retourne la donnée propre à ce composant (celle-ci ou une autre). */
  public IWADonnee wSetComposant(IWComposant pComposant, Element pElement, IHSource pSource) throws Exception;

  /** Valeur lue depuis le composant type. Ne provoque pas le calcul éventuel. */
  public void wSetValue(IHComposantType pComposantType, String pValue, IHContextDonnee pContext) throws Exception;

  /** Valeur lue dans la source référencée par le composant type. */
  public void wSetValueParRef(IHComposantType pComposantType, IHSource pSource) throws Exception;

  /**
   * Propose à la donnée de lire elle-même son contenu dans le flux SAX.
   * @return false si c'est au handler de lire le contenu.
   */
  public boolean wSetValueParSaxHandler(IHComposantType pComposantType, HExtraitSaxHandler pSaxHandler, IHContextDonnee pContext) throws Exception;

  /**
   * Mime type declared for the value, set separately from the wSetValue* methods and without
   * throwing.
   */
  public void wSetMime(String pMime);
}
