package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.Map;

/**
 * Restoring returns the restored node, and the pProperties given are applied to that node.
 */
public interface IRestoreNodeAspect {

  /**
   * Il s'agit de la définition d'un aspect de nœud permettant de demander la restauration d'un nœud dans un SrcFs si celui-ci le permet.
   * La restauration peut recevoir des propriétés à appliquer au nœud restauré.
   */
  public static final ISrcAspectDef<IRestoreNodeAspect> TYPE = new SrcAspectDef<IRestoreNodeAspect>(IRestoreNodeAspect.class) 
      .writeContent()
      .writeProperties();
  
  /**
   * The restored node is returned. TYPE declares writeProperties next to writeContent because
   * pProperties are applied to it.
   */
  public ISrcNode restoreNode(Map<String, Object> pProperties) throws Exception;
}
