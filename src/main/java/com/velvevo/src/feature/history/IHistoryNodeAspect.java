package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Nœud qui garde l'historique de ses versions : chaque version passée est un nœud.
 */
public interface IHistoryNodeAspect {

  /**
   * SrcFeatureHistory returns null, not an empty list, for a node without this aspect.
   */
  public static final ISrcAspectDef<IHistoryNodeAspect> TYPE = new SrcAspectDef<IHistoryNodeAspect>(IHistoryNodeAspect.class).instantiateSrcNode();

  /**
   * @return les nœuds des versions passées, de la plus récente à la plus ancienne.
   */
  public List<ISrcNode> getHistoryNodes() throws Exception;

  /**
   * @param pHistoryName nom (ou uri) d'une version passée, tel que le donne son nœud.
   * @return le nœud de cette version, null si elle n'existe pas.
   */
  public ISrcNode getHistoryNode(String pHistoryName) throws Exception;
}
