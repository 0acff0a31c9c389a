package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.util.Vector;

import org.apache.xml.dtm.DTMIterator;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Permet de générer un xml contenant la liste des valeurs calculées par une expression sur un nodeset.
 * <p>
 * Si le premier argument ne renvoie pas un nodeset, le résultat est un element vide : &lt;liste&gt;&lt;/liste&gt;
 * <p>
 * Si le premier argument renvoie un nodeset, on génère autant de item qu'il y a de node dans le nodeset :
 * <code>&lt;liste&gt;&lt;item&gt;val1&lt;/item&gt;&lt;item&gt;val2&lt;/item&gt;&lt;item&gt;&lt;/item&gt;&lt;/liste&gt;
 * </code>
 * <br>Les valeurs renvoyé sont calculées par l'expression spécifiée en 2nd arg, évaluée avec chaque node comme node courant.
 * <p>
 * <code>hListeExpr(expressionQuiRenvoieUnNodeset, expressionQuiRenvoieUneValeur)<code>
 * <p>
 * Exemple : <code>hListeExpr({~root[-ns-]/metas[-ns-]/cat}Categorie[-ns-]/@nom, .)<code><br>
 * Exemple : <code>hListeExpr([-ns-]/metas[-ns-]/cat//*[string-length(@nom)>0], string(@nom))<code>
 */
public class ZXPathListXmlExpr extends ZXPath {

  /**
   * Objet {@link HTrace}
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathListXmlExpr.class.getName());

  protected Expression fArgList = null;
  protected Expression fArgExpr = null;

  private static final long serialVersionUID = -2056144456043594452L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // Both arguments are dereferenced here, which relies on checkNumberArgs having required
    // exactly two.
    return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 2) throw new WrongNumberArgsException("2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgList.fixupVariables(vars, globalsSize);
    fArgExpr.fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    // Argument 0 must yield a node set, otherwise the result is an empty list. Argument 1 is
    // evaluated once per node.
    if (0 == num) fArgList = arg;
    else if (1 == num) fArgExpr = arg;
    else throw new WrongNumberArgsException("2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // Pooled buffer. It is handed back at the end, after its content has been copied out.
    StringBuffer res = HPoolBuffer.get().hGetStringBuffer();
    res.append("<liste>");
    XObject nodes = fArgList.execute(xctxt);
    if (nodes.getType() == XObject.CLASS_NODESET) {
      // Relative paths in the node set resolve against the caller's current node, before any push
      // below.
      DTMIterator nl = ((XNodeSet) nodes).asIterator(xctxt, xctxt.getCurrentNode());
      int i = nl.nextNode();
      while (i >= 0) {
        res.append("<item>");
        // Push and pop stay paired so that the caller's current node is restored after each item.
        xctxt.pushCurrentNode(i);
        XObject item = fArgExpr.execute(xctxt);
        // The value is written as escaped text, so a '<' or '&' in it cannot break the surrounding
        // markup.
        HEncodingXml.hWriteTextValue(res, item.str());
        xctxt.popCurrentNode();
        res.append("</item>");
        i = nl.nextNode();
      }
      nl.detach();
    }
    res.append("</liste>");
    // A copy is taken before the buffer returns to the pool, where it may be reused.
    XString resx = new XString(res.substring(0));
    if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath List = '" + resx + "'.");
    HPoolBuffer.get().hFreeStringBuffer(res);
    return resx;
  }
}
