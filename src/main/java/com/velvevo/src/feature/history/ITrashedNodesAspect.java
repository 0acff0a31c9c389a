package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Nœud (en général un dossier) dont les descendants supprimés sont gardés dans une corbeille.
 */
public interface ITrashedNodesAspect {

  /**
   * A node without this aspect gives null from SrcFeatureHistory, which is distinct from an empty
   * trash.
   */
  public static final ISrcAspectDef<ITrashedNodesAspect> TYPE = new SrcAspectDef<ITrashedNodesAspect>(ITrashedNodesAspect.class).instantiateSrcNode();

  /**
   * @return les nœuds en corbeille.
   */
  public List<ISrcNode> getTrashedNodes() throws Exception;

  /**
   * @param pTrashedName nom (ou uri) d'un nœud en corbeille, tel que le donne ce nœud.
   * @return le nœud en corbeille, null s'il n'existe pas.
   */
  public ISrcNode getTrashedNode(String pTrashedName) throws Exception;
}
