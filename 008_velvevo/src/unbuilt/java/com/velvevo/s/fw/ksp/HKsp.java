package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Ksp are build bij the developper.
 * Each WObjectPage has his own parser. A page is build reading the source once time.
 * Later, all is run in memory.
 * 
 */
public final class HKsp {

  private String fCode = null;
  private HashMap fListPages = null;

  // Map of Key (page Name) -> Value(Source definition)
  private Hashtable fListSourcePages = null;
  private String fDefaultPath = null;
  private HKspLibrary fLibrary = null;
  private boolean fControlLastModif = true;
  private boolean fErrorPageWithDevError = true;
  public static HChrono sChronoProceed = null;

  public final static String ERROR_PAGE_CODE = "Admin.Error";

  static {
    HChronoMgr.hRegister(HKsp.class, "sChronoProceed");
  }

  /**
   * @param pCode
   */
  public HKsp(String pCode) {
    fCode = pCode;
    fListPages = new HashMap();
    fListSourcePages = new Hashtable();
  }

  /**
   * Add a page in the Ksp, search a file with .htm extension following the namePage
   * 
   * @param pPageName Name of page
   * @throws Exception
   */
  public final void hAddPage(String pPageName) throws Exception {
    // The page name maps to a relative path: dots become separators, so "Admin.Error" resolves to
    // fDefaultPath + "Admin/Error.htm" on Unix; fDefaultPath must end with a separator since it is
    // concatenated as is.
    File lFile = new File(fDefaultPath + pPageName.replace('.', File.separatorChar) + ".htm");
    if (!lFile.isFile()) {
      // Falls back to the ".html" extension only when no ".htm" file exists, so ".htm" wins when
      // both are present.
      lFile = new File(fDefaultPath + pPageName.replace('.', File.separatorChar) + ".html");
    }
    if (!lFile.isFile()) { throw HLogMgr.hNewException("Template Html with name " + pPageName + " is missing in path :" + fDefaultPath); }
    hAddPage(pPageName, lFile);
  }

  /**
   * Add a page in the Ksp, search a file with .htm extension following the namePage
   * 
   * @param pPageName Name of page
   * @param pPage Page objet
   * @throws Exception
   */
  public final void hAddPage(String pPageName, IWKspPage pPage) throws Exception {
    File lFile = new File(fDefaultPath + pPageName.replace('.', File.separatorChar) + ".htm");
    if (!lFile.isFile()) {
      lFile = new File(fDefaultPath + pPageName.replace('.', File.separatorChar) + ".html");
    }
    if (!lFile.isFile()) { throw HLogMgr.hNewException("Template Html with name " + pPageName + " is missing in path :" + fDefaultPath); }
    hAddPage(pPageName, lFile, pPage);
  }

  /**
   * Add a page in the library of Ksp from a file
   * 
   * @param pPageName Name of page
   * @param pFile File of the page
   * @throws Exception
   */
  public final void hAddPage(String pPageName, File pFile) throws Exception {
    XWindowOnSource lSource = (XWindowOnSource) new HKspParser().hCreateSource(pFile);
    WKspObjectParams lParams = new WKspObjectParams();
    lParams.hPut("=T", pFile.getName());
    lParams.hPut("=C", lSource);
    WObjectPage lPage = new WObjectPage();
    lPage.hSetLibrary(hGetLibrary());
    lPage.wInitiate(null, lParams);
    // The source file is recorded after initiation succeeds, so a parse failure leaves the
    // previous entry in place for modification checks.
    fListSourcePages.put(pPageName, new XSourcePage(pFile));
    xAddPage(pPageName, lPage);
  }

  /**
   * Add a page in the library of Ksp from a file
   * 
   * @param pPageName Name of page
   * @param pFile File of the page
   * @param pPage Page objet
   * @throws Exception
   */
  public final void hAddPage(String pPageName, File pFile, IWKspPage pPage) throws Exception {
    XWindowOnSource lSource = (XWindowOnSource) new HKspParser().hCreateSource(pFile);
    WKspObjectParams lParams = new WKspObjectParams();
    lParams.hPut("=T", pFile.getName());
    lParams.hPut("=C", lSource);
    // A page that already owns a library keeps it and only chains this Ksp library as its father;
    // otherwise the Ksp library is shared directly.
    HKspLibrary lLib = pPage.hGetLibrary();
    if (lLib != null) {
      lLib.hSetFatherLybrary(hGetLibrary());
    } else {
      pPage.hSetLibrary(hGetLibrary());
    }
    // Re-initiating an existing page object reparses its content in place, which is how a reload
    // keeps the same instance.
    pPage.wInitiate(null, lParams);
    fListSourcePages.put(pPageName, new XSourcePage(pFile));
    xAddPage(pPageName, pPage);
  }

  /**
   * @return String : Code of the Ksp
   */
  public final String hGetCode() {
    return fCode;
  }

  /**
   * @return Path where searching the included files in the page
   */
  public final String hGetDefaultPath() {
    return fDefaultPath;
  }

  /**
   * @return Library
   */
  public final HKspLibrary hGetLibrary() {
    if (fLibrary == null) {
      fLibrary = new HKspLibrary();
    }
    return fLibrary;
  }

  /**
   * Proceed the page
   * 
   * @param pPageName Name of page
   * @param pContext Context
   * @throws Exception
   */
  public final void hProceedPage(String pPageName, HKspContextPage pContext) throws Exception {
    // An unknown page is loaded lazily from fDefaultPath on first request, so any name can trigger
    // a file lookup.
    IWKspPage lPage = xGetPage(pPageName);
    if (lPage == null) {
      try {
        hAddPage(pPageName);
        lPage = xGetPage(pPageName);
      }
      catch (Exception e) {
        HLogMgr.hAddMessage(e, "The code page " + pPageName + " is unknnown in the Ksp " + fCode + ".");
        throw e;
      }
    } else if (fControlLastModif) {
      XSourcePage lSourcePage = (XSourcePage) fListSourcePages.get(pPageName);
      if (lSourcePage != null && lSourcePage.xHasModified()) {
        hAddPage(pPageName, lSourcePage.xGetFile(), lPage);
      }
    }

    // The chrono is only started and stopped on success; an exception from hProceed skips hEnd.
    if (sChronoProceed != null) {
      sChronoProceed.hBegin(pPageName);
    }
    lPage.hProceed(pContext);
    if (sChronoProceed != null) {
      sChronoProceed.hEnd(pPageName);
    }
  }

  /**
   * Renders the "Admin.Error" page with the error text in "DevError", or an empty value when
   * disabled; failures here are only published, never rethrown, to avoid recursing into error
   * handling.
   */
  public void hProceedPageError(Exception pE, HKspContextPage pAPageContext) {
    try {
      if (fErrorPageWithDevError) {
        pAPageContext.hGetUserVars().hAddVar("DevError", HLogMgr.hGetMessage(pE).hGetString());
      } else {
        pAPageContext.hGetUserVars().hAddVar("DevError", "");
      }
      hProceedPage(ERROR_PAGE_CODE, pAPageContext);
    }
    catch (Exception lExError) {
      HLogMgr.hPublishException(lExError);
    }

  }

  /**
   * Reload the page if page is already present
   * 
   * @param pPageName Name of the page
   * @throws Exception
   */
  public final void hReload(String pPageName) throws Exception {
    if (fListPages.containsKey(pPageName)) {
      XSourcePage lSourcePage = (XSourcePage) fListSourcePages.get(pPageName);
      // A page registered in fListPages without a recorded source file cannot be reloaded from
      // this Ksp.
      if (lSourcePage == null) { throw HLogMgr.hNewException("Cette page a été en dehors du ksp, il est impossible de la recharger par le ksp."); }
      IWKspPage lPage = (IWKspPage) fListPages.get(pPageName);
      if (lPage != null) {
        hAddPage(pPageName, lSourcePage.xGetFile(), lPage);
      } else {
        hAddPage(pPageName, lSourcePage.xGetFile());
      }
    } else {
      hAddPage(pPageName);
    }
  }

  /**
   * @param pValue Boolean : If true, control for each proceed call if the page source has changed end reload the page if necessary.
   */
  public final void hSetControlLastModif(boolean pValue) {
    fControlLastModif = pValue;
  }

  /**
   * @param pPath Path where searching the included files in the page
   */
  public final void hSetDefaultPath(String pPath) {
    fDefaultPath = pPath;
  }

  /**
   * @param pValue Boolean : If true, the error page receives the error message in the "DevError" variable.
   */
  public final void hSetErrorPageWithDevError(boolean pValue) {
    fErrorPageWithDevError = pValue;
  }
  /**
   * @param pLibrary Library to set
   */
  public final void hSetLibrary(HKspLibrary pLibrary) {
    fLibrary = pLibrary;
  }

  /**
   * The insertion is synchronized, as are the reads from fListPages in hProceedPage.
   */
  private final synchronized void xAddPage(String pPageName, IWKspPage pPage) {
    fListPages.put(pPageName, pPage);
  }

  private final synchronized IWKspPage xGetPage(String pPageName) {
    return (IWKspPage) fListPages.get(pPageName);
  }
}
