package com.velvevo.xsldom.xml.utils;

import org.w3c.dom.Node;

/**
 * The Xalan resolver (ApachePrefixResolverDefault, relocated) that reads the xmlns declarations in
 * scope at a node, with a context node that can be moved, so that one resolver serves several
 * nodes in turn.
 */
public class PrefixResolverDefault extends ApachePrefixResolverDefault {

  /**
   * Resolver without context node: it knows the "xml" prefix only.
   */
  public static final PrefixResolverDefault DEFAULT = new PrefixResolverDefault(null);

  public PrefixResolverDefault(Node pContext) {
    super(pContext);
  }

  /**
   * Prefixes given without node are then resolved from the declarations in scope at pContext.
   */
  public void setContext(Node pContext) {
    // Every holder of this instance sees the new context, including holders of DEFAULT, which then
    // resolves from pContext too.
    m_context = pContext;
  }

  /** Le noeud de contexte en cours. */
  public Node getContext() {
    return m_context;
  }
}
