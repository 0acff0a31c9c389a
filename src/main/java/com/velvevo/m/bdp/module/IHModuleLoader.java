package com.velvevo.m.bdp.module;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.wsp.objecttype.IObjectType;

import org.xml.sax.ContentHandler;

/**
 * Contrat de base pour le chargeur d'un module.
 */
public interface IHModuleLoader extends ContentHandler, IFragmentSaxHandler {

  public static final String TAG_MODULE = "module";
  public static final String TAG_MODULE_ATT_CODE = "code";
  public static final String TAG_MODULE_ATT_TYPE = "type";
  
  /** Retourne l'ItemType auquel est rattaché le module. */
  public IHItemType hGetItemType();
  
  /** Remplace l'ItemType rattaché au module. */
  public void hSetItemType(IHItemType pItemType);

  /** Même rôle que hSetItemType, sous la face interne du type. */
  public void setItemType(IObjectType.IObjectTypeInternal pType);

  /** Résolution des données pour les chargeurs des sous-éléments. */
  public void setDataResolver(IDataResolver pDataResolver);

  /** Le module chargé, ou null si le chargeur l'a déclaré lui-même au type. */
  public IHModule getLoadedObject();
  
  /**
   * When this is false and the item type has no workspace, XItemTypeSaxHandler does not use this
   * loader and skips the module element and its content.
   */
  public boolean hIsActiveForRepository();
}
