package com.velvevo.m.bdp.service.search;

import com.velvevo.m.co.donnee.IWSDonnee;

/**
 * One search expression type: its title, implementing class, script and XSL editor URLs with their
 * bases, and its templates.
 */
public class WExpDef {

  protected String fType;
  protected IWSDonnee fTitle;
  protected Class fClass;
  protected String fBaseUrlScript;
  protected IWSDonnee fUrlScript;
  protected String fBaseUrlXslEditor;
  protected IWSDonnee fUrlXslEditor;
  protected IWSDonnee fTemplatesAbstract;

  public WExpDef(String pType) {
    fType = null;
    // Data fields default to IWSDonnee.NULL, so their getters never return null. fClass stays null
    // until an execution tag sets it.
    fTitle = IWSDonnee.NULL;
    fClass = null;
    fBaseUrlScript = null;
    fUrlScript = IWSDonnee.NULL;
    fBaseUrlXslEditor = null;
    fUrlXslEditor = IWSDonnee.NULL;
    fTemplatesAbstract = IWSDonnee.NULL;
    fType = pType;
  }

  public final String hGetType() {
    return fType;
  }

  public final IWSDonnee hGetTitle() {
    return fTitle;
  }

  public final String hGetBaseUrlScript() {
    return fBaseUrlScript;
  }

  public final IWSDonnee hGetUrlScript() {
    return fUrlScript;
  }

  public final String hGetBaseUrlXslEditor() {
    return fBaseUrlXslEditor;
  }

  public final IWSDonnee hGetUrlXslEditor() {
    return fUrlXslEditor;
  }

  public final IWSDonnee hGetTemplatesAbstract() {
    return fTemplatesAbstract;
  }

}
