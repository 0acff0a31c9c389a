/*
 * Caches instance definitions in a HashMap keyed by encoded instance ID, and creates them on
 * demand. Data definitions use IDs like "D*wsp*space*code[*subUri]", and no-data definitions use
 * "N*wsp*space*code*gen". On a cache miss, hGetInstancesDefById rebuilds a definition from its ID,
 * choosing the class by the "D*" prefix. Definitions parsed from an ID find their workspace
 * through fRepos. fRepos is only set in wInitEnd, from the service code given to
 * wSetCodeServiceRepos, so that setter must run first. Cache reads and writes are synchronized on
 * the manager.
 */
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

public class WInstancesMgrBdp implements IWInstancesMgr {

  /**
   * Passed by no-data definitions to their generator module when they load their prescription.
   */
  protected IWUnivers fUnivers = null;
  
  protected String fCodeServiceRepos = null;
  
  /**
   * Stays null until wInitEnd succeeds; no-data definitions parsed from an ID call hGetWorkspace
   * on it.
   */
  protected IHRepository fRepos = null;
  
  /**
   * Définitions des instances, par id d'instance
   */
  protected Map fInstDef = new HashMap();
    
  public WInstancesMgrBdp(IWUnivers pUnivers) throws Exception{
    this.fUnivers = pUnivers;
  }
  
  /**
   * Deleting goes only through the cache purge, keyed by the definition's own ID.
   */
  public final void hDeleteInstanceDef(IWInstanceDef pInstDef) throws Exception{
    hPurgeInstanceById(pInstDef.hGetID());
  }
  
  public final void hDeleteInstanceDefByPrescr(String pPrescrId) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }

  /**
   * Goes through the cache, so an unknown ID builds and stores a definition before its instance is
   * returned.
   */
  public final IWInstFormation hGetInstanceById(String pId) throws Exception{
    return ((HInstanceDefBase) hGetInstancesDefById(pId)).hGetInstance();
  }

  /**
   * Synchronized, so two callers asking for the same ID cannot both create and store a definition.
   */
  public final synchronized HInstanceDefDataInItem hGetInstanceDefDataInItem(IHWorkspace pWsp, IHItemDef pItemDef, String pUriSubInst, boolean pForceReload) throws Exception{
    HInstanceDefDataInItem vResult = null;
    // Recherche du code et charge la définition de l'instance.
    String vWsp = pWsp.hGetCodeWorkspace();
    String vSp = pItemDef.hGetSpace();
    String vCd = pItemDef.hGetCode();
    String vIdInst;
    if(pUriSubInst != null){
      // Capacity counts "D*" plus three '*' separators (5 extra characters). For example, wsp
      // "dev", space "bdp", code "Home" and sub-URI "x" give "D*dev*bdp*Home*x".
      vIdInst = new StringBuffer(vWsp.length() + vSp.length() + vCd.length() + pUriSubInst.length()+5)
      .append("D*").append(vWsp).append('*').append(vSp).append('*').append(vCd)
      .append('*').append(pUriSubInst).toString();
    }else{
      // With no sub-URI there is one separator fewer, so 4 extra characters.
      vIdInst = new StringBuffer(vWsp.length() + vSp.length() + vCd.length()+4)
      .append("D*").append(vWsp).append('*').append(vSp).append('*')
      .append(vCd).toString();
    }
    // A forced reload always builds a new definition, replaces the cached one, and unloads the one
    // it displaced.
    if(pForceReload){
      vResult = new HInstanceDefDataInItem(this, vIdInst, pWsp, pItemDef, pUriSubInst, 3);
      // The cast holds because "D*" keys only ever hold data definitions; hGetInstancesDefById
      // also picks that class for this prefix.
      HInstanceDefDataInItem vOld = (HInstanceDefDataInItem) fInstDef.put(vIdInst, vResult);
      if(vOld != null) vOld.xUnload();
    }else{
      vResult = (HInstanceDefDataInItem) fInstDef.get(vIdInst); 
      if(vResult == null){
        vResult = new HInstanceDefDataInItem(this, vIdInst, pWsp, pItemDef, pUriSubInst, 3);
        fInstDef.put(vIdInst, vResult);
      }
    }
    return vResult;
  }

  /**
   * pCdGen must not be null, because its length is read to size the buffer.
   */
  public final synchronized HInstanceDefBase hGetInstanceDefNoData(IHWorkspace pWsp, IHItemDef pItemDefRoot, String pCdGen, boolean pForceReload) throws Exception{
    HInstanceDefNoData vResult = null;
    // Recherche du code et charge la définition de l'instance.
    String vWsp = pWsp.hGetCodeWorkspace();
    String vSp = pItemDefRoot.hGetSpace();
    String vCd = pItemDefRoot.hGetCode();
    // For example, "dev", "bdp", "Assist-Home" and "dvpt:debug" give
    // "N*dev*bdp*Assist-Home*dvpt:debug", which is the five-zone form that HInstanceDefNoData
    // parses.
    String vIdInst = new StringBuffer(vWsp.length() + vSp.length() + vCd.length()+pCdGen.length()+5)
                      .append("N*").append(vWsp).append('*').append(vSp).append('*')
                      .append(vCd).append('*').append(pCdGen).toString();  
    // A forced reload stores a freshly built definition in place of any cached one.
    if(pForceReload){
      vResult = new HInstanceDefNoData(this, vIdInst, pWsp, pItemDefRoot, pCdGen);
      fInstDef.put(vIdInst, vResult);
      return vResult;
    }else{
      vResult = (HInstanceDefNoData) fInstDef.get(vIdInst); 
      if(vResult == null){
        vResult = new HInstanceDefNoData(this, vIdInst, pWsp, pItemDefRoot, pCdGen);
        fInstDef.put(vIdInst, vResult);
      }
      return vResult;
    }
  }

  /**
   * Bypasses the cache, and its ID is the item's numeric ID in decimal rather than an encoded "D*"
   * ID, so hGetInstancesDefById cannot find it later.
   */
  public HInstanceDefDataInItem hCreateInstanceDefDataInItem(IHWorkspace pWsp, IHItemDef pItemDef, String pUriSubInst, boolean pLoadInstance) throws Exception{
    return new HInstanceDefDataInItem(this, Integer.toString(pItemDef.hGetId()), pWsp, pItemDef, pUriSubInst,
       pLoadInstance ? 2 : 1
    );
  }

  
  /**
   * Not cached, as hCreateInstanceDefDataInItem. A definition without data always loads its instance, and has no
   * sub-instance of its own (pUriSubInst names only the destination of the generation).
   */
  public HInstanceDefBase hCreateInstanceDefNoData(IHWorkspace pWsp, IHItemDef pItemDefRoot, String pCdGen, String pUriSubInst, boolean pLoadInstance) throws Exception{
    return new HInstanceDefNoData(this, "N*" + pWsp.hGetCodeWorkspace() + '*' + pItemDefRoot.hGetSpace() + '*' + pItemDefRoot.hGetCode() + '*' + pCdGen, pWsp, pItemDefRoot, pCdGen);
  }
  
  public final Collection hGetInstancesDefByActeur(String pAccount) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }

  /**
   * On a miss, the definition is built from the ID and then stored. If construction throws,
   * nothing is cached and the next call tries again.
   */
  public final synchronized IWInstanceDef hGetInstancesDefById(String pId) throws Exception {
    HInstanceDefBase vInstDef = (HInstanceDefBase) fInstDef.get(pId);
    if(vInstDef == null) {
      vInstDef = HInstanceDefBase.createInstanceFromId(this, pId);
      fInstDef.put(pId, vInstDef);
    } 
    return vInstDef;
  }
  
  public final Collection hGetInstancesDefByPrescr(String pId) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }
  
  public final Collection hGetInstancesDefByValues(String pPrescrId, String[] pRolesCodes, String[][] pActeursId) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }
  
  public final IWInstanceDef hNewInstanceDef(IWInstanceDef pInstanceDef) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }
  
  public final IWInstanceDef hNewInstanceDef(String pPrescrId, String[] pRoleCodes,	String[][] pActeursId) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }

  /**
   * Removes the entry before unloading it, so no other caller can still get it from the cache once
   * unloading starts.
   */
  public final synchronized void hPurgeInstanceById(String pId) throws Exception{
    // Retire la définition et la décharge.
    HInstanceDefBase vInstDef = (HInstanceDefBase) fInstDef.remove(pId);
    if(vInstDef != null) vInstDef.xUnload();
  }

  public final void hPurgeInstanceByPrescr(String pPrescrId) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }

  public final IWInstanceDef hResetInstanceById(String pId) throws Exception{
    throw HLogMgr.hNewException(
        "Méthode non implémentée pour cet InstancesMgr de type "+this.getClass().getName()
    );
  }

  public final void wInitBegin(IWUnivers pUnivers) throws Exception{
 
  }

  /**
   * Reached after configuration has supplied fCodeServiceRepos. A service of another type makes
   * the cast fail, and that failure is rethrown with a message naming the expected class.
   */
  public final void wInitEnd(IWUnivers pUnivers) throws Exception{
    try{
      this.fRepos = ((WServiceRepos) this.fUnivers.hGetService(fCodeServiceRepos)).hGetRepository();
    }catch(Exception e){
      throw (Exception)HLogMgr.hAddMessage(e, new StringBuffer().append("Le code de service '").append(fCodeServiceRepos).append("' défini dans ").append(this).append(" n'est pas du type '").append((classWServiceRepos != null ? classWServiceRepos : (classWServiceRepos = classForName("com.velvevo.m.bdp.service.repos.WServiceRepos"))).getName()).append("'.").toString());
    }
    // Reached when the service returned a null repository. The message says whether a service code
    // was missing or simply unknown.
    if(fRepos == null){
      if(fCodeServiceRepos == null){
        throw HLogMgr.hNewException("Le paramétrage du manager d'instances de cet univers est incorrect : aucun service du repository n'a pas été spécifié (tag codeServiceRepository).");
      }else{
        throw HLogMgr.hNewException(new StringBuffer().append("Le service de code '").append(fCodeServiceRepos).append("' défini dans ").append(this).append(" n'existe pas dans cet univers.").toString());
      }
    }
  }

  /**
   * Removing the universe releases exactly what unloading it does.
   */
  public final void wRemoveUnivers() throws Exception{
   wUnloadUnivers();
 }

  /**
   * Synchronized, so no definition can be added while the values are iterated. Every cached
   * definition is unloaded before the map is emptied.
   */
  public final synchronized void wUnloadUnivers() throws Exception{
    // Libère les éventuels ressources liées aux instances.
    Iterator vIt = fInstDef.values().iterator(); 
    while(vIt.hasNext()){
      HInstanceDefBase vInst = (HInstanceDefBase) vIt.next();
      vInst.xUnload();
    }
    fInstDef.clear();
  }
  
  /**
   * Must be called before wInitEnd, which reads this code to find the repository.
   */
  public final void wSetCodeServiceRepos(String pCodeServiceRepos) throws Exception{
    fCodeServiceRepos = pCodeServiceRepos;
  }
  
  /**
   * Resolved lazily, only when building the wInitEnd error message.
   */
  static Class classWServiceRepos;
  
  static Class classForName(String pClassName){
    try{
      return Class.forName(pClassName);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  
}
