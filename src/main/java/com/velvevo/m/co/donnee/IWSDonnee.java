package com.velvevo.m.co.donnee;

import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

/**
 * Donnée de service : sa valeur est lue dans le document de déclaration du service.
 */
public interface IWSDonnee extends IHDonnee {

  /** Donnée vide, la même instance que IHDonneeCalculate.NULL. */
  public static final IWSDonnee NULL = (IWSDonnee) IHDonneeCalculate.NULL;

  /** Valeur lue dans le document du service. Ne provoque pas le calcul éventuel. */
  public void wSetValue(IWService pService, String pValue, IHSource pSource) throws Exception;

  /** Valeur lue dans la source référencée. */
  public void wSetValueParRef(IWService pService, IHSource pSource) throws Exception;

  /**
   * Propose à la donnée de lire elle-même son contenu dans le flux SAX.
   * @return false si c'est au handler de lire le contenu.
   */
  public boolean wSetValueParSaxHandler(IWService pService, HExtraitSaxHandler pSaxHandler, IHSource pSource) throws Exception;

  /**
   * Mime type declared for the value, set separately from the wSetValue* methods and without
   * throwing.
   */
  public void wSetMime(String pMime);
}
