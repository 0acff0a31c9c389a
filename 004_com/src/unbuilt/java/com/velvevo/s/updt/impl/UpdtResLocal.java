package com.velvevo.s.updt.impl;

import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * un service installe des ressources (de type programme d'install ou bibliotheque ou bundle ou ...)
 * Les ressources sont facultellement compressees.
 *
 */
public class UpdtResLocal implements IUpdtRes {

  /**
   * The key and version together identify a resource, and an install matches on both.
   */
  protected String fKey = null;
  protected UpdtVersion fVersion = null;
  protected File fFile = null;
  protected String fTitle = null;


  protected UpdtResLocal() {
    super();
  }

  /**
   * @see com.velvevo.s.updt.IUpdtRes#getLocalFile()
   */
  @Override
  public File getLocalFile() {
    return fFile;
  }

  /**
   * @see com.velvevo.s.updt.IUpdtRes#isLocallyAvailable()
   */
  @Override
  public boolean isLocallyAvailable() {
    // Here availability depends only on a file already being set; subclasses may look further.
    return (fFile != null);
  }

  /**
   * @see com.velvevo.s.updt.IUpdtRes#getKey()
   */
  @Override
  public String getKey() {
    return fKey;
  }

  /**
   * @see com.velvevo.s.updt.IUpdtRes#getVersion()
   */
  @Override
  public UpdtVersion getVersion() {
    return fVersion;
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.updt.IUpdtRes#getTitleRes()
   */
  @Override
  public String getTitleRes() {
    return fTitle;
  }

  /**
   * @see com.velvevo.s.updt.IUpdtRes#install(boolean, boolean)
   */
  @Override
  public IUpdtResInstaller install(/*Attend il la fin du download ?*/boolean pSynchron, /*Installe quand meme si deja disponible ?*/boolean pReplaceCurrentVersion) {
    // A local resource has nothing to install, so callers must handle null.
    return null;
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.updt.IUpdtRes#listDescriptionSince(UpdtVersion pFromVersion)
   */
  @Override
  public List listDescriptionSince(/*Depuis quelle version*/UpdtVersion pFromVersion) {
    // The shared list is immutable, so callers must not add to it.
    return Collections.EMPTY_LIST;
  }

  @Override
  public String toString() {
    // Gives the key followed by the version in parentheses.
    return fKey + "(" + fVersion + ")";
  }

  @Override
  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

}
