/*
 * Holds the settings of one system space: its space name, path, description and whether it needs
 * preloading, each set and read through plain accessors.
 */
package com.velvevo.m.bdp.item.fs;

public class HSystemSpaceDef {
  protected String fSpace = null;

  public boolean isNeedPreload() {
    return fNeedPreload;
  }

  public void setNeedPreload(boolean pPreload) {
    fNeedPreload = pPreload;
  }

  protected String fPath = null;

  protected String fDesc = null;

  /**
   * Preloading is on unless cleared through setNeedPreload.
   */
  protected boolean fNeedPreload = true;

  public HSystemSpaceDef() {
    super();
  }

  public String hGetDesc() {
    return fDesc;
  }

  public String hGetPath() {
    return fPath;
  }

  public String hGetSpace() {
    return fSpace;
  }

  public void hSetDesc(String pString) {
    fDesc = pString;
  }

  public void hSetPath(String pFile) {
    fPath = pFile;
  }

  public void hSetSpace(String pString) {
    fSpace = pString;
  }

}
