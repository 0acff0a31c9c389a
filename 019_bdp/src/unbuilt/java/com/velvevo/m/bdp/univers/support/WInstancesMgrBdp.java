package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.IWInstancesMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implémentation du manager d'instance chargeant les instances sous
 * formes de ressources (DomNode) gérée dans un repository bdp.<BR/>
 */
public class WInstancesMgrBdp implements IWInstancesMgr {

  /**
   * La référence sur l'univers parent.<BR/>
   */
  protected IWUnivers fUnivers = null;

  /**
   * Le code du service de repos utilisé par ce manager d'instances.<BR/>
   */
  protected String    fCodeServiceRepos = null;

  /**
   * Le service de repos utilisé par ce manager d'instances. <BR/>
   * Ce service est initialisé lors de l'initialisation de l'univers.
   */
  protected IHRepository fRepos = null;

  /**
   * Le cache des instances par leur id.<BR/>
   * Le cache est vidé au déchargement de l'univers.
   */
  protected Map       fInstDef          = new HashMap(); 

  public WInstancesMgrBdp(IWUnivers pUnivers) throws Exception {
    fUnivers = pUnivers;
  }

  @Override
  public final void hDeleteInstanceDef(IWInstanceDef pWInstanceDef) throws Exception {
    // Deleting only purges and unloads the cached definition for this id.
    hPurgeInstanceById(pWInstanceDef.hGetID());
  }

  @Override
  public final void hDeleteInstanceDefByPrescr(String pPrescr) throws Exception {
    // This manager only supports lookups by id or by item, so the other operations throw.
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  @Override
  public final IWInstFormation hGetInstanceById(String pInstId) throws Exception {
    // Every value in fInstDef is an HInstanceDefBase, so this cast holds for any cached id.
    return ((HInstanceDefBase) hGetInstancesDefById(pInstId)).hGetInstance();
  }

  /**
   * Retourne une instance de définition d'instance. Le InstanceDef est créé si nécessaire.
   * Le contenu de la définitio est chargé de manière lazy. Et les données sont exploitées dans l'Item.
   * @param pGenerateNewIfExists si vrai, une nouvelle définition remplace (et décharge) celle du cache
   */
  public final synchronized HInstanceDefDataInItem hGetInstanceDefDataInItem(IHWorkspace pWsp, IHItemDef pDef, String pPrescr, boolean pGenerateNewIfExists) throws Exception {
    String lKey = null;
    String lWspCode = pWsp.hGetCodeWorkspace();
    String lSpace = pDef.hGetSpace().replace('/', '.');
    String lCode = pDef.hGetCode();
    if (pPrescr != null) {
      // Key layout is "D*" + workspace code + '*' + space + '*' + code + '*' + prescription, with
      // '/' in the space turned into '.'. For example, workspace "w1", space "a/b", code "c" and
      // prescription "p" give "D*w1*a.b*c*p". The buffer size adds 5 for "D*" and three '*'.
      lKey = new StringBuffer(lWspCode.length() + lSpace.length() + lCode.length() + pPrescr.length() + 5).append("D*").append(lWspCode).append('*').append(lSpace).append('*').append(lCode).append('*').append(pPrescr).toString();
    } else {
      // Without a prescription the last '*' is dropped, so the extra capacity is 4. Workspace
      // "w1", space "a/b", code "c" gives "D*w1*a.b*c".
      lKey = new StringBuffer(lWspCode.length() + lSpace.length() + lCode.length() + 4).append("D*").append(lWspCode).append('*').append(lSpace).append('*').append(lCode).toString();
    }
    if (pGenerateNewIfExists) {
      HInstanceDefDataInItem lInstanceDef = new HInstanceDefDataInItem(this, lKey, pWsp, pDef, pPrescr, 3);
      // put returns the entry it replaces, which is unloaded so that only the new definition stays
      // live under this key.
      HInstanceDefDataInItem lDef2 = (HInstanceDefDataInItem) fInstDef.put(lKey, lInstanceDef);
      if (lDef2 != null) {
        lDef2.xUnload();
      }
      return lInstanceDef;
    } else {
      HInstanceDefDataInItem lInstanceDef = (HInstanceDefDataInItem) fInstDef.get(lKey);
      if (lInstanceDef == null) {
        lInstanceDef = new HInstanceDefDataInItem(this, lKey, pWsp, pDef, pPrescr, 3);
        fInstDef.put(lKey, lInstanceDef);
      }
      return lInstanceDef;
    }
  }

  /**
   * Retourne une instance de définition d'instance. Le InstanceDef est créé si nécessaire.
   * Le contenu de la définitio est chargé de manière lazy. Et les données doivent être positionner par un tier depuis un repos quelconque.
   * @param pGenerateNewIfExists si vrai, une nouvelle définition remplace celle du cache
   */
  public final synchronized HInstanceDefBase hGetInstanceDefNoData(IHWorkspace pWsp, IHItemDef pDef, String pPrescr, boolean pGenerateNewIfExists) throws Exception {
    String lKey = null;
    String lWspCode = pWsp.hGetCodeWorkspace();
    String lSpace = pDef.hGetSpace().replace('/', '.');
    String lCode = pDef.hGetCode();
    // The "N*" prefix keeps these keys apart from the "D*" keys in the same map, so the cast on a
    // cache hit below always meets an HInstanceDefNoData. pPrescr must not be null here.
    lKey = new StringBuffer(lWspCode.length() + lSpace.length() + lCode.length() + pPrescr.length() + 5).append("N*").append(lWspCode).append('*').append(lSpace).append('*').append(lCode).append('*').append(pPrescr).toString();
    if (pGenerateNewIfExists) {
      HInstanceDefNoData lInstanceDef = new HInstanceDefNoData(this, lKey, pWsp, pDef, pPrescr);
      fInstDef.put(lKey, lInstanceDef);
      return lInstanceDef;
    } else {
      HInstanceDefNoData lInstanceDef = (HInstanceDefNoData) fInstDef.get(lKey);
      if (lInstanceDef == null) {
        lInstanceDef = new HInstanceDefNoData(this, lKey, pWsp, pDef, pPrescr);
        fInstDef.put(lKey, lInstanceDef);
      }
      return lInstanceDef;
    }
  }

  /**
   * Methode de création d'une instanceDef en fonction du paramètre
   */
  public HInstanceDefDataInItem hCreateInstanceDefDataInItem(IHWorkspace pWsp, IHItemDef pDef, String pPrescr, boolean pWithDataModif) throws Exception {
    // Not stored in fInstDef. The key is the item def id as a decimal string. The mode is 2 with
    // data modification and 1 without, while the cached definitions use 3.
    return new HInstanceDefDataInItem(this, Integer.toString(pDef.hGetId()), pWsp, pDef, pPrescr, pWithDataModif ? 2 : 1);
  }
  
  /**
   * @param pWsp : le workspace dont on supprime les instDefs
   * On décharge chaque instDef de ce workspace et on la sup du cache.
   */
  public synchronized void removeInstFromWsp(IHWorkspace pWsp){
    // Entries are removed through the iterator so the walk over the map does not fail. The
    // workspace is matched by identity, not equality.
    Iterator lIter = fInstDef.values().iterator();
    while (lIter.hasNext()) {
      HInstanceDefBase lInstDef = (HInstanceDefBase) lIter.next();
      if(lInstDef.fWsp==pWsp){
        lInstDef.xUnload();
        lIter.remove();
      }
    }
  }

  @Override
  public final Collection hGetInstancesDefByActeur(String pCodeActeur) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  @Override
  public final synchronized IWInstanceDef hGetInstancesDefById(String pInstId) throws Exception {
    // Ids share the map with the generated "D*" and "N*" keys, so such an id returns the entry
    // created by the item-based getters.
    HInstanceDefBase lInstanceDef = (HInstanceDefBase) fInstDef.get(pInstId);
    if (lInstanceDef == null) {
      lInstanceDef = HInstanceDefBase.createInstanceFromId(this, pInstId);
      fInstDef.put(pInstId, lInstanceDef);
    }
    return lInstanceDef;
  }

  @Override
  public final Collection hGetInstancesDefByPrescr(String pMetaInstanceId) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  @Override
  public final Collection hGetInstancesDefByValues(String pMetaInstanceId, String[] pMetadatas, String[][] pMetadatasValues) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  @Override
  public final IWInstanceDef hNewInstanceDef(IWInstanceDef pModele) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  @Override
  public final IWInstanceDef hNewInstanceDef(String pMetaInstanceId, String[] pMetadatas, String[][] pMetadatasValues) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  @Override
  public final synchronized void hPurgeInstanceById(String pInstId) throws Exception {
    // Retire l'instDef du cache et la décharge si elle existe.
    HInstanceDefBase lInstanceDef = (HInstanceDefBase) fInstDef.remove(pInstId);
    if (lInstanceDef != null) {
      lInstanceDef.xUnload();
    }
  }

  @Override
  public final void hPurgeInstanceByPrescr(String pMetaInstanceId) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  @Override
  public final IWInstanceDef hResetInstanceById(String pInstId) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstancesMgr de type "+getClass().getName());
  }

  /**
   * Pas d'initialisation au début.<BR/>
   */
  @Override
  public final void wInitBegin(IWUnivers pUnivers) throws Exception {
  }

  /**
   * Le service de repos est récupérer sur l'univers et doit exister.
   */
  @Override
  public final void wInitEnd(IWUnivers pUnivers) throws Exception {
    try {
      // Any failure in the lookup, the cast or hGetRepository is rethrown with the service code
      // attached.
      fRepos = ((WServiceRepos)fUnivers.hGetService(fCodeServiceRepos)).hGetRepository();
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e,"Le code de service '"+fCodeServiceRepos+"' défini dans "+this+" n'est pas du type '"+WServiceRepos.class.getName()+"'.");
    }
    // A null repository is reported as a missing configuration when no code was set, and as an
    // unknown service otherwise.
    if(fRepos == null){
      if (fCodeServiceRepos == null) {
        throw HLogMgr.hNewException("Le paramétrage du manager d'instances de cet univers est incorrect : aucun service du repository n'a pas été spécifié (tag codeServiceRepository).");
      }
      throw HLogMgr.hNewException("Le service de code '"+fCodeServiceRepos+"' défini dans "+this+" n'existe pas dans cet univers.");
    }
  }

  @Override
  public final void wRemoveUnivers() throws Exception {
    // Removing the universe does the same as unloading it.
    wUnloadUnivers();
  }

  /**
   * Déchargement de tous le contenu géré par ce manager.<BR/>
   */
  @Override
  public final synchronized void wUnloadUnivers() throws Exception {
    // Each definition is unloaded before the map is cleared. The method is synchronized, so no
    // getter can add an entry mid-walk.
    Iterator lIter = fInstDef.values().iterator();
    while (lIter.hasNext()) {
      HInstanceDefBase lInstDef = (HInstanceDefBase) lIter.next();
      lInstDef.xUnload();
    }
    fInstDef.clear();
  }

  /**
   * Permet de fixer le service repository utilisé par ce InstanceMgr.<BR/>
   */
  public final void wSetCodeServiceRepos(String pCodeServiceRepos) throws Exception {
    // Must be called before wInitEnd, which reads this code to resolve fRepos.
    fCodeServiceRepos = pCodeServiceRepos;
  }

}
