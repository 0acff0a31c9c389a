package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * <p>
 * Une instance de HKsp correspond à un gestionnaire des pages Ksp pour un ensemble donné d'objets Ksp....
 * </p>
 * <p>
 * Un objet Ksp est un objet qui se situe entre le "tag" <%coderéférencedelobjet propriétés %>. Son implémentation
 * "code" est stockée dans le bibliothèque (Library) hiérarchiquement la plus élevée (<b>fLibrary</b>).
 * </p>
 * <p>
 * Le chargement des pages se fait au démarrage de l'application ou à la demande d'affichage de la
 * page. A la demande d'affichage d'une page Ksp, le parser remplace les objets Ksp par leur valeur. Par exemple,
 * l'objet [[ sKspPage.hProceedPage("IndexUser.Body",context); ]]
 * </p>
 */
public final class HKsp {

  /**
   * Key under which HKspMgr stores this instance; it also appears in the unknown-page log message.
   */
  private String fCode = null;


  private String fDefaultPath = null;
  private HKspLibrary fLibrary = null;
  
  /**
   * When true, every hProceedPage on an already loaded page checks whether its source file has
   * changed.
   */
  private boolean fControlLastModif = true;
  private boolean fErrorPageWithDevError = true;

  /**
   * Rendered by hProceedPageError. It is located and loaded like any other page code.
   */
  public final static String ERROR_PAGE_CODE = "Admin.Error";
  
  public HKsp(String aCode) {
    fCode = aCode;
    fListPages = new HashMap();
    fListSourcePages = new Hashtable();
  }
  
  public final void hAddPage(String aCodePage) throws Exception{
    // Page codes map to files: dots become separators and the result is appended to fDefaultPath
    // as is, so the path needs its trailing separator. "Admin.Error" gives fDefaultPath +
    // "Admin/Error.htm", then ".html" is tried.
    File aFilePage = new File(fDefaultPath+aCodePage.replace('.',File.separatorChar)+".htm");
    if (!aFilePage.isFile())  aFilePage = new File(fDefaultPath+aCodePage.replace('.',File.separatorChar)+".html");
    if (!aFilePage.isFile())  throw HLogMgr.hNewException("Template Html with name "+aCodePage+" is missing in path :"+fDefaultPath);
    hAddPage(aCodePage,aFilePage);    
  }  
  
  public final void hAddPage(String aCodePage, IWKspPage aExistingSKspPage) throws Exception{
    File aFilePage = new File(fDefaultPath+aCodePage.replace('.',File.separatorChar)+".htm");
    if (!aFilePage.isFile())  aFilePage = new File(fDefaultPath+aCodePage.replace('.',File.separatorChar)+".html");
    if (!aFilePage.isFile())  throw HLogMgr.hNewException("Template Html with name "+aCodePage+" is missing in path :"+fDefaultPath);
    hAddPage(aCodePage,aFilePage,aExistingSKspPage);    
  }  
  
  /**
   * Parses the file into a new page object bound to this Ksp's library. It records the file so
   * that later changes can trigger a reload.
   */
  public final void hAddPage(String aCodePage, File aFilePage) throws Exception {
    HKspParser aParser = new HKspParser();
    XWindowOnSource aWindowOnSource = aParser.hCreateSource(aFilePage);
    WKspObjectParams aDefObjPage = new WKspObjectParams();
    aDefObjPage.hPut("=T",aFilePage.getName());
    aDefObjPage.hPut("=C",aWindowOnSource);
    
    WObjectPage aObjPage = new WObjectPage();
    aObjPage.hSetLibrary(hGetLibrary());
    aObjPage.wInitiate(null,aDefObjPage);
     
    fListSourcePages.put(aCodePage,new XSourcePage(aFilePage));
    xAddPage(aCodePage, aObjPage);
  }

  /**
   * Reuses an existing page object. If it has a library of its own, that library is chained under
   * this Ksp's library, so its entries take priority; otherwise it takes this library. The object
   * is then reinitiated from the new source.
   */
  public final void hAddPage(String aCodePage, File aFilePage, IWKspPage aExistingSKspPage) throws Exception{
    HKspParser aParser = new HKspParser();
    XWindowOnSource aWindowOnSource = aParser.hCreateSource(aFilePage);
    WKspObjectParams aDefObjPage = new WKspObjectParams();
    aDefObjPage.hPut("=T",aFilePage.getName());
    aDefObjPage.hPut("=C",aWindowOnSource);
    
    HKspLibrary aLibrary = aExistingSKspPage.hGetLibrary();
    if (aLibrary != null) {
      aLibrary.hSetFatherLybrary(hGetLibrary());
    }
    else {
      aExistingSKspPage.hSetLibrary(hGetLibrary());
    }
    aExistingSKspPage.wInitiate(null,aDefObjPage);
    
    fListSourcePages.put(aCodePage,new XSourcePage(aFilePage));
    xAddPage(aCodePage, aExistingSKspPage);
  }

  /**
   * @return code
   */
  public final String hGetCode() {
      return fCode;
  }
  
  /**
   * @return chemin par defaut des pages Html du Ksp
   */
  public final String hGetDefaultPath() {
    return fDefaultPath;
  }

  public final HKspLibrary hGetLibrary() {
    if (fLibrary == null) fLibrary = new HKspLibrary(); 
    return fLibrary;
  }
  
  /**
   * Codes not yet loaded are read from disk on first request. A load failure is logged with the
   * page and Ksp codes, then rethrown.
   */
  public final void hProceedPage(String aCodePage, HKspContextPage aContextPage) throws Exception{
    IWKspPage aKspPage = xGetPage(aCodePage);
    if (aKspPage == null)
      try {
        hAddPage(aCodePage);
        aKspPage = xGetPage(aCodePage);
      }
      catch (Exception e) {
        HLogMgr.hAddMessage(e,"The code page "+aCodePage+" is unknnown in the Ksp "+fCode+".");
        throw e; 
      }
    else if (fControlLastModif) {
      // Only pages with a recorded source are checked. A changed file is reparsed into the same
      // page object before rendering.
      XSourcePage aSourcePage = (XSourcePage) fListSourcePages.get(aCodePage);
      if (aSourcePage != null)  {
        if (aSourcePage.xHasModified()) hAddPage(aCodePage, aSourcePage.xGetFile(), aKspPage);
      }
    }
    // Timing is optional. If hProceed throws, hEnd is never reached.
    if (sChronoProceed != null) sChronoProceed.hBegin(aCodePage);    
    aKspPage.hProceed(aContextPage);
    if (sChronoProceed != null) sChronoProceed.hEnd(aCodePage);
  }
  
  /**
   * Never throws. DevError is set, the error page is rendered, and any failure there is only
   * logged.
   */
  public void hProceedPageError(Exception e,HKspContextPage aContextPage) {
    try {
      if (fErrorPageWithDevError)
        aContextPage.hGetUserVars().hAddVar("DevError",HLogMgr.hGetMessage(e).hGetString());
      else
        aContextPage.hGetUserVars().hAddVar("DevError","");
        
      hProceedPage(ERROR_PAGE_CODE,aContextPage);
    }
    catch (Exception e2) {
      HLogMgr.hPublishException(e2);
    }
  }
  
  /**
   * A registered page is reparsed from its recorded file and keeps its object. An unregistered
   * code is looked up under fDefaultPath.
   */
  public final void hReload(String aCodePage) throws Exception{
    if (fListPages.containsKey(aCodePage)) 
    {
      XSourcePage aSourcePage = (XSourcePage) fListSourcePages.get(aCodePage);
      if (aSourcePage == null) throw HLogMgr.hNewException("Cette page a été en dehors du ksp, il est impossible de la recharger par le ksp.");
       IWKspPage aKspPage = (IWKspPage) fListPages.get(aCodePage);
      if (aKspPage != null)
        hAddPage(aCodePage,aSourcePage.xGetFile(),aKspPage);
      else
        hAddPage(aCodePage,aSourcePage.xGetFile());
    }
    else 
      hAddPage(aCodePage);
  }  
  
  /**
   * Active ou non le rechargement des pages dont le fichier source a été modifié.
   * @param aControlLastModif <b>fControlLastModif</b>
   */
  public final void hSetControlLastModif(boolean aControlLastModif) {
    fControlLastModif = aControlLastModif;
  }

  /**
   * @param aDefaultPath <b>fDefaultPath</b>
   */
  public final void hSetDefaultPath(String aDefaultPath) {
    fDefaultPath = aDefaultPath;
  }

  public final void hSetErrorPageWithDevError(boolean aErrorPageWithDevError) {
    fErrorPageWithDevError =aErrorPageWithDevError;
  }
  
  /**
   * @param aLibrary <b>fLibrary</b>
   */
  public final void hSetLibrary(HKspLibrary aLibrary) {
    fLibrary = aLibrary;
  }
  
  // ========================================
  // PARTIE PRIVEE
  // ========================================
  private HashMap fListPages = null;
  
  private Hashtable fListSourcePages = null;
  
  // active si != null visualisation des durées d'execution des pages
  public static HChrono sChronoProceed = null ;
  
  /**
   * All additions to the page table go through this synchronized method.
   */
  private final synchronized void xAddPage(String aCodePage, IWKspPage aKspPage) {
    fListPages.put(aCodePage,aKspPage);
  }

  private final synchronized IWKspPage xGetPage(String aCodePage) {
    return (IWKspPage) fListPages.get(aCodePage);
  }
  
  static {
    // The field is registered by name, so renaming sChronoProceed means changing this string too.
    HChronoMgr.hRegister(HKsp.class,"sChronoProceed");
  }
}
