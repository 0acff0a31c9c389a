/*
 * Evaluates an expression once per node of a node-set, with each node as the current node, and
 * joins the non-empty results into one string. An optional separator is placed between results.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * <code>concatexpr(listeNoeud,expr:texte,(opt)expr:separateur)</code><br/>
 * Applique l'expression expr à chaque noeud de la liste. Concatène ensuite chaque résultat et les insère dans une chaine de caractères.
 */
public class ZXPathConcatExpr extends ZXPath {
  protected Expression fArgList = null;
  protected Expression fArgExpr = null;
  protected Expression fArgSeparator = null;

  private static final long serialVersionUID = -205614445603594452L;
  
  public ZXPathConcatExpr() {
    super();
  }
  
  public boolean canTraverseOutsideSubtree() {
    return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree() || (fArgSeparator != null && fArgSeparator.canTraverseOutsideSubtree());
  }
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if ((argNum < 2) || (argNum > 3)) throw new WrongNumberArgsException("2 or 3");
  }
  
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgList = arg;
    else if (1 == argNum) fArgExpr = arg;
    else if (2 == argNum) fArgSeparator = arg;
    else throw new WrongNumberArgsException("2 or 3");
  }
  
  public XObject xExecute(XPathContext ctx) throws Exception {
    String sSeparateur=null , sValeur;
    StringBuffer buffer=new StringBuffer();
    boolean premiereEcriture = false;
    XObject oListe = fArgList.execute(ctx);
    // Any first argument that is not a node-set yields an empty string without evaluating the
    // other arguments.
    if (oListe.getType() == XObject.CLASS_NODESET) {
      NodeIterator nodeIterator = ((XNodeSet) oListe).nodeset();
      Node nodeCtx = nodeIterator.nextNode();
      // The separator is evaluated once, in the caller's context, not per node.
      if(fArgSeparator!=null) sSeparateur = fArgSeparator.execute(ctx).str();
      // The flag marks that the next kept value is the first, so it gets no leading separator.
      // Without a separator the flag is unneeded, since nothing is inserted.
      if(sSeparateur!=null) premiereEcriture = true;
      while (nodeCtx != null) {
        // Pushing the node makes the expression relative to it. The pop right after restores the
        // caller's current node before the next iteration.
        ctx.pushCurrentNode(nodeCtx);
        sValeur = fArgExpr.execute(ctx).str();
        ctx.popCurrentNode();
        // Empty results are dropped entirely, separator included. For example, values "a", "" and
        // "b" with separator "," give "a,b" rather than "a,,b".
        if(sValeur != null && sValeur.length() > 0) {
          // Le séparateur est inséré entre deux valeurs, pas avant la première
          if(premiereEcriture){
            premiereEcriture = false;
          } else if(sSeparateur != null) buffer.append(sSeparateur);
          buffer.append(sValeur);
        }
        nodeCtx = nodeIterator.nextNode();
      }
      // Releases the iterator once every node has been visited.
      nodeIterator.detach();
    }
    return new XString(buffer.toString());
  }
}
