/*
 * Wraps a node so that every node or content reached through it carries the same rights mask. Each
 * lookup is delegated to the wrapped node, and the result is wrapped again with the same rights.
 * getAspect answers content, node, server and path-resolver requests with the wrapper itself, so
 * callers keep going through it, while other aspects go to the superclass. Names and uris come
 * straight from the wrapped node. Listing children is checked against bit 2 of the mask.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.util.ArrayList;
import java.util.List;

public class SrcNodeRestrictRights extends SrcContentRestrictRights implements ISrcNode, IPathResolverAspect {

  public SrcNodeRestrictRights(ISrcNode pSubSource, int pRights) {
    super(pSubSource, pRights);
  }
  
  @Override
  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
    if(pAspectDef == ISrcContent.TYPE)
      return this;
    if(pAspectDef == ISrcNode.TYPE)
      return this;
    if(pAspectDef == ISrcServer.TYPE)
      return this;
    if(pAspectDef == IPathResolverAspect.TYPE)
      return this;    
    return super.getAspect(pAspectDef);
  }

  /* ISrcServer */
  
  @Override  
  public ISrcContent findContentByUri(String pUri) throws Exception {
    assert pUri != null;
    // The wrapped source and the rights mask are the superclass fields, so a found content keeps
    // this node's mask.
    return new SrcContentRestrictRights(((ISrcNode)fSubSource).findContentByUri(pUri), fRights);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    return new SrcNodeRestrictRights(((ISrcNode)fSubSource).findNodeChild(pChildName), fRights);
  }
  
  @Override
  public ISrcContent findContentByPath(String pPath, boolean pUriEnc) throws Exception {
    // The path is resolved on the wrapped node, not through this wrapper, so only the final result
    // gets wrapped.
    return new SrcContentRestrictRights(SrcFeaturePaths.findContentByPath((ISrcNode)fSubSource, pPath, pUriEnc), fRights);
  }

  @Override
  public ISrcNode findNodeByPath(String pPath, boolean pUriEnc) throws Exception {
    return new SrcNodeRestrictRights(SrcFeaturePaths.findNodeByPath((ISrcNode)fSubSource, pPath, pUriEnc), fRights);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    assert pUri != null;
    return new SrcNodeRestrictRights(((ISrcNode)fSubSource).findNodeByUri(pUri), fRights);
  }

  /* ISrcContent */

  @Override
  public String getSrcName() {
    return ((ISrcNode)fSubSource).getSrcName();
  }

  /**
   * @see com.velvevo.src.ISrcContent#hGetUri()
   */
  @Override
  public String hGetUri() {
    // Both uri getters return the wrapped node's uri.
    return getSrcUri();
  }

  
  @Override  
  public String getSrcUri() {
    return ((ISrcNode)fSubSource).getSrcUri();
  }
  
  /* ISrcNode */

  /**
   * @see com.velvevo.src.ISrcNode#listChildrenNodes(java.util.List)
   */
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pList) throws Exception {
      // Droit de lister les enfants
      if ((fRights & 2) != 0) {
      // Passing null lets the wrapped node build its own list, since every child has to be
      // rewrapped before it is added to the caller's list.
      List<ISrcNode> list = ((ISrcNode) fSubSource).listChildrenNodes(null);
      // A null listing is returned as is, and the caller's list is left untouched.
      if (list == null)
        return null;
      if (pList == null)
        pList = new ArrayList<ISrcNode>(list.size());
      for (int i = 0; i < list.size(); i++) {
        // Each child gets the same mask, so the listing right also applies to any deeper listing.
        pList.add(new SrcNodeRestrictRights(list.get(i), fRights));
      }
      return pList;
    }
    // Without bit 2, for example with a mask of 1, listing is refused even when the wrapped node
    // has children.
    throw new NotAllowedException();
  } 
}
