package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;

import java.io.InputStream;

import org.apache.xml.dtm.DTM;

/**
 * Module de génération d'item : à l'enregistrement, il remplit l'item (attributs, sous-items,
 * problèmes de contenu) à partir du contenu de sa ressource. Le module d'enregistrement lui passe le
 * contenu sous la forme qu'il demande (hGetParametersType).
 */
public interface IHModuleGenItem extends IHModule {

  /**
   * 1 : le module lit le contenu brut (hFillItem(IHItem, InputStream)) ; 2 : il attend un contenu
   * XML, déjà chargé en DTM (hFillItem(IHItem, HXPathContextDyn, DTM)).
   */
  public int hGetParametersType();

  /**
   * Remplit l'item depuis le contenu brut, null si la ressource n'a pas de contenu.
   */
  public void hFillItem(IHItem pItem, InputStream pStream) throws Exception;

  /**
   * Remplit l'item depuis le contenu XML chargé dans pDtm.
   */
  public void hFillItem(IHItem pItem, HXPathContextDyn pXPathContext, DTM pDtm) throws Exception;
}
