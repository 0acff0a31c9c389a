/*
 * Holds the settings of a prescription generation module and turns them into a prescription and
 * reusable generator instances. The loader fills the space/code pairs, the root regex, the title
 * and the generator class name. wLinkModules then loads the generator class, falling back to
 * HGenerateurMultiSupport, computes the interface URI and registers the module with HMemoryMgr, so
 * it must run before hGetGenerator. Generators come from a pool locked on itself: hGetGenerator
 * takes one or creates it, hFreeGenerator resets and returns it, and hFreeMemory trims it until
 * wRemove unregisters the module.
 */
package com.velvevo.m.bdp.module.genpresc;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univers.dyn.IContentMgrDyn;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.m.ge.generateur.multisupport.HGenerateurMultiSupport;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.mem.HMemoryMgr;
import com.velvevo.s.fw.mem.IHMemoryOwner;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import java.util.ArrayList;

public class HModuleGenPrescDyn extends HModule implements IHModuleGenPresc, IHMemoryOwner{

  protected String fIntitule = null; 
  
  protected String fJeuFcSpace = null;
  
  protected String fJeuFcCode = null;

  /** 
   * Expression régulière pour sélectionner le contenu racine de la prescription.
   */
  protected String fRegExpCodeCompTypeRacine = null;
  
  protected String fIhmGenerator = null;

  protected String fIhmSpace = null;
  
  protected String fIhmCode = null;

  /**
   * URI of the interface resource, built once in wLinkModules and used as the publication root of
   * each new generator.
   */
  protected String fUriIhm = null;

  /**
   * Generator class set by wLinkModules; new pool entries are made from it through its no-argument
   * constructor.
   */
  protected Class fClassGenerator = null;

  /**
   * Idle generators used as a stack, where the last added is taken first; every access is
   * synchronized on this list.
   */
  protected ArrayList fPoolGenerators = new ArrayList();

  public HModuleGenPrescDyn(IHItemType pItemType, String pCdModule) {
    super(pItemType, pCdModule);
  }

  /* (non-Javadoc)
   * @see com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc#hGetIntitule()
   */
  public String hGetIntitule(){
    return fIntitule;
  }


  public IWPrescription hGetPrescription(IWUnivers pUnivers, IHItemDef pItemContent) throws Exception {
    // The universe's content manager must be an IContentMgrDyn or the cast fails; the prescription
    // is built from the jeuFc URI, the content item's URI, the root regex and the title.
    return ((IContentMgrDyn)pUnivers.hGetContenuMgr()).hGetPrescriptionDyn(hCreateUriFc(), hCreateUriCo(pItemContent.hGetSpace(), pItemContent.hGetCode()), hGetRegExpCodeCompTypeRacine(), hGetIntitule());
  }

  public IGenerator hGetGenerator(IWUnivers pUnivers) throws Exception{
    IGenerator vResult = null;
    // pUnivers is used only when a new generator is made; a pooled one keeps the publication root
    // set when it was created.
    synchronized(fPoolGenerators){
      int vSize = fPoolGenerators.size();
      if(vSize > 0) {
        vResult = (IGenerator) fPoolGenerators.remove(vSize - 1);
      } else {
        vResult = (IGenerator)fClassGenerator.newInstance();
        // The publication root is looked up from fUriIhm in a file source over the path of the
        // universe's source space.
        vResult.setPubRoot(new HSourceFs(null, SrcFeatureAlternateUrl.getFilePath(pUnivers.hGetEspaceSources()), "/").hFindRootSource(fUriIhm));
      }
    }
    return vResult;
  }


  public void hFreeGenerator(IGenerator pGenerator) {
    // A null generator is ignored; if reset throws, the error is logged and the generator is not
    // put back in the pool.
    if(pGenerator != null) {
      try{
        pGenerator.reset();
        synchronized(fPoolGenerators){
          fPoolGenerators.add(pGenerator);
        }
      }catch(Exception e){
        HLogMgr.hPublishException(e);
      }      
    }
  }

  /** Sur hGetGenerator : la classe générateur du module doit aussi être un com.velvevo.m.ge.generator.IGenerator. */
  public com.velvevo.m.ge.generator.IGenerator popGenerator() throws Exception {
    return (com.velvevo.m.ge.generator.IGenerator) hGetGenerator(fItemType.hGetRepository().getUniverse());
  }

  /** La prescription vient du manager de contenus dynamique : l'instance n'a pas de données dans l'item. */
  public boolean hIsItemInstance() {
    return false;
  }

  public String hGetJeuFcCode() {
    return fJeuFcCode;
  }

  public String hGetJeuFcSpace() {
    return fJeuFcSpace;
  }


  public String hGetRegExpCodeCompTypeRacine() {
    return fRegExpCodeCompTypeRacine;
  }

  public void xSetJeuFcCode(String pJeuFcCode) {
    fJeuFcCode = pJeuFcCode;
  }

  public void xSetJeuFcSpace(String pJeuFcEspace) {
    fJeuFcSpace = pJeuFcEspace;
  }
  public void xSetRegExpCodeCompTypeRacine(String pRegExpCodeCompTypeRacine) {
    fRegExpCodeCompTypeRacine = pRegExpCodeCompTypeRacine;
  }
  
  public String hGetIhmCode() {
    return fIhmCode;
  }

  public String hGetIhmSpace() {
    return fIhmSpace;
  }

  public void xSetIhmGenerator(String pIhmGenerator) {
    fIhmGenerator = pIhmGenerator;
  }

  public void xSetIhmCode(String pIhmCode) {
    fIhmCode = pIhmCode;
  }

  public void xSetIhmSpace(String pIhmSpace) {
    fIhmSpace = pIhmSpace;
  }

  
  protected final String xGetUriIhm(){
    // Requires the ihm space to be set, since its length sizes the buffer; the extra 48 chars only
    // set the initial capacity, which grows as needed.
    StringBuffer vBuf = new StringBuffer(hGetIhmSpace().length() + 48);
    vBuf.append('/').append(fItemType.hGetWorkspace().hGetCodeWorkspace()).append('/');
    HQCode.hBuildURL(vBuf, hGetIhmSpace(), hGetIhmCode());
    return vBuf.toString();
  }

  /* (non-Javadoc)
   * @see com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc#hCreateUriCo(java.lang.String, java.lang.String)
   */
  public final String hCreateUriCo(String pSpacePresc, String pCdPresc) throws Exception {
    // Same layout as xGetUriIhm: a slash, the workspace code, a slash, then HQCode's URL for the
    // given space and code; pSpacePresc must not be null.
    StringBuffer vBuf = new StringBuffer(pSpacePresc.length() + 48);
    vBuf.append('/').append(fItemType.hGetWorkspace().hGetCodeWorkspace()).append('/');
    HQCode.hBuildURL(vBuf, pSpacePresc, pCdPresc);
    return vBuf.toString();
  }
  
  public final String hCreateUriFc() throws Exception {
    // Needs the jeuFc space to be set; the jeuFc code is passed to HQCode as it is.
    StringBuffer vBuf = new StringBuffer(hGetJeuFcSpace().length() + 48);
    vBuf.append('/').append(fItemType.hGetWorkspace().hGetCodeWorkspace()).append('/');
    HQCode.hBuildURL(vBuf, hGetJeuFcSpace(), hGetJeuFcCode());
    return vBuf.toString();
  }

  @Override
  public void wLinkModules() {
    // With no class name, or when loading fails, fClassGenerator stays null and the default below
    // applies; load failures and loaded classes that are not IGenerator are recorded as compile
    // problems.
    if (fIhmGenerator!=null && fIhmGenerator.length() > 0) {
      try {
        // Throwable is caught so that linkage errors from loading the class are reported as well
        // as a missing class.
        fClassGenerator = Class.forName(fIhmGenerator); 
      } catch (Throwable e) {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.genpresc.generatornotfound", "La classe générateur '"+fIhmGenerator+"' définie dans le module '" + hGetCodeModule() + "' est introuvale.", HLogMgr.hGetMessage(e).hGetString()));
      }
      if (fClassGenerator!=null && !IGenerator.class.isAssignableFrom(fClassGenerator)) {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.genpresc.classerror", "La classe '"+fIhmGenerator+"' définie dans le module '" + hGetCodeModule() + "' n'est pas de type générateur.", null));
      }
    }
    if (fClassGenerator==null) {
      fClassGenerator = HGenerateurMultiSupport.class; 
    }
    fUriIhm = xGetUriIhm();
    HMemoryMgr.hRegisterMemoryOwner(this);
  }

  public long hFreeMemory(int pPriority) throws Exception {
    long vResult = 0L;
    // Keeps at most 10 - pPriority generators, dropping from the top of the stack, and counts
    // 200000 per generator dropped. Example: priority 3 with 9 pooled gives vNbMax 7, so indices 8
    // and 7 go and the result is 400000; priority 10 or more empties the pool.
    int vNbMax = 10 -pPriority;
    synchronized(fPoolGenerators){
      for(int i = fPoolGenerators.size() - 1; i >= vNbMax; i--) {
        fPoolGenerators.remove(i);
        vResult+=200000L;
      }
    }
    return vResult;
  }

  public void wRemove() {
    // Undoes the registration made in wLinkModules.
    HMemoryMgr.hUnregisterMemoryOwner(this);
  }

}
