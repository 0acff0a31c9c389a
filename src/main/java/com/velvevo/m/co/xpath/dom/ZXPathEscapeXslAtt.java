/*
 * Doubles every curly brace in the argument's string value so the text can be placed literally in
 * an XSL attribute value template, where a single brace would open or close an expression.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Cette classe substitue les { et } en {{ et }}, de manière à échapper les accolades pour les attributs XSL.
 */
public class ZXPathEscapeXslAtt extends ZXPath {
  protected Expression fArg = null;
  
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }
  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArg = arg;
    } else throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    XObject xobj = fArg.execute(xctxt);
    String str = wGetAsString(xctxt, xobj);
    // Strings without braces skip the copy and come back unchanged, wrapped in a new XString.
    if (str.indexOf('{') >= 0 || str.indexOf('}') >= 0) {
      // The 24 extra characters leave room for up to 24 doubled braces before the builder grows;
      // "a{b}" becomes "a{{b}}".
      StringBuilder sb = new StringBuilder(str.length() + 24);
      for (int i = 0; i < str.length(); i++) {
        char c = str.charAt(i);
        switch (c) {
          case '{':
            sb.append("{{");
            break;
          case '}':
            sb.append("}}");
            break;
          default:
            sb.append(c);
        }
      }
      str = sb.toString();
    }
    return new XString(str);
  }
}
