/*
 * Describes a resource version offered by an update provider, built from its version definition.
 * It adds lookup of a local copy on first use, installation and a list of changes. install shares
 * the manager's list of current installers under a lock, so a running install of the same key and
 * version is reused rather than started a second time. The installer then runs either in the
 * caller's thread or in a new thread. Feature and Bug entries of the definition are filtered by
 * version range to build the changes since a given version.
 */
package com.velvevo.s.updt.impl;

import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdtRes extends UpdtResLocal{
  
  public static class Feature{
    protected String fText = null;
    protected String fSince = null;
    
    protected void writeXml(IHXmlWriter pWriter) throws Exception{
      pWriter.hWriteStartTag("feature");
      if(fSince!=null) pWriter.hWriteAttribut("since", fSince);
      pWriter.hWriteAttribut("text", fText);
      pWriter.hWriteEndEmptyTag();
    }
    public String getSince(){
      return fSince;
    }
    public String getText(){
      return fText;
    }
    
    /**
     * Returns true when since is null or empty and false when since is a prefix of pFrom;
     * otherwise the answer comes from isContainedIn called with pTo first and pFrom second.
     */
    public boolean isNew(UpdtVersion pFrom, UpdtVersion pTo){
      if(fSince==null||fSince.length()==0){
        return true;
      } else {
        UpdtVersion vVersion = new UpdtVersion(fSince); 
        if(vVersion.isPrefixOf(pFrom)) return false;
        return vVersion.isContainedIn(pTo, pFrom);
      }
    }
  }
  
  public static class Bug extends Feature{
    protected String fResolvedSince = null;
    
    public String getResolvedSince(){
      // An empty resolvedSince is reported as null, so callers test a single case.
      return (fResolvedSince==null||fResolvedSince.length()==0) ? null : fResolvedSince;
    }
    
    /**
     * Same test as isNew but on resolvedSince, except that an absent value means never resolved
     * rather than always true.
     */
    public boolean isResolved(UpdtVersion pFrom, UpdtVersion pTo){
      if(fResolvedSince==null||fResolvedSince.length()==0){
        return false;
      } else {
        UpdtVersion vVersion = new UpdtVersion(fResolvedSince); 
        if(vVersion.isPrefixOf(pFrom)) return false;
        return vVersion.isContainedIn(pTo, pFrom);
      }
    }
    
    protected void writeXml(IHXmlWriter pWriter) throws Exception{
      pWriter.hWriteStartTag("bug");
      if(fSince!=null) pWriter.hWriteAttribut("existSince", fSince);
      if(fResolvedSince!=null) pWriter.hWriteAttribut("resolvedSince", fResolvedSince);
      pWriter.hWriteAttribut("text", fText);
      pWriter.hWriteEndEmptyTag();
    }
    
    /**
     * Retourne une copie du bug sans sa partie resolvedSince
     */
    protected Bug getBugNotResolved(){
      Bug vBug = new Bug();
      vBug.fText=fText;
      vBug.fSince=fSince;
      return vBug;
    }
    
  }
  
  /**
   * fVersion holds the VersionDef itself, which is what getVersionDef later casts back.
   */
  protected UpdtRes(UpdtProvider.ResDef.VersionDef pVersion){
    fVersion = pVersion;
    fKey = pVersion.getKey();
    fTitle = pVersion.getTitle();
  }
  
  public String getTitleRes(){
    return fTitle;
  }
  
  public boolean isLocallyAvailable(){
    // Once found, the file is cached and no further search happens. The manager search passes
    // fVersion as both bounds, so only this exact version is looked up.
    if(fFile!=null) return true;
    IUpdtMgr vMgr = getVersionDef().getUpdtMgr();
    IUpdtRes vResLocal = vMgr.searchLocalRes(fKey, fVersion, fVersion);
    if(vResLocal!=null){
      fFile = vResLocal.getLocalFile();
      return true;
    }
    return false;
  }

  public IUpdtResInstaller install(boolean pSynchron, boolean pReplaceCurrentVersion){
    UpdtMgr vMgr = getVersionDef().getUpdtMgr();
    List vListInstalls = vMgr.fListCurrentInstalls;
    UpdtResInstaller vInstaller;
    boolean vIsNew = true; 
    // The lock covers both the scan and the add, so two callers for the same key and version
    // cannot both add a new installer.
    synchronized (vListInstalls) {
      vInstaller = null;
      // Phases : 3 = installation terminee, 4 = echec
      for (Iterator vIt = vListInstalls.iterator(); vIt.hasNext();) {
        vInstaller = (UpdtResInstaller)vIt.next();
        // Finished and failed installers leave the list here but are still compared below, so a
        // finished match is still returned to the caller.
        if(vInstaller.fPhase>=3) vIt.remove();
        if(vInstaller.fRes.fKey.equals(fKey)&&vInstaller.fRes.fVersion.equals(fVersion)){
          if(vInstaller.fPhase!=4){
            // A synchronous caller that finds a running match waits for it below instead of
            // starting a second install. Any other match that has not failed is returned as is.
            // Failed ones are passed over so that a new attempt can start.
            if(pSynchron&&vInstaller.fPhase!=3){
              vIsNew = false;
              break;
            }
            return vInstaller;
          }
        }
      }
      // Without a replace request, a local copy that is already present means there is nothing to
      // do and null is returned; this also happens when a running match was found.
      if(pReplaceCurrentVersion||!isLocallyAvailable()){
        if(vIsNew){
          vInstaller = new UpdtResInstaller(this);
          vListInstalls.add(vInstaller);
        }
      } else return null;
    }
    if(pSynchron){
      if(vIsNew){
        vInstaller.fReplace = pReplaceCurrentVersion;
        vInstaller.run();
      } else { //TODO Optimiser en wait...notify...
        // Polls every 100 ms until the shared installer has ended, whether it finished or failed.
        while(vInstaller.fPhase<3){
          try {Thread.sleep(100);} catch (Exception ex) {}
        }
      }
    } else {
      vInstaller.fReplace = pReplaceCurrentVersion;
      new Thread(vInstaller).start();
    }
    return vInstaller;
  }
  
  public File getLocalFile(){
    // Triggers the lookup so that fFile is filled whenever a local copy exists.
    isLocallyAvailable();
    return fFile;
  }
  
  final protected UpdtProvider.ResDef.VersionDef getVersionDef() {
    return (UpdtProvider.ResDef.VersionDef)fVersion;
  }


  public List listDescriptionSince(UpdtVersion pFromVersion) {
    List vList = new ArrayList();
    List vDescriptions = getVersionDef().getListDesc(); 
    if(vDescriptions!=null){
      for(int i = 0; i < vDescriptions.size(); i++){
        Feature vFeature = (Feature)vDescriptions.get(i);
        if(vFeature instanceof Bug){
          // Per isNew and isResolved, the first test drops bugs that appear after this version or
          // that were already resolved by pFromVersion. The next branch keeps a bug resolved in
          // the span only if it was not also new in it, since a bug that appeared and was fixed in
          // between was never seen.
          if(vFeature.isNew(fVersion, UpdtVersion.UNDEFINED_VERSION)||((Bug)vFeature).isResolved(UpdtVersion.UNDEFINED_VERSION, pFromVersion)){
            // Bug hors intervalle (apparu apres ou resolu avant)
          } else if(((Bug)vFeature).isResolved(pFromVersion, fVersion)){
            // Bug resolu dans large
            if(!vFeature.isNew(pFromVersion, fVersion)){
              vList.add(vFeature);
            }
          } else {
            // A bug still open at this version but fixed later is copied without resolvedSince, so
            // the list does not show a fix that this version lacks.
            if(((Bug)vFeature).fResolvedSince!=null){
              // Le bug va etre resolu, mais pas ici
              vList.add(((Bug)vFeature).getBugNotResolved());
            } else {
              // Les bugs a priori
              vList.add(vFeature);
            }
          }
        } else if(vFeature.isNew(pFromVersion, fVersion)){
          // Les nouveautes
          vList.add(vFeature);
        } 
      }
    }
    return vList;
  }
}
