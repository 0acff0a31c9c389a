/*
 * Formats a string like String.format: the first argument is the pattern, and every later
 * argument, converted to its Java object, fills the placeholders in order.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * <code>formatStr</code> formate une chaine. Elle a le m&ecirc;me comportement que la fonction <code>String.format(String, Object[])</code>
 */
public class ZXPathFormatStr extends ZXPath {

  protected List fListParam = new ArrayList(4); 

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }
  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    // Arguments are kept in call order regardless of num, so index 0 must be the pattern.
    fListParam.add(arg);
  }
  
  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    StringBuilder sb = new StringBuilder();
    Formatter f = new Formatter(sb);
    if (fListParam != null){
      String format = ((Expression)fListParam.get(0)).execute(xctxt).str();
      // The array holds every argument after the pattern; with pattern "%s=%s" and arguments "x"
      // and "y" the result is "x=y".
      Object[] args = new Object[fListParam.size()-1];
      for (int i = 1; i < fListParam.size(); i++){
        args[i-1] = ((Expression)fListParam.get(i)).execute(xctxt).object();
      }
      f.format(format, args);
      return new XString(sb.toString());
    }
    return XString.EMPTYSTRING;
  }
}
