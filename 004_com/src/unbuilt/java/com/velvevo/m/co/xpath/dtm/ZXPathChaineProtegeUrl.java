package com.velvevo.m.co.xpath.dtm;

import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.net.URLEncoder;
import java.util.Vector;

/**
 * XPath function returning its argument URL-encoded in form encoding with ISO-8859-1 bytes.
 */
public class ZXPathChaineProtegeUrl extends ZXPath {
  protected Expression fArg = null;
  private static final long serialVersionUID = 1339390657805231861L;
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }
  
  /**
   * Check that the number of arguments passed to this function is correct.
   *
   * @param argNum The number of arguments that is being passed to the function.
   *
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum!=1) throw new WrongNumberArgsException("1");
  }
  
  /**
   * @see com.velvevo.xsldtm.xpath.Expression#fixupVariables(java.util.Vector, int)
   */
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArg.fixupVariables(vars, globalsSize);
  }

  /**
   * @see com.velvevo.xsldtm.xpath.functions.Function#setArg(com.velvevo.xsldtm.xpath.Expression, int)
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(0 == argNum) fArg = arg;
    else throw new WrongNumberArgsException("1");
  }
  
  /**
   * Execute the function. The function must return a valid object.
   *
   * @param xctxt The current execution context.
   *
   * @return A valid XObject.
   *
   * @throws javax.xml.transform.TransformerException
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
  	String chaine = wGetAsString(xctxt, fArg.execute(xctxt));
  	// Space becomes '+' and reserved or non-ASCII bytes become %XX. For example "a b/é" gives
  	// "a+b%2F%E9". ISO-8859-1 is a standard charset, so the name is always supported.
  	String res = URLEncoder.encode(chaine, "iso-8859-1");
  	return new XString(res);
  }
}
