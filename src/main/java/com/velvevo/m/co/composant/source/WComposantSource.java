package com.velvevo.m.co.composant.source;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.source.HAgentSource;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.XPathContext;

import org.w3c.dom.Node;

/**
 * Composant dont la valeur est le noeud du contenu sur lequel il a été construit.
 */
public class WComposantSource extends WComposant {
  private static final long serialVersionUID = 3106846203526430512L;

  /** Le noeud du contenu de ce composant. */
  protected Node fSource = null;

  public Node hGetSource() {
    return fSource;
  }

  @Override
  public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception {
    return new HAgentSource(this, pInstance);
  }

  /** Le type place le contexte des préfixes sur le noeud du composant avant son initialisation. */
  @Override
  protected void wInit(XPathContext pContext) throws Exception {
    // The namespace context must be a PrefixResolverDefault whose context node is this component's
    // node; any other resolver makes the cast throw ClassCastException.
    fSource = ((PrefixResolverDefault) pContext.getNamespaceContext()).getContext();
  }
}
