/*
 * Both lookups go to the wrapped node from getSubSrcNode. Path lookups go through the
 * SrcFeaturePaths helper with the same relative path and recursion flag, and URI lookups call the
 * wrapped node directly.
 */
package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

/**
 * Wrapper de noeud dont les contenus trouvés dans la subsource sont
 * enveloppés par xCreateSrcContent.
 */
public abstract class SrcNodeContentWrapper extends SrcNodeWrapper {

  public SrcNodeContentWrapper(ISrcNode pSrcNode) {
    super(pSrcNode);
  }

  public SrcNodeContentWrapper(ISrcContent pSrcContent) {
    super(pSrcContent);
  }
  
  /**
   * Receives the raw result of each lookup before it reaches the caller; whatever it returns is
   * what callers see.
   */
  protected abstract ISrcContent xCreateSrcContent(ISrcContent pSrcContent);
  
  @Override
  public ISrcContent findContentByPath(String pRelPath, boolean pRecursiveSearch) throws Exception {
    return xCreateSrcContent(SrcFeaturePaths.findContentByPath(getSubSrcNode(), pRelPath, pRecursiveSearch));
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return xCreateSrcContent(getSubSrcNode().findContentByUri(pUri));
  }
}
