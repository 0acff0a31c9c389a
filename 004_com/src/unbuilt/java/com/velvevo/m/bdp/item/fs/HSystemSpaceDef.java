/*
 * Holds the settings for one system space: its name, the source server that supplies its content,
 * a description, and three flags. The master, slave and stand-alone workspaces read these values
 * when they mount the space.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcServer;

public class HSystemSpaceDef {
  /**
   * Starts null, but the workspace code calls length() and startsWith("~") on it, so it must be
   * set before a def is mounted; an empty name mounts at the root path "".
   */
  protected String fSpace=null;
  protected ISrcServer fSource=null;
  protected String fDesc=null;
  protected boolean fNeedPreload=true;
  /**
   * True by default; the slave always wraps a read-only source in a rights-restricting front end,
   * while the master and stand-alone do so only when the pRI flag is true.
   */
  protected boolean fReadOnly=true;
  protected boolean fOverwriteMode=false;
  
  public ISrcServer getSource() {
    return fSource;
  }
  public String getSpace() {
    return fSpace;
  }
  public String getDesc() {
    return fDesc;
  }
  public boolean isNeedPreload() {
    return fNeedPreload;
  }
  public boolean isReadOnly() {
    return fReadOnly;
  }
  public boolean isOverwriteMode() {
    return fOverwriteMode;
  }
  public void setNeedPreload(boolean pNeedPreload) {
    fNeedPreload = pNeedPreload;
  }
  public void setReadOnly(boolean pReadOnly) {
    fReadOnly = pReadOnly;
  }
  public void setOverwriteMode(boolean pOverwriteMode) {
    fOverwriteMode = pOverwriteMode;
  }
  public void setDesc(String pDesc) {
    fDesc = pDesc;
  }
  public void setSource(ISrcServer pSource) {
    fSource = pSource;
  }
  public void setSpace(String pSpace) {
    fSpace = pSpace;
  }

}
