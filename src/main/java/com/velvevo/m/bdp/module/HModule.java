package com.velvevo.m.bdp.module;

import com.velvevo.m.bdp.itemtype.IHItemType;

import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Base module: holds the owning item type and the code the module is registered under. The w*
 * hooks below do nothing unless a subclass overrides them.
 */
public abstract class HModule implements IHModule {

  protected IHItemType fItemType = null;
  protected String fCodeModule = null;
  /** Le même type, sous sa face interne eu.velvevo.wsp (null si le type ne la porte pas). */
  protected IItemType.IItemTypeInternal fType = null;

  // =========================================================================================
  // CONSTRUCTEURS
  // =========================================================================================

  public HModule(IHItemType pItemType, String pCodeModule) {
    fItemType = pItemType;
    fCodeModule = pCodeModule;
    if (pItemType instanceof IItemType.IItemTypeInternal) fType = (IItemType.IItemTypeInternal) pItemType;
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

  public IItemType.IItemTypeInternal getType() {
    return fType;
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
