package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Noeud source d'un workspace : le workspace lui-même, un espace (dossier), un item ou une
 * ressource d'un item. Il enveloppe le noeud du système de sources qui porte son contenu et donne
 * accès, par aspects, à l'item, à sa définition, à son type et à son workspace.
 */
public interface IWspSrc extends ISrcNode {

  public static final ISrcAspectDef<IWspSrc> WSPSRC_ASPECT_TYPE = new SrcAspectDef<IWspSrc>(IWspSrc.class);
  public static final ISrcAspectDef<IHItemDef> ITEMDEF_ASPECT_TYPE = new SrcAspectDef<IHItemDef>(IHItemDef.class);
  public static final ISrcAspectDef<IHItem> ITEM_ASPECT_TYPE = new SrcAspectDef<IHItem>(IHItem.class);
  public static final ISrcAspectDef<IHItemType> ITEMTYPE_ASPECT_TYPE = new SrcAspectDef<IHItemType>(IHItemType.class);
  public static final ISrcAspectDef<IHWorkspace> WORKSPACE_ASPECT_TYPE = new SrcAspectDef<IHWorkspace>(IHWorkspace.class);

  /**
   * Nature d'un noeud dans l'arborescence d'un workspace : "" est le workspace, "/a/b" un espace,
   * "/a/b.x" un item et "/a/b.x/r" une ressource de l'item.
   */
  public enum WspNodeType {
    wsp, space, item, resource
  }

  public WspNodeType getWspNodeType();

  /**
   * Le noeud du système de sources enveloppé.
   */
  public ISrcNode getSubSrcNode();

  public IHWorkspace getWorkspace();
}
