/*
 * Describes one resource identified by key, language and version, optionally bound to a file path,
 * and resolves it through its manager when no file is bound. getAvailableRes returns itself once a
 * file is set, and otherwise asks the manager to search, filling an empty language or undefined
 * version from the caller's defaults. getLocalFile may copy a file that lives outside the default
 * filesystem into the manager's extraction area, caching that copy per instance. Equality and
 * hashing use key, language and version only, so neither the bound file nor the API flag affects
 * them.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.fw.initapp.ScVersion;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Res implements IRes {

  /**
   * Si true, les ressources sont toujours désarchivées
   * afin de garantir que getLocalFile retourne un chemin du filesystem par défaut.
   */
  public static boolean sApiFileForAll = false;

  protected final ResMgrBase fResMgr;

  @NotNull
  protected final String fKey;

  @NotNull
  protected final String fLang;

  /**
   * Per-instance counterpart of sApiFileForAll; either one turns on extraction in getLocalFile.
   */
  protected boolean fApiFile;

  @NotNull
  protected final ScVersion fVersion;

  protected Path fFile;

  /**
   * Copy on the default filesystem, set by getLocalFile under the instance lock and then returned
   * on every later call; setFile leaves it untouched.
   */
  protected Path fExtractedFile;

  protected Res(ResMgrBase pResMgr, String pKey, String pLang, String pVersion) {
    this(pResMgr, pKey, pLang, new ScVersion(pVersion), null);
  }
  protected Res(ResMgrBase pResMgr, String pKey, String pLang, ScVersion pVersion) {
    this(pResMgr, pKey, pLang, pVersion, null);
  }
  protected Res(ResMgrBase pResMgr, String pKey, String pLang, ScVersion pVersion, Path pFile) {
    if(pKey == null || pKey.length() == 0) throw new IllegalArgumentException("Null res key not allowed.");
    fResMgr = pResMgr;
    fKey = pKey;
    // A null or empty language becomes the literal "", which getPathId, writeXml, toString and
    // getAvailableRes test by identity.
    fLang = (pLang == null || pLang.length() == 0) ? "" : pLang;
    // A null version becomes UNDEFINED_VERSION, so fVersion is never null; otherwise the result of
    // lock() is stored.
    fVersion = pVersion != null ? pVersion.lock() : ScVersion.UNDEFINED_VERSION;
    fFile = pFile;
  }


  @Override
  public IRes getAvailableRes() {
    if(fFile != null) return this;
    else return fResMgr.searchLocalRes(fKey, fLang, fVersion, fVersion);
  }

  @Override
  public IRes getAvailableRes(String pDefaultLang, ScVersion pDefaultVersion) {
    if(fFile != null) return this;
    else {
      // An own defined version always wins, and the default is used only when it is given and the
      // own version is undefined; the chosen version is passed as both search arguments.
      ScVersion vVersion = pDefaultVersion != null && fVersion.isUndefined() ? pDefaultVersion : fVersion;
      return fResMgr.searchLocalRes(fKey, fLang == "" ? pDefaultLang : fLang, vVersion, vVersion);
    }
  }

  @Override
  public Path getLocalFile() {
    if(fApiFile || sApiFileForAll) {
      // Extraction happens only when a file is bound and sits on a filesystem other than the
      // default one; otherwise fFile is returned as is.
      if(fFile != null && fFile.getFileSystem() != FileSystems.getDefault()) {
        synchronized(this) {
          if(fExtractedFile == null) {
            Path vParent = fResMgr.getExtractedRoot().resolve(getPathId());
            Path vTarget = vParent.resolve(fFile.getFileName().toString());
            FileTime vTargetTime = getTime(vTarget);
            FileTime vSrcTime = getTime(fFile);
            // The copy is redone when the target is missing (null time) or its modification time
            // differs from the source; equal times reuse the existing copy.
            if (vTargetTime == null || !vTargetTime.equals(vSrcTime)) {
              try {
                if (vTargetTime != null) {
                  PathUtils.deletePath(vTarget);
                } else {
                  Files.createDirectories(vParent);
                }
                PathUtils.copyPath(fFile, vTarget);
                // Putting the source time on the copy lets a later check, even from a fresh
                // instance, find equal times and skip copying.
                Files.setLastModifiedTime(vTarget, vSrcTime);
              } catch(Throwable e) {
                // On any failure the whole per-resource directory is removed, so no partial copy
                // is reused, and the error is rethrown wrapped.
                PathUtils.deletePath(vParent, false);
                throw TunneledException.wrap(e);
              }
            }
            fExtractedFile = vTarget;
          }
          return fExtractedFile;
        }
      }
    }
    return fFile;
  }

  @Override
  @Nullable
  public Path getPath() {
    return fFile;
  }

  /**
   * Returns null instead of throwing when the time cannot be read, which getLocalFile treats as a
   * missing target.
   */
  protected FileTime getTime(Path pPath) {
    try {
      return Files.getLastModifiedTime(pPath);
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Names the extraction directory: key img with language fr gives img~fr~ followed by the
   * version's string form, and without a language img~ followed by the version.
   */
  protected String getPathId() {
    if(fLang == "") {
      return fKey+"~"+fVersion;
    } else {
      return fKey+"~"+fLang+"~"+fVersion;
    }
  }

  @Override
  public String getLang() {
    return fLang;
  }

  @Override
  public String getKey() {
    return fKey;
  }

  @Override
  public ScVersion getVersion() {
    return fVersion;
  }

  public boolean isApiFile() {
    return fApiFile;
  }

  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    // Writes an empty res element, leaving out version and lang when they hold the constructor's
    // defaults.
    pWriter.writeStartTag("res");
    pWriter.writeAttribute("key", fKey);
    if(!fVersion.isUndefined()) {
      pWriter.writeAttribute("version", fVersion.toString());
    }
    if(fLang != "") {
      pWriter.writeAttribute("lang", fLang);
    }
    pWriter.writeEndEmptyTag();
  }

  public IResMgr getResMgr() {
    return fResMgr;
  }

  @Override
  public IRes installRes(Path pSrc) {
    return fResMgr.installRes(this, pSrc);
  }

  public void setFile(Path pFile) {
    fFile = pFile;
  }

  public void setApiFile(boolean pApiFile) {
    fApiFile = pApiFile;
  }

  @Override
  public boolean equals(Object pObj) {
    if(!(pObj instanceof Res)) return false;
    Res vOther = (Res) pObj;
    return fKey.equals(vOther.getKey()) && fLang.equals(vOther.getLang()) && fVersion.equals(vOther.getVersion());
  }

  @Override
  public int hashCode() {
    // Sums the three component hashes, matching equals on key, language and version.
    return fKey.hashCode() + fLang.hashCode() + fVersion.hashCode();
  }

  @Override
  public String toString() {
    return fKey + (fLang != "" ? " " + fLang + " " : "") + " (" + fVersion + ")"; 
  }
}
