package com.velvevo.m.co.xpath.dtm;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.Vector;

/**
 * Fonction retournant une chaine vide si l'argument est faux, et une chaine non vide sinon
 */
public class ZXPathBool2Str extends ZXPath {
	/**
	 * Any non-empty string would do, since only emptiness carries the result. One shared instance
	 * serves every call.
	 */
	public static XString TRUESTRING = new XString("true");
  protected Expression fArg = null;   
  
  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1)
      throw new WrongNumberArgsException("1");
  }
  
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArg.fixupVariables(vars, globalsSize);
  }
  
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
    // XPath boolean conversion applies: an empty node-set, 0, NaN or "" give the empty string.
    return (fArg.execute(xctxt).bool() ? TRUESTRING : XString.EMPTYSTRING);    
  }
}
