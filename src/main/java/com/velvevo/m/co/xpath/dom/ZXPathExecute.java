/*
 * Evaluates each of its one or more argument expressions in order, for their side effects only,
 * and discards their results.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

/** Execute une ou plusieurs expressions XPath + appel de fonctions quelconques */
public class ZXPathExecute extends ZXPath {
  protected List fListParam = new ArrayList(3);
  
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0) throw new WrongNumberArgsException("1 or more"); //$NON-NLS-1$
  }
  
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    // Arguments are appended in call order and num is ignored, so evaluation order follows the
    // order of setArg calls.
    fListParam.add(arg);
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    if(fListParam!=null){
      for(int i=0;i<fListParam.size();i++){
        ((Expression)fListParam.get(i)).execute(xctxt);
      }
    }
    // The function itself yields null rather than an XObject.
    return null;
  }
  
}
