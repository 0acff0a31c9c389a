package com.velvevo.m.co.xpath.dtm;

import java.util.Vector;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

/**
 * Renvoie la position (à partir de 1) d'un noeud parmi les éléments fils de son parent.
 * Renvoie 0 si aucun noeud n'est trouvé.
 * Exemple : <code>hXPathOffset(.)</code>
 *
 */
public class ZXPathOffset extends ZXPath {

  protected Expression fArg = null;

  private static final long serialVersionUID = -2370121216949513875L;

  /*
   * (non-Javadoc)
   * @see org.apache.xpath.Expression#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    // The argument is optional, so a missing one traverses nothing.
    return (fArg == null) ? false : fArg.canTraverseOutsideSubtree();
  }

  /*
   * (non-Javadoc)
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Zero or one argument. Without one, null is passed to wGetAsNode.
    if (argNum > 1) throw new WrongNumberArgsException("0 or 1");
  }


  public void fixupVariables(Vector vars, int globalsSize)
  {
      super.fixupVariables(vars, globalsSize);
      if (fArg != null) fArg.fixupVariables(vars, globalsSize);
  }


  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArg = arg;
    } else {
      throw new WrongNumberArgsException("0 or 1");
    }
  }


  /**
  * Execute the function.  The function must return
  * a valid object.
  * @param xctxt The current execution context.
  * @return A valid XObject.
  *
  * @throws Exception
  */
  public XObject xExecute(XPathContext xctxt)
    throws Exception
  {
    int node = wGetAsNode(xctxt, (fArg == null) ? null : fArg.execute(xctxt));
    // Stays 1 when the node has no parent or is not an element child, since the loop then never
    // matches it.
    double retour = 1.0;
    if (node >= 0) {
      DTM dtm = xctxt.getDTM(node);
      int parent = dtm.getParent(node);
      if (parent >= 0) {
        // Only element siblings are counted, so text and comment nodes do not shift the position.
        // Example: children text, <a>, comment, <b> give <b> the position 2.
        int count = 0;
        int distrib = dtm.getFirstChild(parent);
        while (distrib >= 0) {
          if (dtm.getNodeType(distrib) == DTM.ELEMENT_NODE) {
            count ++;
            if (distrib == node) {
              retour = count;
              break;
            }
          }
          distrib = dtm.getNextSibling(distrib);
        }
      }
    } else {
      // A negative handle means no node was found.
      retour = 0.0;
    }
    return new XNumber(retour);
  }
}
