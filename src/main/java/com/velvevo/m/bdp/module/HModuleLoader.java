package com.velvevo.m.bdp.module;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

public abstract class HModuleLoader extends FragmentSaxHandlerBase implements IHModuleLoader {

  public static final String TAG_XXX_ATT_CLE = "cle";
  public static final String TAG_XXX_ATT_CODEMODULE = "codeModule";
  public static final String TAG_RESOURCE = "ressource";
  public static final String TAG_RESOURCE_ATT_SPACE = "espace";
  public static final String TAG_RESOURCE_ATT_CODE = "code";
  public static final String TAG_RESOURCE_ATT_URIRES = "uriRes";
  public static final String TAG_XXX_ATT_REFURI = "refUri";
  
  protected IHItemType fItemType = null;

  /** Le même type, sous sa face interne eu.velvevo.wsp (null si le type ne la porte pas). */
  protected IItemType.IItemTypeInternal fType = null;

  /** Résolution des données, transmise aux chargeurs des sous-éléments. */
  protected IDataResolver fDataResolver = null;
  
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
    fType = pItemType instanceof IItemType.IItemTypeInternal ? (IItemType.IItemTypeInternal) pItemType : null;
  }

  public void setItemType(IObjectType.IObjectTypeInternal pType) {
    hSetItemType(pType);
  }

  public void setDataResolver(IDataResolver pDataResolver) {
    fDataResolver = pDataResolver;
  }

  /**
   * Le module chargé, que le type déclare sous son code. null pour les chargeurs qui déclarent
   * eux-mêmes leur module au type (wSetModule).
   */
  public IHModule getLoadedObject() {
    return null;
  }
  
  /** retourne vrai par défaut */
  public boolean hIsActiveForRepository() {
    // By default a module is loaded even in a repository read. Subclasses return false to be
    // skipped when the item type has no workspace.
    return true;
  }
}
