/*
 * Holds a resource's key, version, local file and title. Availability means only that a file is
 * set, while install returns null and listDescriptionSince an empty list. UpdtRes extends it for
 * catalogue entries, overriding availability, installation and the change list.
 */
package com.velvevo.s.updt.impl;

import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class UpdtResLocal implements IUpdtRes {
  protected String fKey = null;
  protected UpdtVersion fVersion = null;
  protected File fFile = null;
  protected String fTitle = null;

  protected UpdtResLocal() {
  }

  public File getLocalFile() {
    return fFile;
  }

  public boolean isLocallyAvailable() {
    if (fFile != null) {
      return true;
    }
    return false;
  }

  public String getKey() {
    return fKey;
  }

  public UpdtVersion getVersion() {
    return fVersion;
  }

  public String getTitleRes() {
    return fTitle;
  }

  /**
   * A null installer here means nothing to install, the same value UpdtRes.install returns when
   * the version is already local.
   */
  public IUpdtResInstaller install(boolean iWait, boolean iReplaceContent) {
    return null;
  }

  public List listDescriptionSince(UpdtVersion iLocalVersion) {
    return Collections.EMPTY_LIST;
  }

  /**
   * Key "a" gives "a(" followed by the version's text and ")".
   */
  public String toString() {
    return fKey + "(" + fVersion + ")";
  }

  public void setTitle(String fTitle) {
    this.fTitle = fTitle;
  }
}
