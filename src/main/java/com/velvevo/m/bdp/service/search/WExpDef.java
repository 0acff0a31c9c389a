/*
 * Holds the settings of one search expression type, filled in by HServiceLoaderSearch and read
 * through the getters. The type is the key WServiceSearch uses to find or reuse a definition.
 */
package com.velvevo.m.bdp.service.search;

import com.velvevo.m.co.donnee.IServiceData;

public class WExpDef {

  protected String fType;
  protected IServiceData fTitle;
  /**
   * Class that WServiceSearch.hGetExpByType instantiates for this type. While it is null, that
   * method returns null.
   */
  protected Class fClass;
  protected String fBaseUrlScript;
  protected IServiceData fUrlScript;
  /**
   * Like fBaseUrlScript, a raw string that may stay null.
   */
  protected String fBaseUrlXslEditor;
  protected IServiceData fUrlXslEditor;
  protected IServiceData fTemplatesAbstract;

  public WExpDef(String pType) {
    fType = null;
    // Data fields default to IServiceData.NULL, so their getters never return null. fClass stays null
    // until an execution tag sets it.
    fTitle = IServiceData.NULL;
    fClass = null;
    fBaseUrlScript = null;
    fUrlScript = IServiceData.NULL;
    fBaseUrlXslEditor = null;
    fUrlXslEditor = IServiceData.NULL;
    fTemplatesAbstract = IServiceData.NULL;
    fType = pType;
  }

  public final String hGetType() {
    return fType;
  }

  public final IServiceData hGetTitle() {
    return fTitle;
  }

  public final String hGetBaseUrlScript() {
    return fBaseUrlScript;
  }

  public final IServiceData hGetUrlScript() {
    return fUrlScript;
  }

  public final String hGetBaseUrlXslEditor() {
    return fBaseUrlXslEditor;
  }

  public final IServiceData hGetUrlXslEditor() {
    return fUrlXslEditor;
  }

  public final IServiceData hGetTemplatesAbstract() {
    return fTemplatesAbstract;
  }

}
