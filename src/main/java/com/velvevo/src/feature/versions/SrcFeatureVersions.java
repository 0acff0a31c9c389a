package com.velvevo.src.feature.versions;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * Versions figées (archives) d'un nœud.
 */
public class SrcFeatureVersions {

  /**
   * @return les nœuds des versions figées, null si le nœud n'en tient pas.
   */
  public static List<ISrcNode> getNetVersionNodes(ISrcNode pNode) throws Exception {
    INetVersionNodeAspect vAspect = pNode.getAspect(INetVersionNodeAspect.TYPE);
    // Null rather than an empty list tells callers the node keeps no versions at all.
    return vAspect != null ? vAspect.getNetVersionNodes() : null;
  }

  /**
   * Fige l'état courant du nœud sous un nom.
   * 
   * @throws AspectNotFoundException si le nœud ne tient pas de versions.
   */
  public static void createNetVersion(ISrcNode pNode, String pNameOfArchive, Map<String, Object> pOptionalAtts) throws Exception {
    INetVersionNodeAspect vAspect = pNode.getAspect(INetVersionNodeAspect.TYPE);
    // Unlike the listing, creation fails instead of quietly doing nothing.
    if (vAspect == null) throw new AspectNotFoundException(INetVersionNodeAspect.class.getName());
    vAspect.createNetVersion(pNameOfArchive, pOptionalAtts);
  }

  /**
   * Fige l'état courant du nœud avec des options propres à sa source.
   * 
   * @throws AspectNotFoundException si le nœud ne tient pas de versions.
   */
  public static void createNetVersion(ISrcNode pNode, Object... pOptions) throws Exception {
    // This overload looks up IVersionableNodeAspect, not INetVersionNodeAspect, so a node may
    // support one form and not the other.
    IVersionableNodeAspect vAspect = pNode.getAspect(IVersionableNodeAspect.TYPE);
    if (vAspect == null) throw new AspectNotFoundException(IVersionableNodeAspect.class.getName());
    vAspect.createNetVersion(pOptions);
  }
}
