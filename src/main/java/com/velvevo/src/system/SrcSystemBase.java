package com.velvevo.src.system;

import com.velvevo.src.ISrcServer;

/**
 * Base des systèmes de sources : garde le propriétaire ; le serveur est le nœud racine.
 */
public abstract class SrcSystemBase implements ISrcSystem {

  protected Object fOwner = null;

  public void setOwner(Object pOwner) {
    fOwner = pOwner;
  }

  public ISrcServer getSrcServer() throws Exception {
    // The root node is returned as the server, and getStartSrcNode runs again on each call.
    return getStartSrcNode();
  }
}
