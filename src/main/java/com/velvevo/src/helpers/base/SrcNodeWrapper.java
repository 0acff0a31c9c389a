/*
 * Wraps a sub node and passes every node it gets back through the subclass factory xCreateSrcNode,
 * so that navigation never leaves the wrapper layer. This covers path, URI and child lookups,
 * child listings, history, trash and net versions. Name and URI are read straight from the sub
 * node. The node and path-resolver aspects are always answered by the wrapper itself. History,
 * trash and net-version aspects are offered only when the sub node supports the matching
 * capability. Calls then go to the SrcFeature helpers on the sub node, and their results are
 * wrapped.
 */
package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.versions.INetVersionNodeAspect;
import com.velvevo.src.feature.versions.SrcFeatureVersions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SrcNodeWrapper extends SrcContentWrapper implements ISrcNode, IPathResolverAspect, IHistoryNodeAspect, ITrashedNodesAspect, INetVersionNodeAspect {
   
   public SrcNodeWrapper (final ISrcNode pSubSrcContent) {
      super(pSubSrcContent);
   }

   public SrcNodeWrapper (final ISrcContent pSubSrcContent) {
      super(pSubSrcContent);
   }

   /**
    * Each optional aspect is checked against the sub node on every call, so the answer follows the
    * sub node's current capabilities. Anything not matched here falls back to the superclass.
    */
   @Override
   protected Object getAspectForThis (final ISrcAspectDef pAspectDef) throws Exception {
      if(pAspectDef == ISrcNode.TYPE) return this; // ISrcNode
      if(pAspectDef == IPathResolverAspect.TYPE) return this; // IChemin natif
      // History is offered when the sub node can resolve paths, not only when it has a history
      // aspect of its own.
      if(pAspectDef == IHistoryNodeAspect.TYPE) if(getSubSrcNode().getAspect(IPathResolverAspect.TYPE) != null) return this; // n'importe quel moyen de trouver un chemin actif
      if(pAspectDef == INetVersionNodeAspect.TYPE) if(getSubSrcNode().getAspect(INetVersionNodeAspect.TYPE) != null) return this;
      if(pAspectDef == ITrashedNodesAspect.TYPE) if(getSubSrcNode().getAspect(ITrashedNodesAspect.TYPE) != null) return this;
      return super.getAspectForThis(pAspectDef);
   }

   /**
    * Turns a sub node into this layer's node. The find methods pass the sub result in unchecked,
    * so it receives whatever the sub node returns. getHistoryNode and getTrashedNode skip it for
    * null.
    */
   protected abstract ISrcNode xCreateSrcNode(ISrcNode pSubSrcNode) throws Exception;
   
   /**
    * Obtient le sous ISrcNode.
    */
   @Override
   public ISrcNode getSubSrcNode() {
      return (ISrcNode)fSubSrcContent;
   }
   
   @Override
   public ISrcContent findContentByPath (final String pUriOuAutre, final boolean pResolveXi) throws Exception {
      // Resolution goes through SrcFeaturePaths on the sub node, so the content returned is a
      // wrapped node.
      return xCreateSrcNode(SrcFeaturePaths.findNodeByPath(getSubSrcNode(), pUriOuAutre, pResolveXi));
   }
   
   // base

   @Override
   public ISrcContent findContentByUri (final String pUri) throws Exception {
      return xCreateSrcNode(getSubSrcNode().findNodeByUri(pUri));
   }

   @Override
   public ISrcNode findNodeByPath (final String pUriOuAutre, final boolean pResolveXi) throws Exception {
      return xCreateSrcNode(SrcFeaturePaths.findNodeByPath(getSubSrcNode(), pUriOuAutre, pResolveXi));
   }

   @Override
   public ISrcNode findNodeChild (final String pChildName) throws Exception  {
     return xCreateSrcNode(getSubSrcNode().findNodeChild(pChildName));
   }

   @Override
   public ISrcNode findNodeByUri (final String pUri) throws Exception {
      return xCreateSrcNode(getSubSrcNode().findNodeByUri(pUri));
   }

   @Override
   public String getSrcName () {
      return getSubSrcNode().getSrcName();
   }

   @Override
   public String hGetUri () {
      // Same value as getSrcUri, which is the sub node's URI.
      return getSrcUri();
   }

   @Override
   public String getSrcUri () {
      return getSubSrcNode().getSrcUri();
   }

   @Override
   public List<ISrcNode> listChildrenNodes(List<ISrcNode> pRetour) throws Exception {
     // The sub node fills a fresh list, so the caller's list only ever receives wrapped nodes,
     // never raw sub nodes.
     List<ISrcNode> lRetourSub = getSubSrcNode().listChildrenNodes(null);
     // A null listing from the sub node is passed on as null, and pRetour is left unchanged.
     if(lRetourSub == null) return null;
      if(pRetour == null) {
        pRetour = new ArrayList<ISrcNode>(lRetourSub.size());
      }
      // Wrapped nodes are appended in the sub node's order, after anything already in pRetour.
      for (int i = 0; i < lRetourSub.size(); i++) {
        pRetour.add(xCreateSrcNode(lRetourSub.get(i)));
      }
      return pRetour;
   }

   // historique

   @Override
   public List<ISrcNode> getHistoryNodes() throws Exception {
     // A null result from the helper stays null; otherwise each entry is wrapped into a new list
     // of the same size.
     List<ISrcNode> lRetourSub = SrcFeatureHistory.getHistoryNodes(getSubSrcNode());
     if(lRetourSub != null) {
       List<ISrcNode> lRetour = new ArrayList<ISrcNode>(lRetourSub.size());
       for (ISrcNode lSubNode : lRetourSub) {
         lRetour.add(xCreateSrcNode(lSubNode));
       }
       return lRetour;
     }
     return null;
   }

   @Override
   public ISrcNode getHistoryNode( final String pDate) throws Exception {
     final ISrcNode lSubNode = SrcFeatureHistory.getHistoryNode(getSubSrcNode(), pDate);
     return lSubNode != null ? xCreateSrcNode(lSubNode) : null;
   }

   // versions réseaux

   @Override
   public List<ISrcNode> getNetVersionNodes() throws Exception {
     List<ISrcNode> lRetourSub = SrcFeatureVersions.getNetVersionNodes(getSubSrcNode());
     if(lRetourSub != null) {
       List<ISrcNode> lRetour = new ArrayList<ISrcNode>(lRetourSub.size());
       for (ISrcNode lSubNode : lRetourSub) {
         lRetour.add(xCreateSrcNode(lSubNode));
       }
       return lRetour;
     }
     return null;
   }

   @Override
   public void createNetVersion(final String pNameOfArchive, final Map<String, Object> pOptionalAtts) throws Exception {
     // Only the sub node is acted on here; there is no result to wrap.
     SrcFeatureVersions.createNetVersion(getSubSrcNode(), pNameOfArchive, pOptionalAtts);
   }

   // Corbeille

   @Override
   public List<ISrcNode> getTrashedNodes() throws Exception {
     List<ISrcNode> lRetourSub = SrcFeatureHistory.getTrashedNodes(getSubSrcNode());
     if(lRetourSub != null) {
       List<ISrcNode> lRetour = new ArrayList<ISrcNode>(lRetourSub.size());
       for (ISrcNode lSubNode : lRetourSub) {
         lRetour.add(xCreateSrcNode(lSubNode));
       }
       return lRetour;
     }
     return null;
   }

   @Override
   public ISrcNode getTrashedNode(final String pDate) throws Exception {
     // Like getTrashedNodes, this result goes back wrapped.
     final ISrcNode lSubNode = SrcFeatureHistory.getTrashedNode(getSubSrcNode(), pDate);
     return lSubNode != null ? xCreateSrcNode(lSubNode) : null;
   }

 }
