package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.util.SrcNodeNull;

/**
 * Noeud inexistant d'un workspace : une uri qui ne désigne ni espace ni item valide, ou un
 * identifiant inconnu (uri null).
 */
public class WspSrcNodeNull extends SrcNodeNull implements IWspSrc {

  protected HWorkspaceFs fWsp;

  public WspSrcNodeNull(String pUri, HWorkspaceFs pWsp) {
    super(pUri);
    fWsp = pWsp;
  }

  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    if (pType == WSPSRC_ASPECT_TYPE) return this;
    if (pType == WORKSPACE_ASPECT_TYPE) return fWsp;
    return super.getAspect(pType);
  }

  /**
   * La nature que désigne l'uri, null pour un noeud sans uri.
   */
  @Override
  public WspNodeType getWspNodeType() {
    // The type is derived from the uri even though nothing exists there. A node built from an
    // unknown id has no uri and gives null.
    return fUri != null ? WspSrcUtil.getWspNodeType(fUri) : null;
  }

  @Override
  public ISrcNode getSubSrcNode() {
    // A new null node is built on each call, with the same uri.
    return new SrcNodeNull(fUri);
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }
}
