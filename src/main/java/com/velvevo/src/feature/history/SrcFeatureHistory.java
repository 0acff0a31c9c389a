package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import java.util.List;
import java.util.Map;

/**
 * Cette classe fournit les différentes fonctions permettant l'accès aux nœuds qui correspondent à différentes versions de l'entité identifiée par
 * un nœud donné : l'historique de l'entité, les nœuds en corbeille, la restauration d'un nœud et l'uri de la version dite "live".
 */
public class SrcFeatureHistory {

  /**
   * SrcFeatureFields has no base fallback for this key, so only a provider fills it.
   */
  public static final String DATAKEY_LIVEURI = FieldsCollectorBuilder.declareDataKey("srcLiveUri");

  public static List<ISrcNode> getHistoryNodes(ISrcNode pNode) throws Exception {
    IHistoryNodeAspect aspect = pNode.getAspect(IHistoryNodeAspect.TYPE);
    // Here null means the node keeps no history. An empty list means it keeps history but has no
    // past version.
    if(aspect != null) return aspect.getHistoryNodes();
    return null;
  }

  public static ISrcNode getHistoryNode(ISrcNode pMainNode, String pId) throws Exception {
    IHistoryNodeAspect aspect = pMainNode.getAspect(IHistoryNodeAspect.TYPE);
    if(aspect != null) return aspect.getHistoryNode(pId);
    return null;
  }

  public static List<ISrcNode> getTrashedNodes(ISrcNode pNode) throws Exception {
    ITrashedNodesAspect aspect = pNode.getAspect(ITrashedNodesAspect.TYPE);
    // Here null means the node has no trash. An empty list means the trash is empty.
    if(aspect != null) return aspect.getTrashedNodes();
    return null;
  }

  public static ISrcNode getTrashedNode(ISrcNode pNode, String pId) throws Exception {
    ITrashedNodesAspect aspect = pNode.getAspect(ITrashedNodesAspect.TYPE);
    if(aspect != null) return aspect.getTrashedNode(pId);
    return null;
  }

  /**
   * On collecte le champ opérationnel suivant : DATAKEY_LIVEURI
   * @return l'uri de la version "live" ou null si pFromNode est null.
   */
  public static String getLiveUri(ISrcContent pFromNode) throws Exception{
    if(pFromNode == null) return null;
    // DATAKEY_LIVEURI is a single key, not an alias, so the collector requests only this field.
    IFieldsCollector field = FieldsCollectorBuilder.newFieldsCollector(DATAKEY_LIVEURI);
    SrcFeatureFields.fillFields(pFromNode, field);
    // Also null when the node is given but no provider fills the key. A value that is not a String
    // makes the cast throw.
    return (String) field.getData(SrcFeatureHistory.DATAKEY_LIVEURI);
  }

  /**
   * Restaurer un nœud à partir du nœud pMainNode.
   * @param pMainNode
   * @param pProperties les propriétés que l'on souhaite suppléer au nœud restauré.
   * @return le nœud restauré, ou null si le nœud ne fournit pas l'aspect de restauration.
   * @throws Exception 
   */
  public static ISrcNode restoreNode(ISrcNode pMainNode, Map<String, Object> pProperties) throws Exception {
    IRestoreNodeAspect aspect = pMainNode.getAspect(IRestoreNodeAspect.TYPE);
    if(aspect != null) return aspect.restoreNode(pProperties);
    return null;
  }

  /**
   * Restaurer un nœud d'historique ou de corbeille, sans propriétés à suppléer.
   * @return le nœud restauré, ou null si le nœud ne fournit pas l'aspect de restauration.
   */
  public static ISrcNode restoreNode(ISrcNode pNode) throws Exception {
    // null properties are passed straight to the aspect's restoreNode.
    return restoreNode(pNode, null);
  }

  /**
   * Supprimer définitivement un nœud d'historique ou de corbeille.
   * @throws AspectNotFoundException si le nœud n'est ni d'historique ni de corbeille.
   */
  public static void deletePermanentlyNode(ISrcNode pNode) throws Exception {
    IRestorableNodeAspect aspect = pNode.getAspect(IRestorableNodeAspect.TYPE);
    // Throws rather than returning null, so a node that cannot be deleted is never mistaken for a
    // deleted one.
    if(aspect == null) throw new AspectNotFoundException(IRestorableNodeAspect.class.getName());
    aspect.deletePermanently();
  }
}
