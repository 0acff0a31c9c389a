package com.velvevo.s.updt.impl;

import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResBug;
import com.velvevo.s.updt.IUpdtResFeature;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;
import com.velvevo.serializer.simple.IXmlWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * un service installe des ressources (de type programme d'install ou bibliotheque ou bundle ou ...)
 * Les ressources sont facultellement compressees.
 *
 */
public class UpdtRes extends UpdtResLocal {


  public static class Feature implements IUpdtResFeature {

    protected String fText = null;
    protected String fSince = null;

    protected void writeXml(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag("feature");
      // The since attribute is left out when unset, and isNew then treats the feature as new.
      if (fSince != null)
        pWriter.writeAttribute("since", fSince);
      pWriter.writeAttribute("text", fText);
      pWriter.writeEndEmptyTag();
    }

    /* (non-Javadoc)
     * @see com.velvevo.s.updt.IUpdtResFeature#getSince()
     */
    @Override
    public String getSince() {
      return fSince;
    }

    /**
     * @see com.velvevo.s.updt.IUpdtResFeature#getText()
     */
    @Override
    public String getText() {
      return fText;
    }

    /**
     * Indique si la nouveaute est apparue entre les versions du couple (pFrom, pTo)
     */
    @Override
    public boolean isNew(UpdtVersion pFrom, UpdtVersion pTo) {
      // A feature with no since value counts as new for every version pair.
      if ((fSince == null) || (fSince.length() == 0))
        return true;
      UpdtVersion vVersion = new UpdtVersion(fSince);
      // A feature already present in pFrom is never new.
      if (vVersion.isPrefixOf(pFrom))
        return false;
      return vVersion.isContainedIn(pTo, pFrom);
    }
  }

  public static class Bug extends Feature implements IUpdtResBug {

    /**
     * A null or empty value means the bug is still open.
     */
    protected String fResolvedSince = null;

    /* (non-Javadoc)
     * @see com.velvevo.s.updt.IUpdtResBug#getResolvedSince()
     */
    @Override
    public String getResolvedSince() {
      // An empty value is returned as null so callers test for null only.
      if ((fResolvedSince == null) || (fResolvedSince.length() == 0))
        return null;
      return fResolvedSince;
    }

    /**
     * Indique si le bug est resolu/n'existe plus entre les version du couple (pFrom, pTo), ex : (0.9.2, 0.9.10)
     */
    @Override
    public boolean isResolved(UpdtVersion pFrom, UpdtVersion pTo) {
      if ((fResolvedSince == null) || (fResolvedSince.length() == 0))
        return false;
      UpdtVersion vVersion = new UpdtVersion(fResolvedSince);
      if (vVersion.isPrefixOf(pFrom))
        return false;
      return vVersion.isContainedIn(pTo, pFrom);
    }


    @Override
    protected void writeXml(IXmlWriter pWriter) throws Exception {
      // Unlike a feature, a bug writes its since value as existSince.
      pWriter.writeStartTag("bug");
      if (fSince != null)
        pWriter.writeAttribute("existSince", fSince);
      if (fResolvedSince != null)
        pWriter.writeAttribute("resolvedSince", fResolvedSince);
      pWriter.writeAttribute("text", fText);
      pWriter.writeEndEmptyTag();
    }

    /**
     * This copy drops fResolvedSince so the bug is listed as still open.
     */
    protected IUpdtResBug getBugNotResolved() {
      Bug vBug = new Bug();
      vBug.fText = fText;
      vBug.fSince = fSince;
      return vBug;
    }

  }

  /**
   * Instancie une nouvelle ressource de mise a jour.
   *
   * @param pVersion la definition de la version de la ressource
   */
  protected UpdtRes(UpdtProvider.ResDef.VersionDef pVersion) {
    super();
    fVersion = pVersion;
    fKey = pVersion.getKey();
    fTitle = pVersion.getTitle();
  }


  @Override
  public String getTitleRes() {
    return fTitle;
  }

  @Override
  public boolean isLocallyAvailable() {
    if (fFile != null)
      return true;
    IUpdtMgr vMgr = getVersionDef().getUpdtMgr();
    // The same version is passed as both bounds, so only an exact version match is reused, and its
    // file is cached in fFile.
    IUpdtRes vResLocal = vMgr.searchLocalRes(fKey, fVersion, fVersion);
    if (vResLocal != null) {
      fFile = vResLocal.getLocalFile();
      return true;
    }
    return false;
  }

  @Override
  public IUpdtResInstaller install(boolean pSynchron, boolean pReplaceCurrentVersion) {
    UpdtMgr vMgr = getVersionDef().getUpdtMgr();
    UpdtResInstaller vInstall;
    List vListInstalls = vMgr.fListCurrentInstalls;
    UpdtResInstaller vInstaller = null;
    boolean vIsNew = true;
    // The scan and the add share one lock so two concurrent calls cannot both create an installer
    // for the same key and version.
    synchronized (vListInstalls) {
      for (Iterator vIt = vListInstalls.iterator(); vIt.hasNext();) {
        vInstall = (UpdtResInstaller) vIt.next();
        // phases 3 (termine) et 4 (echec) : l'installeur n'est plus en cours
        if (vInstall.fPhase >= 3)
          vIt.remove();
        if (vInstall.fRes.fKey.equals(fKey) && vInstall.fRes.fVersion.equals(fVersion) && (vInstall.fPhase != 4)) {
          // vInstall est en cours
          if (!pSynchron || (vInstall.fPhase == 3))
            return vInstall;
          vIsNew = false;
          vInstaller = vInstall;
          break;
        }
      }
      // When the resource is already local and no replacement is wanted, null is returned and no
      // installer is created.
      if (!pReplaceCurrentVersion && isLocallyAvailable())
        return null;
      if (vIsNew) {
        // Cree un nouveau installeur
        vInstaller = new UpdtResInstaller(this);
        vListInstalls.add(vInstaller);
      }
    }
    if (pSynchron) {
      if (vIsNew) {
        // Le run est sur ce thread
        vInstaller.fReplace = pReplaceCurrentVersion;
        // Runs on the caller's thread and returns only when the install ends.
        vInstaller.run();
        return vInstaller;
      }
      else {
        // Attend la fin du run du vInstaller existant.
        while (vInstaller.fPhase < 3) {
          try {
            Thread.sleep(100);
          }
          catch (Exception e) {}
        }
        return vInstaller;
      }
    }
    else {
      // Only a new installer gets here, because an existing one was already returned inside the
      // loop.
      vInstaller.fReplace = pReplaceCurrentVersion;
      new Thread(vInstaller).start();
      return vInstaller;
    }
  }

  @Override
  public File getLocalFile() {
    // Fills fFile from a matching local resource, and may still leave it null.
    isLocallyAvailable();
    return fFile;
  }

  final protected UpdtProvider.ResDef.VersionDef getVersionDef() {
    // The constructor always stores a VersionDef in fVersion, so this cast holds for this class.
    return (UpdtProvider.ResDef.VersionDef) fVersion;
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.updt.IUpdtRes#listDescriptionSince(UpdtVersion pFromVersion)
   */
  @Override
  public List listDescriptionSince(/*Depuis quelle version*/UpdtVersion pFromVersion) {
    List vList = new ArrayList();
    List vDescriptions = getVersionDef().getListDesc();
    if (vDescriptions != null) {
      IUpdtResFeature vFeature;
      for (int i = 0; i < vDescriptions.size(); i++) {
        vFeature = (IUpdtResFeature) vDescriptions.get(i);
        if (vFeature instanceof Bug) {
          // filtre pour retourner uniquement les bug sans resolved since
          if (!vFeature.isNew(fVersion, UpdtVersion.UNDEFINED_VERSION) && !((IUpdtResBug) vFeature).isResolved(UpdtVersion.UNDEFINED_VERSION, pFromVersion)) {
            if (!((IUpdtResBug) vFeature).isResolved(pFromVersion, fVersion)) {
              // n'a pas ete resolu depuis pFromVersion et n'apparait pas dans pFromVersion
              if (((Bug) vFeature).fResolvedSince != null) {
                vList.add(((Bug) vFeature).getBugNotResolved());
              }
              else {
                vList.add(vFeature);
              }
            }
            else {
              if (!vFeature.isNew(pFromVersion, fVersion)) {
                vList.add(vFeature);
              }
            }
          }
        }
        else {
          // filtre les nouveautes apres pFromVersion
          if (vFeature.isNew(pFromVersion, fVersion))
            vList.add(vFeature);
        }
      }
    }
    return vList;
  }

}
