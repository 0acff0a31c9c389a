/*
 * Represents a resource offered by the remote catalogue, built from one VersionDef that supplies
 * its key, title, version and download details. The local copy is found through the manager's
 * searchLocalRes and then cached in fFile. install shares the manager's fListCurrentInstalls list,
 * locked while in use, so one installer per key and version is reused by concurrent callers. That
 * installer runs either in the calling thread or on a new thread. listDescriptionSince filters the
 * definition's Feature and Bug entries down to the changes that matter between a local version and
 * this one, and both classes write themselves as empty XML elements.
 */
package com.velvevo.s.updt.impl;

import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Ressource associée à une version distante dans le catalogue de la {@link UpdtMgr}.
 * Se base sur un des {@link UpdtProvider.ResDef.VersionDef} du {@link UpdtProvider.ResDef} associé au {@link UpdtProvider}.
 */
public class UpdtRes extends UpdtResLocal {
  /**
   * fVersion holds the VersionDef itself, which is what lets getVersionDef cast it back and reach
   * the manager, the download URL and the change list.
   */
  protected UpdtRes(UpdtProvider.ResDef.VersionDef iVersion) {
    fVersion = iVersion;
    fKey = iVersion.getKey();
    fTitle = iVersion.getTitle();
  }

  @Override
  public String getTitleRes(){
    return fTitle;
  }

  @Override
  public boolean isLocallyAvailable() {
    // A file found once stays cached in fFile, so later calls skip the manager lookup; nothing
    // here clears it.
    if(fFile != null) return true;
    UpdtMgr updtMgr = getVersionDef().getUpdtMgr();
    // On ne regarde que la version exacte.
    IUpdtRes res = updtMgr.searchLocalRes(fKey, fVersion, fVersion);
    if(res != null) {
      fFile = res.getLocalFile();
      return true;
    }
    return false;
  }

  @Override
  public IUpdtResInstaller install(boolean iWait, boolean iReplaceContent) {
    // The list is shared across resources of the manager and also serves as the lock; installer
    // phases are 1 download, 2 install, 3 done, 4 failed.
    List listInstallers = getVersionDef().getUpdtMgr().fListCurrentInstalls;
    boolean doInstall = true;
    UpdtResInstaller installer = null;
    synchronized (listInstallers){
      for (Iterator iter = listInstallers.iterator(); iter.hasNext(); ) {
        UpdtResInstaller currentInstaller = (UpdtResInstaller) iter.next();
        // Finished or failed installers are pruned during the scan, but the current element is
        // still compared below, so a phase 3 installer for this resource can be returned as it is
        // removed.
        if(currentInstaller.fPhase >= 3) {
          iter.remove();
        }
        // Any matching installer except a failed one is reused; without iWait, or once it is done,
        // it is returned at once, otherwise the caller polls it below.
        if(    currentInstaller.fRes.fKey.equals(fKey)
            && currentInstaller.fRes.fVersion.equals(fVersion)
            && currentInstaller.fPhase != 4 ) {
          if(!iWait || currentInstaller.fPhase == 3) return currentInstaller;
          installer = currentInstaller;
          doInstall = false;
          break;
        }
      }
      // When the exact version is already local and no replacement is asked, null is returned,
      // even if a matching installer was found and the caller meant to wait for it.
      if(!iReplaceContent) {
        if(isLocallyAvailable()) return null ;
      }
      // Adding the new installer before leaving the lock lets a concurrent call for the same key
      // and version find it instead of starting a second download.
      if(doInstall) {
        installer = new UpdtResInstaller(this);
        listInstallers.add(installer);
      }
    }
    if(iWait){
      if(doInstall) {
        installer.fReplace = iReplaceContent;
        // fReplace must be set before run, which then blocks this thread until phase 3 or 4.
        installer.run();
      } else {
        // Polls every 100 ms; phases 3 and 4 both end the wait, so a failed shared install also
        // returns its installer.
        while (installer.fPhase < 3) {
          try {
            Thread.sleep(100);
          } catch (Exception t) {
          }
        }
      }
    } else {
      installer.fReplace = iReplaceContent;
      // The installer is returned while the thread runs, so callers follow progress through
      // getCurrentPhase and evalRealeased.
      new Thread(installer).start();
    }
    return installer;
  }
  
  @Override
  public File getLocalFile() {
    // Called for its side effect of filling fFile from the manager's local search.
    isLocallyAvailable();
    return fFile;
  }

  protected final UpdtProvider.ResDef.VersionDef getVersionDef(){
    return (UpdtProvider.ResDef.VersionDef)fVersion;
  }
  
  /**
   * A Feature is kept when isNew(iLocalVersion, fVersion) holds. A Bug is kept only when
   * isNew(fVersion, UNDEFINED_VERSION) is false and it was not resolved up to the local version.
   * If it is still unresolved through this version it is kept, otherwise only when not new in that
   * range. A null description list yields an empty list.
   */
  public List listDescriptionSince(UpdtVersion iLocalVersion) {
    List listChanges = new ArrayList();
    List listDescription = getVersionDef().getListDesc();
    if(listDescription!=null){
      for(int i = 0 ; i < listDescription.size() ; i++){
        Feature description = (Feature)listDescription.get(i);
        if(description instanceof Bug) {
          if(!description.isNew(fVersion, UpdtVersion.UNDEFINED_VERSION)) {
            if(!((Bug)description).isResolved(UpdtVersion.UNDEFINED_VERSION, iLocalVersion)) {
              if(!((Bug)description).isResolved(iLocalVersion, fVersion)) {
                if(((Bug)description).fResolvedSince != null) {
                  // The copy drops fResolvedSince, so a bug still open up to this version is not
                  // shown with its later resolution version.
                  listChanges.add(((Bug)description).getBugNotResolved());
                } else {
                  listChanges.add(description);
                }
              } else if(!description.isNew(iLocalVersion, fVersion)) listChanges.add(description);
            }
          }
        } else if(description.isNew(iLocalVersion, fVersion)) {
          listChanges.add(description);
        }
      }
    }
    return listChanges;
  }

  /** Un item de description des changements.
   */
  public static class Feature {
    protected String fText = null;
    protected String fSince = null;

    /**
     * The since attribute is written only when set; text is always written.
     */
    protected void writeXml(IHXmlWriter iWriter) throws Exception {
      iWriter.hWriteStartTag("feature");
      if(fSince != null) iWriter.hWriteAttribut("since", fSince); 
      iWriter.hWriteAttribut("text", fText); 
      iWriter.hWriteEndEmptyTag();
    }

    public String getSince(){
      return fSince;
    }
  
    public String getText(){
      return fText;
    }

    /** Indique si la {@link Feature} est nouvelle SINCE par rapport au couple {@link UpdtVersion} spécifié
     * @param version Version de MAJ
     * @param versionMax Version max de MAJ 
     */
    public boolean isNew(UpdtVersion version, UpdtVersion versionMax) {
       // A null or empty fSince counts as new for any range; otherwise a since version that is a
       // prefix of version is not new, and the rest depends on isContainedIn(versionMax, version).
       if(fSince != null && fSince.length() != 0) {
        UpdtVersion feature = new UpdtVersion(fSince);
        if(feature.isPrefixOf(version)) return false;
        return feature.isContainedIn(versionMax, version);
      }
      return true;
    }
  }

  public static class Bug extends Feature {
    protected String fResolvedSince = null;

    /**
     * @return La version dans laquele le Bug a été corrigé. null si inconnu
     */
    public String getResolvedSince() {
      // An empty string is reported as null, the same as unknown.
      if(fResolvedSince == null || fResolvedSince.length() == 0) return null;
      return fResolvedSince;
    }

    /** Indique si le bug est corrigé par rapport au couple {@link UpdtVersion} spécifié.
     */
    public boolean isResolved(UpdtVersion minVersion, UpdtVersion maxVersion) {
      // A bug without a resolution version is never resolved, whatever the range.
      if(fResolvedSince == null || fResolvedSince.length() == 0) return false;
      UpdtVersion resolvedSince = new UpdtVersion(fResolvedSince);
      if(resolvedSince.isPrefixOf(minVersion)) return false;
      return resolvedSince.isContainedIn(maxVersion, minVersion); 
    }

    /**
     * For a bug, fSince is written as existSince, and resolvedSince appears only when set.
     */
    protected void writeXml(IHXmlWriter iWriter) throws Exception {
      iWriter.hWriteStartTag("bug");
      if(fSince != null) iWriter.hWriteAttribut("existSince", fSince); 
      if(fResolvedSince != null) iWriter.hWriteAttribut("resolvedSince", fResolvedSince); 
      iWriter.hWriteAttribut("text", fText); 
      iWriter.hWriteEndEmptyTag();
    }
    
    /**
     * The copy keeps text and since but leaves fResolvedSince null.
     */
    protected Bug getBugNotResolved(){
      Bug bug = new Bug();
      bug.fText = fText;
      bug.fSince = fSince;
      return bug;
    }
  }
}
