package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.VariableStack;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée d'agent qui désigne un noeud par une XPath, fixée pour un composant
 * ({@link #xLoadXPath(IWComposant, String, PrefixResolver)} ; par exemple celle que produit la
 * feuille d'une donnée 'xsl-xpath'), et évaluée à chaque lecture sur l'agent (variables vAgent,
 * vComp, vDialog) : la valeur est celle du noeud observé dans l'instance, et non un objet calculé
 * une fois.
 */
public class WDonneeXPathDouble extends WDonnee {

  private static final long serialVersionUID = 1L;

  /** Composant de la donnée. */
  protected IWComposant fComposant = null;

  /** L'XPath compilée (fContent en est le texte). */
  protected XPath fXPath = null;

  /**
   * Fixe l'XPath de la donnée pour ce composant.
   * @param pPrefixResolver résolution des préfixes de l'XPath ; null : le seul préfixe xml.
   */
  protected void xLoadXPath(IWComposant pComposant, String pXPath, PrefixResolver pPrefixResolver) throws Exception {
    fComposant = pComposant;
    fContent = pXPath;
    // Compiled once, here, so a syntax error surfaces when the XPath is set rather than at read. A
    // null resolver falls back to PrefixResolverDefault.DEFAULT.
    fXPath = XPath.createXPath(pXPath, null, pPrefixResolver != null ? pPrefixResolver : PrefixResolverDefault.DEFAULT, XPath.SELECT);
  }

  /** Résultat de l'XPath évaluée sur l'agent pAgent. */
  protected XObject xEval(IHDialog pDialog, Object pAgent) throws Exception {
    // A fresh context and variable stack per evaluation, so no variables carry over between reads.
    XPathContext vContext = new XPathContext();
    VariableStack vVariables = new VariableStack();
    vContext.setVarStack(vVariables);
    vVariables.pushVariable(ZXPath.QNAME_VAGENT, new XObject(pAgent));
    vVariables.pushVariable(ZXPath.QNAME_VCOMP, new XObject(fComposant));
    // vDialog stays unbound when no dialogue is given.
    if (pDialog != null) vVariables.pushVariable(ZXPath.QNAME_VDIALOG, new XObject(pDialog));
    vVariables.markGlobalStackFrame();
    // pAgent is the context node and must be a DOM Node; anything else fails on the cast.
    return fXPath.execute(vContext, (Node) pAgent);
  }

  public int getLevel() {
    return 3;
  }

  public String getString(IHDialog pDialog, Object pAgent, Object pArguments) throws Exception {
    return xEval(pDialog, pAgent).str();
  }

  /** Le premier noeud désigné ; le texte de la valeur si l'XPath ne désigne pas de noeud. */
  public Node getNode(IHDialog pDialog, Object pAgent, Object pArguments) throws Exception {
    XObject vResult = xEval(pDialog, pAgent);
    if (vResult instanceof XNodeSet) {
      // Only the first node of the set is used.
      Node vNode = ((XNodeSet) vResult).nodeset().nextNode();
      if (vNode != null) return vNode;
    }
    // An empty node set also falls back to text, which gives a node built from "".
    return HDonneeUtils.hGetNodeFromString(vResult.str());
  }

  public void writeValue(Writer pWriter, IHDialog pDialog, Object pAgent, Object pArguments) throws Exception {
    // Only the text value is written, even when the XPath selects a node.
    pWriter.write(getString(pDialog, pAgent, pArguments));
  }

  public boolean isResRef(IHDialog pDialog, Object pAgent, Object pArguments) {
    return false;
  }

  public String getUrlRes(IHDialog pDialog, Object pAgent, Object pArguments) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  /** La donnée est déjà propre à son composant. */
  public IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) {
    return this;
  }
}
