package com.velvevo.src.feature.versions;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;
import java.util.Map;

/**
 * Nœud dont on peut figer des versions nommées (archives), consultables ensuite comme des nœuds.
 */
public interface INetVersionNodeAspect {

  /**
   * Flagged as instantiating source nodes because versions come back as ISrcNode; restricting
   * wrappers will not expose it.
   */
  public static final ISrcAspectDef<INetVersionNodeAspect> TYPE = new SrcAspectDef<INetVersionNodeAspect>(INetVersionNodeAspect.class).instantiateSrcNode();

  /**
   * @return les nœuds des versions figées.
   */
  public List<ISrcNode> getNetVersionNodes() throws Exception;

  /**
   * Fige l'état courant du nœud sous le nom pNameOfArchive.
   * 
   * @param pOptionalAtts métadonnées de la version, ou null.
   */
  public void createNetVersion(String pNameOfArchive, Map<String, Object> pOptionalAtts) throws Exception;
}
