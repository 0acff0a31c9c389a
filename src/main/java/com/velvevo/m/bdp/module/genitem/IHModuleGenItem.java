package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.item.IItem;

import java.io.InputStream;

import org.apache.xml.dtm.DTM;
import org.w3c.dom.Document;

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
   * Remplit l'item depuis le contenu brut, null si la ressource n'a pas de contenu. Par défaut,
   * un module qui remplit un IItem le fait sur la face IItem de l'item (HItemView).
   */
  public default void hFillItem(IHItem pItem, InputStream pStream) throws Exception {
    // The four defaults call each other in pairs (IHItem with IItem, DTM with DOM). An
    // implementation must override at least one method of each pair, or the calls never end.
    hFillItem(new HItemView(pItem), pStream);
  }

  /**
   * Remplit l'item depuis le contenu XML chargé dans pDtm. Par défaut, un module qui remplit un
   * IItem depuis un DOM reçoit la vue DOM du document du DTM.
   */
  public default void hFillItem(IHItem pItem, HXPathContextDyn pXPathContext, DTM pDtm) throws Exception {
    // The DTM must hold a whole document, because its document node is cast to a DOM Document.
    hFillItem(new HItemView(pItem), (Document) pDtm.getNode(pDtm.getDocument()));
  }

  /**
   * Remplit l'item (face eu.velvevo.wsp) depuis le contenu brut. Par défaut, un module qui remplit
   * l'item du référentiel le remplit derrière sa face HItemView.
   */
  public default void hFillItem(IItem pItem, InputStream pStream) throws Exception {
    hFillItem(xGetHItem(pItem), pStream);
  }

  /**
   * Remplit l'item (face eu.velvevo.wsp) depuis le contenu XML, sous forme DOM. Par défaut, un
   * module qui lit un DTM le reçoit d'une vue DTM du document.
   */
  public default void hFillItem(IItem pItem, Document pDom) throws Exception {
    HXPathContextDyn vXPathCtx = new HXPathContextDyn();
    // A fresh XPath context on each call, so the DTM built from pDom is not shared with other
    // fills.
    hFillItem(xGetHItem(pItem), vXPathCtx, vXPathCtx.getDTM(vXPathCtx.getDTMHandleFromNode(pDom)));
  }

  private IHItem xGetHItem(IItem pItem) {
    // Only an HItemView leads back to a repository item; any other IItem ends in an exception
    // naming this module's code.
    if (pItem instanceof HItemView) return ((HItemView) pItem).hGetItem();
    throw LogMgr.newException("Le module '%s' ne remplit que les items du référentiel.", hGetCodeModule());
  }
}
