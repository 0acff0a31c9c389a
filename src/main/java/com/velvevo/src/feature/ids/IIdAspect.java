package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * TYPE declares only readMeta because the id is kept in the node's meta. With pCreateIfNull false
 * and no stored id, getSrcId returns null.
 */
public interface IIdAspect {

  /**
   * Il s'agit de la définition d'un aspect permettant d'accéder directement à la meta contenant l'ID d'un nœud.
   */
  public static final ISrcAspectDef<IIdAspect> TYPE = new SrcAspectDef<IIdAspect>(IIdAspect.class).readMeta();
  
  static final String ID_PREFIX = "id:";

  /**
   * Permet de récupérer l'ID d'un noeud.
   * 
   * @param pCreateIfNull : si aucune ID n'existe encore pour ce noeud, on peut demander qu'elle soit créée.
   * @return String : l'ID stockée ou générée sinon null.
   */
  public String getSrcId(boolean pCreateIfNull) throws Exception;
}
