/*
 * Creates an item of this module's type for an item definition, fills it by running the linked
 * child generation modules over the resource stream, and can store it in the workspace with or
 * without content. The loader first adds and removes child entries by code. wLinkModules then
 * resolves each code to a module of the item type, and only entries it resolved are run during
 * filling. Save methods use the caller's transaction if one is given, and otherwise open their
 * own, committing or rolling back only a transaction they opened. Children that expect XML receive
 * the parsed tree, and the others receive the raw cached stream.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.transaction.IHTransaction;
import org.apache.xml.dtm.DTM;

import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Module de génération standard d'item.<br/>
 *
 * Sans aucun paramètres, créer un item et le sauve dans la bdd.
 */
public class HModuleSave extends HModule implements IHModuleSave {

  /**
   * Liste des modules de génération d'item enfants. <br/>
   * null si pas de module.
   */
  protected List fGenItemList = null;

  public HModuleSave(IHItemType pType, String pCodeModule) {
    super(pType, pCodeModule);

  }

  /**
   * Crée l'item, le remplit puis le sauve avec son contenu.
   *
   * @param ptransaction transaction à utiliser ou null pour en créer une.
   */
  @Override
  public IHItem hSaveItem(IHItemDef pItemDef, String pResourceName, HStreamHandler pStreamHandler, String pUser, int pMode, IHTransaction ptransaction) throws Exception {
    IHWorkspace bdd = pItemDef.hGetWorkspace();
    IHItem item = bdd.createItem(fItemType, pItemDef.getUri());
    item.hSetUser(pUser);
    // Filling runs before any transaction is opened, so a failure while filling leaves no
    // transaction to roll back.
    xFillItem(item, pItemDef, pResourceName, false, pStreamHandler);
    IHTransaction transaction = (ptransaction != null) ? ptransaction : bdd.hTransactionOpen();
    try {
      // Sauve le stream
      bdd.hGetContentAccess().hWrite(item, pResourceName, pStreamHandler != null ? pStreamHandler.hGetLastInputStream() : null, transaction);
      // The content and the item are written in the same transaction, so a rollback undoes both.
      bdd.hSaveItem(item, transaction, pMode);
      if (ptransaction == null) {
        bdd.hTransactionCommit(transaction);
      }
      return item;
    } catch (Exception ex) {
      if (ptransaction == null) {
        bdd.hTransactionRollback(transaction);
      }
      throw ex;
    } catch (Throwable ex) {
      if (ptransaction == null) {
        bdd.hTransactionRollback(transaction);
      }
      throw LogMgr.newException(LogMgr.getMessage(ex));
    }
  }

  /**
   * Retire la source de la ressource, puis remplit et sauve l'item sans contenu.
   */
  @Override
  public IHItem hSaveItemRemoveRes(IHItemDef pItemDef, String pResourceName, String pUser, int pMode, IHTransaction ptransaction) throws Exception {
    IHWorkspace bdd = pItemDef.hGetWorkspace();
    // One trailing slash is stripped and a slash is inserted only when missing. For example, item
    // URI "/a" with "docs/" gives "/a/docs", and with "/docs" it also gives "/a/docs".
    String vUriRes = pResourceName.endsWith("/") ? pResourceName.substring(0, pResourceName.length() - 1) : pResourceName;
    // The source is removed before any transaction is opened, so a later rollback does not restore
    // it.
    bdd.findNodeByUri(pItemDef.getUri() + (vUriRes.startsWith("/") ? "" : "/") + vUriRes).removeSrc();
    IHItem item = bdd.createItem(fItemType, pItemDef.getUri());
    item.hSetUser(pUser);
    // With no stream and no resource name, any child that expects XML records the generic
    // empty-resource error.
    xFillItem(item, pItemDef, null, false, null);
    IHTransaction transaction = (ptransaction != null) ? ptransaction : bdd.hTransactionOpen();
    try {
      bdd.hSaveItem(item, transaction, pMode);
      if (ptransaction == null) bdd.hTransactionCommit(transaction);
      return item;
    } catch (Exception ex) {
      if (ptransaction == null) bdd.hTransactionRollback(transaction);
      throw ex;
    }
  }

  @Override
  public IHItem hFillItem(IHItemDef pItemDef, String pResourceName, HStreamHandler pStreamHandler, String pUser) throws Exception {
    // Same creation and filling as hSaveItem, but nothing is written to the workspace.
    IHItem item = pItemDef.hGetWorkspace().createItem(fItemType, pItemDef.getUri());
    item.hSetUser(pUser);
    xFillItem(item, pItemDef, pResourceName, false, pStreamHandler);
    return item;
  }

  /**
   * Runs the children in list order. An entry left null by wLinkModules is skipped, so before
   * linking nothing is called.
   */
  public void xFillItem(IHItem pItem, IHItemDef pItemDef, String pResourceName, boolean pIsVersioning, HStreamHandler pStreamHandler) throws Exception {
    if (fGenItemList != null) {
      for (int i = 0; i < fGenItemList.size(); i++) {
        IHModuleGenItem vModule = ((GenItem) fGenItemList.get(i)).fModule;
        if (vModule != null) {
          xCallGenItemModule(pItem, vModule, pResourceName, pStreamHandler);
        }
      }
    }
  }

  protected void xCallGenItemModule(IHItem pItem, IHModuleGenItem pGenItemModule, String pResourceName, HStreamHandler pStreamHandler) throws Exception {
    // 2 : le module attend un contenu XML
    if (pGenItemModule.hGetParametersType() == 2) {
      if (pStreamHandler == null) {
        // Pas de contenu : on signale le problème une seule fois
        if (pItem.hGetContentProblemByCode("system.nocontent") == null) {
          pItem.hAddContentError("system.nocontent", ((pResourceName != null) && (pResourceName.length() != 0)
              ? "La ressource '" + pResourceName + "' est vide."
              : "Cette ressource XML est vide."), null);
        }
      } else {
        // The handler parses at most once and caches the tree. The item URI is only used in its
        // log messages.
        DTM dtmXml = pStreamHandler.getDtm(pItem.getUri());
        // A null tree with no parse failure recorded adds no error and simply skips this child.
        if (dtmXml == null) {
          if (pStreamHandler.isLoadXmlFailed()) {
            if (pItem.hGetContentProblemByCode("system.xmlnotwellformed") == null) {
              pItem.hAddContentError("system.xmlnotwellformed", ((pResourceName != null) && (pResourceName.length() != 0)
                  ? "La ressource '" + pResourceName + "' n'est pas du XML bien formé."
                  : "Cette ressource n'est pas du XML bien formé."), null);
            }
          }
        } else {
          pGenItemModule.hFillItem(pItem, pStreamHandler.getXPathContext(), dtmXml);
        }
      }
    } else {
      if (pStreamHandler != null) {
        // The cached stream is rewound on each call, so every non-XML child reads the content from
        // its start.
        pGenItemModule.hFillItem(pItem, pStreamHandler.hGetCachedInputStream());
      } else {
        pGenItemModule.hFillItem(pItem, null);
      }
    }
  }

  @Override
  public IHItem hValidateItem(IHItemDef pItemDef, HStreamHandler pStreamHandler, String pUser, int pIsVersioning, IHTransaction ptransaction) throws Exception {
    IHWorkspace bdd = pItemDef.hGetWorkspace();
    IHItem item = bdd.createItem(fItemType, pItemDef.getUri());
    item.hSetUser(pUser);
    xFillItem(item, pItemDef, null, false, pStreamHandler);
    // The given transaction is used as is, with no commit or rollback here. pIsVersioning is
    // passed on as the save mode.
    bdd.hSaveItem(item, ptransaction, pIsVersioning);
    return item;
  }

  /**
   * Duplicates are detected through GenItem.equals on the code. An entry with a null code never
   * matches, so it is always appended.
   */
  public void xAddModuleGenItem(String pCodeModule, boolean pOptional) {
    if (fGenItemList == null) {
      fGenItemList = new ArrayList<>(3);
    }
    GenItem genItem = new GenItem();
    genItem.fCdModule = pCodeModule;
    genItem.fOptional = pOptional;
    if (!fGenItemList.contains(genItem)) {
      fGenItemList.add(genItem);
    }
  }

  /**
   * Removes only the first entry with this code. An unknown code, or an empty list, changes
   * nothing.
   */
  public void xRemoveModuleGenItem(String pCodeModule) {
    if (fGenItemList != null) {
      for (int i = 0; i < fGenItemList.size(); i++) {
        if (((GenItem) fGenItemList.get(i)).fCdModule.equals(pCodeModule)) {
          fGenItemList.remove(i);
          return;
        }
      }
    }
  }

  @Override
  public void wLinkModules() {
    if (fGenItemList != null) {
      GenItem genItem;
      for (int i = 0; i < fGenItemList.size(); i++) {
        genItem = (GenItem) fGenItemList.get(i);
        try {
          // On recherche le module de génération d'item référencé.
          if (genItem.fCdModule != null) {
            IHModule module = fItemType.hGetModule(genItem.fCdModule);
            if (module == null) {
              if (!genItem.fOptional) {
                fItemType.wAddCompilProblem(new HProblem("Error", "system.modulesave.missingmodule", "Le module de code '" + genItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
              }
            } else if (!(module instanceof IHModuleGenItem)) {
              fItemType.wAddCompilProblem(new HProblem("Error", "system.modulesave.wrongmoduletype", "Le module de code '" + genItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'est pas du bon type (génération d'item).", null));
            } else {
              genItem.fModule = (IHModuleGenItem) module;
            }
          }
        } catch (Exception e) {
          fItemType.wAddCompilProblem(new HProblem("Error", "system.modulesave.missingmodule", "Le module de code '" + genItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
        }
      }
    }
  }

  /**
   * Un module éventuel de génération de de contenu de l'item.
   */
  public static class GenItem {
    /**
     * Code of the referenced module. A null code is never linked.
     */
    public String fCdModule = null;

    /**
     * Si vrai, l'absence du module n'est pas signalée comme un problème.
     */
    public boolean fOptional = false;

    /**
     * null tant que les modules ne sont pas liés.
     */
    public IHModuleGenItem fModule = null;

    /**
     * Only the code is compared. Adding "A" as optional and then "A" as required keeps the first
     * entry, so it stays optional.
     */
    @Override
    public boolean equals(Object pObj2) {
      if ((fCdModule != null) && (pObj2 instanceof GenItem)) {
        if (((GenItem) pObj2).fCdModule == null) {
          return false;
        }
        return ((GenItem) pObj2).fCdModule.equals(fCdModule);
      } else {
        return false;
      }
    }
  }

}
