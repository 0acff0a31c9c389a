/*
 * Answers a WebDAV OPTIONS request with headers only: no-cache headers, the DAV version and an
 * Allow list built from one boolean flag per HTTP method. The Allow string is cached in fAllow and
 * built lazily on the first hExecute. Each hSetXXX method flag setter and hUpdateForNullRessource
 * clear that cache, so the next execution rebuilds the list from the current flags. Setters return
 * this, so a configuration can be chained and a configured instance copied with hClone.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contient le résultat d'une requete Webdav.
 */
public class WResultatOptions implements IHPageResultatServlet, Cloneable{

  /**
   * Checked at the end of hExecute so that the trace line is only built when tracing is active.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatOptions.class.getName(), "Trace les r\u00e9sultats d'une requ\u00eate Webdav 'OPTIONS'.");
  
  /**
   * Sent unchanged as the DAV header; the setter's Javadoc says to use DAVVERSION_2 when lock and
   * unlock are handled.
   */
  public static final String DAVVERSION_1 = "1";
  public static final String DAVVERSION_2 = "1,2";

  protected String fDavVersion = DAVVERSION_1;

  protected String fContentLocation = null;
  /**
   * Cached Allow header value; null means it must be rebuilt by xBuildAllow before it is sent.
   */
  protected String fAllow = null;  
  
  protected boolean fOPTIONS = true;
  protected boolean fGET = true;
  protected boolean fHEAD = true;
  protected boolean fPOST = true;
  protected boolean fDELETE = true;
  protected boolean fTRACE = true;
  protected boolean fPROPFIND = true;
  protected boolean fPROPPATCH = true;
  protected boolean fCOPY = true;
  protected boolean fMOVE = true;
  protected boolean fPUT = true;
  protected boolean fMKCOL = true;
  /**
   * LOCK and UNLOCK start false, so the default Allow list omits them, consistent with the default
   * DAV version "1".
   */
  protected boolean fLOCK = false;
  protected boolean fUNLOCK = false;
  
  /**
   * Version dav 1 par défaut.
   */
  public WResultatOptions() {
  }
  
  /**
   * @param pDavVersion : Version Dav, par défaut : 1.
   */
  public WResultatOptions(String pDavVersion) {
    fDavVersion = pDavVersion;
  }

  /**
   * @see com.velvevo.i.co.pages.IHPageResultatServlet#hExecute(com.velvevo.m.co.dialog.IHDialog, HttpServletRequest, HttpServletResponse)
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pCtxExecution, HttpServletResponse pCtxReponse) throws Exception {
    pCtxReponse.addHeader("Cache-Control", "no-cache");
    pCtxReponse.addHeader("Expires", "0");
    pCtxReponse.addHeader("Content-Type", "text/plain");

    //- Headers des Options=> DAV, Allow
    pCtxReponse.addHeader("DAV", fDavVersion);
    // Lazy build: once computed, fAllow stays until a flag setter resets it to null, so repeated
    // executions reuse the same string.
    if(fAllow == null){
      this.xBuildAllow();
    }
    pCtxReponse.addHeader("Allow", fAllow);
    pCtxReponse.addHeader("MS-Author-Via", "DAV");

    // Logs the values actually sent, including the Allow string just built if it was null.
    if (sTrace.hIsActive()) {
      HLogMgr.hPublishTrace("Options response - DAV : " + fDavVersion + "  - Allow : " + fAllow);
    }
  }

  /**
   * Construit le header 'allow'
   */
  protected void xBuildAllow() {
    // Methods are appended in this fixed order, not field order (TRACE comes before HEAD), each
    // followed by a comma.
    final StringBuffer allow = new StringBuffer(100);
    if(fOPTIONS) allow.append("OPTIONS,");
    if(fGET) allow.append("GET,");
    if(fTRACE) allow.append("TRACE,");
    if(fHEAD) allow.append("HEAD,");
    if(fPOST) allow.append("POST,");
    if(fDELETE) allow.append("DELETE,");
    if(fPROPFIND) allow.append("PROPFIND,");
    if(fPROPPATCH) allow.append("PROPPATCH,");
    if(fCOPY) allow.append("COPY,");
    if(fMOVE) allow.append("MOVE,");
    if(fPUT) allow.append("PUT,");
    if(fMKCOL) allow.append("MKCOL,");
    if(fLOCK) allow.append("LOCK,");
    if(fUNLOCK) allow.append("UNLOCK,");
    // Guards the case where every flag is false, giving an empty Allow value. Example: only
    // OPTIONS and GET true gives "OPTIONS,GET," and then "OPTIONS,GET".
    if(allow.length() > 0) {
      //Supprime la virgule à la fin de la chaine
      allow.setLength(allow.length() - 1);
    }

    fAllow = allow.toString();
  }
  
  //----------------  Public interface: Généralités  -----------------//

  
  public WResultatOptions hClone(){
    // Object.clone copies the fields one by one; all of them are primitives or immutable Strings,
    // so the copy's flags can change without affecting this instance. The cached fAllow is copied
    // too and stays valid because the flags are copied with it.
    try {
      return (WResultatOptions)this.clone();
    } catch (Exception e) {
    }
    // Reached only if clone throws; the caller then gets null.
    return null;
  }
  
  public String hGetDavVersion() {
    return fDavVersion;
  }

  /**
   * Defini le numéro de version Webdav à retourner : 1 par défaut. (DAVVERSION_1) 
   * Mettre DAVVERSION_2 = '1,2'si le lock/unlock est géré.
   * @param pDavVersion
   * @return this
   */
  public WResultatOptions hSetDavVersion(String pDavVersion) {
    // Does not clear fAllow, since the Allow list does not depend on the DAV version.
    fDavVersion = pDavVersion;    
    return this;
  }

  /**
   * ContentLocation, par défaut : null.
   * @return String
   */
  public String hGetContentLocation() {
    return fContentLocation;
  }

  /**
   * ContentLocation, par défaut : null.
   * @param pContentLocation
   * @return this
   */
  public WResultatOptions hSetContentLocation(String pContentLocation) {
    fContentLocation = pContentLocation;
    return this;
  }

  
  //----------------  Public interface: Allow  -----------------//
  

  public boolean hIsCOPY() {
    return fCOPY;
  }

  public boolean hIsDELETE() {
    return fDELETE;
  }

  public boolean hIsGET() {
    return fGET;
  }

  public boolean hIsHEAD() {
    return fHEAD;
  }

  public boolean hIsLOCK() {
    return fLOCK;
  }

  public boolean hIsMKCOL() {
    return fMKCOL;
  }

  public boolean hIsMOVE() {
    return fMOVE;
  }

  public boolean hIsOPTIONS() {
    return fOPTIONS;
  }

  public boolean hIsPOST() {
    return fPOST;
  }

  public boolean hIsPROPFIND() {
    return fPROPFIND;
  }

  public boolean hIsPROPPATCH() {
    return fPROPPATCH;
  }

  public boolean hIsPUT() {
    return fPUT;
  }

  public boolean hIsTRACE() {
    return fTRACE;
  }

  public boolean hIsUNLOCK() {
    return fUNLOCK;
  }

  /**
   * Clearing fAllow first keeps the cached header in step with the flags; every flag setter below
   * follows the same pattern.
   */
  public WResultatOptions hSetCOPY(boolean pCOPY) {
    fAllow = null;
    fCOPY = pCOPY;
    return this;
  }

  public WResultatOptions hSetDELETE(boolean pDELETE) {
    fAllow = null;
    fDELETE = pDELETE;
    return this;
  }
  
  public WResultatOptions hSetGET(boolean pGET) {
    fAllow = null;
    fGET = pGET;
    return this;
  }

  public WResultatOptions hSetHEAD(boolean pHEAD) {
    fAllow = null;
    fHEAD = pHEAD;
    return this;
  }

  public WResultatOptions hSetLOCK(boolean pLOCK) {
    fAllow = null;
    fLOCK = pLOCK;
    return this;
  }

  public WResultatOptions hSetMKCOL(boolean pMKCOL) {
    fAllow = null;
    fMKCOL = pMKCOL;
    return this;
  }

  public WResultatOptions hSetMOVE(boolean pMOVE) {
    fAllow = null;
    fMOVE = pMOVE;
    return this;
  }

  public WResultatOptions hSetOPTIONS(boolean pOPTIONS) {
    fAllow = null;
    fOPTIONS = pOPTIONS;
    return this;
  }

  public WResultatOptions hSetPOST(boolean pPOST) {
    fAllow = null;
    fPOST = pPOST;
    return this;
  }

  public WResultatOptions hSetPROPFIND(boolean pPROPFIND) {
    fAllow = null;
    fPROPFIND = pPROPFIND;
    return this;
  }

  public WResultatOptions hSetPROPPATCH(boolean pPROPPATCH) {
    fAllow = null;
    fPROPPATCH = pPROPPATCH;
    return this;
  }

  public WResultatOptions hSetPUT(boolean pPUT) {
    fAllow =  null;
    fPUT = pPUT;
    return this;
  }

  public WResultatOptions hSetTRACE(boolean pTRACE) {
    fAllow =  null;
    fTRACE = pTRACE;
    return this;
  }
  
  public WResultatOptions hSetUNLOCK(boolean pUNLOCK) {
    fAllow = null;
    fUNLOCK = pUNLOCK;
    return this;
  }
  
  /**
   * Mets à jour les méthodes disponibles quand on veut créer un noeud dans un dossier
   * GET, PROPFIND, HEAD, PROPPATCH, COPY, DELETE, MOVE, TRACE à faux
   * OPTIONS, MKCOL, PUT à vrai
   * @return this
   */
  public WResultatOptions hUpdateForNullRessource(){
    // Sets the methods that make sense on a path with no resource yet (create with MKCOL or PUT).
    // POST, LOCK and UNLOCK keep their current values because they are not assigned here.
    fAllow =  null;
    fCOPY = false;
    fDELETE = false;
    fGET = false;
    fHEAD = false;
    fMKCOL = true;
    fMOVE = false;
    fOPTIONS = true;
    fPROPFIND = false;
    fPROPPATCH = false;
    fPUT = true;
    fTRACE = false;
    return this;
  }

}
