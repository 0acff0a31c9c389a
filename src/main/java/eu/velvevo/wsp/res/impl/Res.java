/*
 * A resource made of a non-empty key and a locked version, with an optional local content file.
 * Lookups and installs go through the owning ResMgr. getAvailableRes asks it for the same version
 * when the file is missing, and installRes passes this resource and the source to it. writeXml
 * writes the same element and attributes that ResLoader reads.
 */
package eu.velvevo.wsp.res.impl;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;

/**
 * Une ressource.
 */
public class Res implements IRes
{
  protected ResMgr fResMgr;
  
  protected String fKey = null;
  
  protected ScVersion fVersion = null;
  
  protected File fFile = null;
  
  protected Res(ResMgr pResMgr, String pKey, String pVersion)
  {
    this(pResMgr, pKey, new ScVersion(pVersion));
  }
  
  protected Res(ResMgr pResMgr, String pKey, ScVersion pVersion)
  {
    // Only the key is checked. A null version becomes ScVersion.UNDEFINED_VERSION, and any other
    // version is locked.
    if(pKey == null || pKey.length() == 0) throw new IllegalArgumentException("Null res key not allowed.");
    fResMgr = pResMgr;
    fKey = pKey;
    fVersion = pVersion != null ? pVersion.lock() : ScVersion.UNDEFINED_VERSION;
  }
  
  protected Res(ResMgr pResMgr, String pKey, ScVersion pVersion, File pFile)
  {
    this(pResMgr, pKey, pVersion.lock());
    fFile = pFile;
  }
  
  /**
   * The manager gets fVersion as both maximum and minimum, so for a missing 2.1.0 file only
   * another 2.1.0 copy can be found; otherwise the result is null.
   */
  @Override
  public IRes getAvailableRes()
  {
    //Si la ressource a un fichier local et que ce fichier existe, alors c'est elle même
    if(fFile != null && fFile.exists()) return this;
    //sinon on cherche localement une ressource de cette même version
    return fResMgr.searchLocalRes(fKey, fVersion, fVersion);
  }
  
  @Override
  public File getLocalFile()
  {
    return fFile;
  }
  
  @Override
  public String getKey()
  {
    return fKey;
  }
  
  @Override
  public ScVersion getVersion()
  {
    return fVersion;
  }
  
  // Retourne le tag : <res key="[key]" version="[version]"/>
  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception
  {
    pWriter.writeStartTag(ResLoader.TAG_RES);
    pWriter.writeAttribute(ResLoader.TAG_RES_ATT_KEY, fKey);
    pWriter.writeAttribute(ResLoader.TAG_RES_ATT_VERSION, fVersion.toString());
    pWriter.writeEndEmptyTag();
  }
  
  @Override
  public IResMgr getResMgr()
  {
    return fResMgr;
  }
  
  @Override
  public IRes installRes(ISrcNode pSrc) throws Exception
  {
    // The result is a new Res bound to the installed folder, or null if a listener refuses removal
    // of an existing copy.
    return fResMgr.installRes(this, pSrc);
  }
  
  @Override
  public String toString()
  {
    return fKey+" ("+fVersion+")";
  }
  
  protected void setFile(File pFile)
  {
    fFile = pFile;
  }
}
