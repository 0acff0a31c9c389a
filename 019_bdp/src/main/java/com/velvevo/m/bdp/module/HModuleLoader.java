package com.velvevo.m.bdp.module;

import com.velvevo.m.bdp.itemtype.IHItemType;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

public abstract class HModuleLoader extends FragmentSaxHandlerBase implements IHModuleLoader {

  public static final String TAG_XXX_ATT_CLE = "cle";
  public static final String TAG_XXX_ATT_CODEMODULE = "codeModule";
  public static final String TAG_RESOURCE = "ressource";
  public static final String TAG_RESOURCE_ATT_SPACE = "espace";
  public static final String TAG_RESOURCE_ATT_CODE = "code";
  public static final String TAG_RESOURCE_ATT_URIRES = "uriRes";
  public static final String TAG_XXX_ATT_REFURI = "refUri";
  
  protected IHItemType fItemType = null;
  
  /** Constructeur par défaut */
  public HModuleLoader() {
    super();
  }
  
  /** Retourne l'ItemType auquel est rattaché le module. */
  public IHItemType hGetItemType() {
    return fItemType;
  }

  /** Remplace l'ItemType rattaché au module. */
  public void hSetItemType(IHItemType pItemType) {
    fItemType = pItemType;
  }
  
  /** retourne vrai par défaut */
  public boolean hIsActiveForRepository() {
    // By default a module is loaded even in a repository read. Subclasses return false to be
    // skipped when the item type has no workspace.
    return true;
  }
}
