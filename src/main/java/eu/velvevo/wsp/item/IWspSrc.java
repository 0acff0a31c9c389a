/*
 * Source node of a workspace, typed as wsp, space, item or resource, that exposes the source node
 * it carries and its workspace. Its constants name the collections used on workspace nodes. It
 * also holds the aspect definitions through which item, item-type, cache and workspace objects are
 * requested with getAspect.
 */
package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.wsp.objecttype.IItemType;

public interface IWspSrc extends ISrcNode{

  static public final String COLL_NAME_EXT = "ext";
  static public final String COLL_NAME_AIR = "air";
  static public final String COLL_NAME_AIR_TRASH = "air~trash";
  /**
   * Collection scanned by the Ant workspace resource after the ordinary children.
   */
  static public final String COLL_NAME_AIR_ALL = "air~all";
  static public final String COLL_NAME_ALLCHILDREN = "allChildren";

  static public ISrcAspectDef<IWspSrc> WSPSRC_ASPECT_TYPE = new SrcAspectDef<>(IWspSrc.class); 
  static public ISrcAspectDef<IItemDef> ITEMDEF_ASPECT_TYPE = new SrcAspectDef<>(IItemDef.class);
  static public ISrcAspectDef<IItem> ITEM_ASPECT_TYPE = new SrcAspectDef<>(IItem.class);
  static public ISrcAspectDef<IItemCache> ITEMCACHE_ASPECT_TYPE = new SrcAspectDef<>(IItemCache.class);
  static public ISrcAspectDef<IItemType> ITEMTYPE_ASPECT_TYPE = new SrcAspectDef<>(IItemType.class);
  static public ISrcAspectDef<IHWorkspace> WORKSPACE_ASPECT_TYPE = new SrcAspectDef<>(IHWorkspace.class);

  public enum WspNodeType {wsp, space, item, resource};
  
  /**
   * Récupère le type de noeud wsp
   * @return
   */
  WspNodeType getWspNodeType();

  /**
   * Retourne le ISrcNode porté par ce WspSrc
   */
  ISrcNode getSubSrcNode();

  ISrcNode getOriginalSubSrcNode();
  
  IHWorkspace getWorkspace();

}
