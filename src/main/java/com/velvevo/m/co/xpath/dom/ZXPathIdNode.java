package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath function taking one node and returning the source id of the current document, suffixed
 * with the position of that node in its document.
 */
public class ZXPathIdNode extends ZXPath {

  protected Expression fArgNode = null;

  private static final long serialVersionUID = -4646475049839200698L;
  
  /**
   * @see com.velvevo.xsldom.xpath.Expression#canTraverseOutsideSubtree()
   */
  @Override
  public boolean canTraverseOutsideSubtree() {
      return fArgNode.canTraverseOutsideSubtree();
  }
 
 @Override
 public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
   if (argNum != 1)
     throw new WrongNumberArgsException("1");
 }
 
 @Override
 public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
   if (0 == argNum) {
     fArgNode = arg;
   }
   else
     throw new WrongNumberArgsException("1");
 }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IWComposant vComp = null;
    IWAgent vAgent = null;
    IWUnivers unv = null;
    ISrcNode docSrc = null;
    XObject value = xctxt.getVariable(QNAME_VCOMP);
    // A vComp variable takes priority over vAgent. Without either, the document source cannot be
    // resolved and the function throws.
    if (value != null) {
      vComp = (IWComposant) value.object();
      unv = vComp.hGetUnivers();
      docSrc = vComp.hGetDocSource();
    } else {
      value = xctxt.getVariable(QNAME_VAGENT);
      if (value == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'statique' ou 'dynamique' disposant d'un paramètre 'vComp' ou 'vAgent'.");
      vAgent = (IWAgent) value.object();
      unv = vAgent.hGetInstance().hGetPrescription().hGetUnivers();
      docSrc = vAgent.hGetComposant().hGetDocSource();
    }
    // Only the first node of the argument is used. An empty node set yields the empty string.
    Node nNode = fArgNode.execute(xctxt).nodeset().nextNode();
    if (nNode != null) {
      String res = xGetId(nNode, docSrc, unv, vComp != null ? vComp : vAgent);
      return new XString(res);
    }
    return XString.EMPTYSTRING;
  }
  
  public static String xGetId(Node nNode, ISrcNode docSrc, IWUnivers unv, Object detenteur) throws Exception {
    String retour = unv.hGetContenuMgr().hGetIdSrcFromUri(docSrc.hGetUri(), detenteur);
    int cpt = 0;
    Node traverse = nNode;
    Element racine = nNode.getOwnerDocument().getDocumentElement();
    // Traversals recursif dans l'ordre d'un document afin de déterminer l'emplacement du noeud. 
    //  - Si on trouve, cpt contient le nombre de noeuds avant ce noeud et il faut former un id en concatenant
    //  - Si on ne trouve pas, cpt=0 et il suffit de renvoyer l'id de la ressource (car le traversal renvoie le doc complet)
    // Pour être retrouvé en on doit être dans le même doc, en fait, on doit être dans le meme arbre (ce qui se ramène au même doc)
    while (traverse != null && traverse != racine) {
      // Each pass steps back one node in document order, counting ancestors too. For root > (a, b
      // > c), starting at c the walk is c->b->a->root, giving cpt=3, so the id ends in "_3".
      cpt++;
      if (traverse.getPreviousSibling() != null) {
        traverse = traverse.getPreviousSibling();
        while (traverse.hasChildNodes()) traverse = traverse.getLastChild();
      } else 
        traverse = traverse.getParentNode();
    }
    // Passing the document element itself leaves cpt at 0, and the bare source id is returned.
    if (cpt != 0) {
      StringBuffer tmp = new StringBuffer(retour.length() + 10);
      tmp.append(retour);
      tmp.append('_').append(HCharSeqUtil.hGetIntToString(cpt));
      retour = tmp.toString();
    }
    return retour;
  }
}
