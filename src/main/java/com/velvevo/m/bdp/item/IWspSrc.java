package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Noeud source d'un workspace : le workspace lui-même, un espace (dossier), un item ou une
 * ressource d'un item. Il enveloppe le noeud du système de sources qui porte son contenu et donne
 * accès, par aspects, à l'item, à sa définition, à son type et à son workspace.
 * <p>
 * C'est le noeud wsp de {@link eu.velvevo.wsp.item.IWspSrc} (nature du noeud, noeud enveloppé,
 * workspace, et son aspect WORKSPACE_ASPECT_TYPE), avec les aspects des items de ce référentiel.
 */
public interface IWspSrc extends eu.velvevo.wsp.item.IWspSrc {

  /**
   * Aspect keys to ask a node for itself, its item definition, its item or its item type; each key
   * is typed by the class it returns.
   */
  public static final ISrcAspectDef<IWspSrc> WSPSRC_ASPECT_TYPE = new SrcAspectDef<IWspSrc>(IWspSrc.class);
  public static final ISrcAspectDef<IHItemDef> ITEMDEF_ASPECT_TYPE = new SrcAspectDef<IHItemDef>(IHItemDef.class);
  public static final ISrcAspectDef<IHItem> ITEM_ASPECT_TYPE = new SrcAspectDef<IHItem>(IHItem.class);
  public static final ISrcAspectDef<IHItemType> ITEMTYPE_ASPECT_TYPE = new SrcAspectDef<IHItemType>(IHItemType.class);

  /**
   * Les noeuds de ce référentiel n'enveloppent pas leur noeud source : c'est le noeud enveloppé.
   */
  @Override
  public default ISrcNode getOriginalSubSrcNode() {
    // A caller that asks for the original node gets the same node as getSubSrcNode.
    return getSubSrcNode();
  }
}
