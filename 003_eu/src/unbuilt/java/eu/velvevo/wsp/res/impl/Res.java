/*
 * Holds one resource identity (key, language, version) with an optional bound file. An unbound
 * instance is resolved through the owning ResMgrBase search, with its own version as both bounds.
 * When the bound file lives on a non-default file system, getLocalFile copies it under the
 * manager's extracted root in a folder named by getPathId, and reuses the copy while its
 * modification time matches the source. Equality ignores the file, so bound and unbound instances
 * of the same identity compare equal.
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
   * Global switch that makes getLocalFile extract every file on a non-default file system, not
   * only files flagged as API files.
   */
  public static boolean sApiFileForAll = false;

  protected final ResMgrBase fResMgr;
  @NotNull
  protected final String fKey;
  @NotNull
  protected final String fLang;
  protected boolean fApiFile;
  @NotNull
  protected final ScVersion fVersion;

  protected Path fFile;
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
    // Null and empty both become the DEFAULT_LANG constant itself, which lets the identity checks
    // (==) in this class recognise the default language.
    fLang = pLang == null || pLang.length()==0 ? IRes.DEFAULT_LANG : pLang;
    // A null version becomes UNDEFINED_VERSION, so fVersion is never null.
    fVersion = pVersion != null ? pVersion.lock() :  ScVersion.UNDEFINED_VERSION;
    fFile = pFile;
  }

  @Override
  public IRes getAvailableRes() {
    if(fFile != null) return this;
    return fResMgr.searchLocalRes(fKey, fLang, fVersion, fVersion);
  }

  @Override
  public IRes getAvailableRes(String pDefaultLang, ScVersion pDefaultVersion) {
    if(fFile != null) return this;
    // The caller's defaults fill in only what this resource leaves open: an undefined own version
    // takes pDefaultVersion while a set one is kept, and the default language takes pDefaultLang.
    ScVersion vVersion = pDefaultVersion != null && fVersion.isUndefined() ? pDefaultVersion : fVersion;
    return fResMgr.searchLocalRes(fKey, fLang == IRes.DEFAULT_LANG ? pDefaultLang : fLang, vVersion, vVersion);
  }
  @Override
  public Path getLocalFile() {
    // for api file, extract it in a folder
    if((fApiFile || sApiFileForAll) && fFile != null && fFile.getFileSystem() != FileSystems.getDefault()) {
      synchronized (this) {
        if(fExtractedFile == null) {
          Path vParent = fResMgr.getExtractedRoot().resolve(getPathId());
          Path vTarget = vParent.resolve(fFile.getFileName().toString());
          FileTime vTargetTime = getTime(vTarget);
          FileTime vSrcTime = getTime(fFile);
          // A missing copy (null time) or one whose time differs from the source is copied again;
          // setting the source time on the target makes the next check match.
          if(vTargetTime == null || !vTargetTime.equals(vSrcTime)) {
            try {
              if(vTargetTime != null) PathUtils.deletePath(vTarget);
              else Files.createDirectories(vParent);
              PathUtils.copyPath(fFile, vTarget);
              Files.setLastModifiedTime(vTarget, vSrcTime);
            }catch(Throwable e) {
              // Delete temp extracted dir
              PathUtils.deletePath(vParent, false);
              throw TunneledException.wrap(e);
            }
          }

          // Cached per instance under the lock, so the comparison and copy run at most once for
          // each Res.
          fExtractedFile = vTarget;
        }
        return fExtractedFile;
      }
    }
    return fFile;
  }

  @Override
  @Nullable
  public Path getPath(){
    return fFile;
  }

  /**
   * Null when the file is missing or its time can't be read.
   */
  protected FileTime getTime(Path pPath) {
    try {
      return Files.getLastModifiedTime(pPath);
    }catch(Exception e) {
      return null;
    }
  }

  protected String getPathId() {
    // The language is left out when it is the default; the '~' separators keep key, language and
    // version apart in the folder name.
    if(fLang == IRes.DEFAULT_LANG) return fKey + '~' + fVersion;
    return fKey + '~' + fLang + '~' + fVersion;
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
    pWriter.writeStartTag("res");
    pWriter.writeAttribute("key", fKey);
    // An undefined version and the default language are omitted; ResLoader reads the same tag and
    // attribute names back.
    if(!fVersion.isUndefined()) pWriter.writeAttribute("version", fVersion.toString());
    if(fLang != IRes.DEFAULT_LANG) pWriter.writeAttribute("lang", fLang);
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
    Res vOther = (Res)pObj;
    return fKey.equals(vOther.getKey()) && fLang.equals(vOther.getLang()) && fVersion.equals(vOther.getVersion());
  }

  @Override
  public int hashCode() {
    // Sum of the three fields that equals compares, so equal instances get equal hashes.
    return fKey.hashCode() + fLang.hashCode() + fVersion.hashCode();
  }


  @Override
  public String toString() {
    return fKey + ((fLang != IRes.DEFAULT_LANG) ? (" " + fLang + " ") : "")+ " (" + fVersion + ")";
  }


}
