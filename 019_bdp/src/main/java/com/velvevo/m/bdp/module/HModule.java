package com.velvevo.m.bdp.module;

import com.velvevo.m.bdp.itemtype.IHItemType;

/**
 * Base module: holds the owning item type and the code the module is registered under. The w*
 * hooks below do nothing unless a subclass overrides them.
 */
public abstract class HModule implements IHModule {

  protected IHItemType fItemType = null;
  protected String fCodeModule = null;

  // =========================================================================================
  // CONSTRUCTEURS
  // =========================================================================================

  public HModule(IHItemType pItemType, String pCodeModule) {
    fItemType = pItemType;
    fCodeModule = pCodeModule;
  }

  // =========================================================================================
  // GETTERS
  // =========================================================================================

  public IHItemType hGetItemType() {
    return fItemType;
  }

  public String hGetCodeModule() {
    return fCodeModule;
  }

  // =========================================================================================
  // TRAITEMENTS
  // =========================================================================================

  public String toString() {
    // Includes fItemType's own toString, so the output depends on that class.
    return "<module code=\"" + fCodeModule + "\" type=\"" + getClass().getName() + "\">" + fItemType + "</module>";
  }

  public void wCheckCompilProblems() {
    // Ne fait rien par défaut - En interne
  }

  public void wLinkModules() {
    // ne fait rien par défaut - En interne
  }

  public void wRemove() {
    // ne fait rien par défaut - En interne
  }
}
