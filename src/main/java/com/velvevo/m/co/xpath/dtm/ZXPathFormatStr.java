package com.velvevo.m.co.xpath.dtm;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Vector;

/**
 * Formats with java.util.Formatter syntax: the first argument is the pattern and the rest fill its
 * specifiers.
 */
public class ZXPathFormatStr extends ZXPath {

  protected List fListParam = new ArrayList(4);

  /**
   * Returns true if any argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    }
    return false;
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  /**
   * Initialize the function object.
   *
   * @param varNames
   * @param globalsSize
   */
  public void fixupVariables(Vector varNames, int globalsSize) {
    super.fixupVariables(varNames, globalsSize);
    for (int i = 0; i < fListParam.size(); i++) {
      ((Expression) fListParam.get(i)).fixupVariables(varNames, globalsSize);
    }
  }

  /**
   * Adds an argument: the format string first, then the values.
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    // argNum is ignored and each argument is appended, so arguments must arrive in order; the
    // first one added becomes the format string.
    fListParam.add(arg);
  }

  /**
   * Formats the first argument with the following ones.
   *
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    StringBuilder ret = new StringBuilder();
    Formatter formatter = new Formatter(ret);
    if (fListParam != null) {
      String format = ((Expression) fListParam.get(0)).execute(xctxt).str();
      // With only a format argument, args is empty, so a pattern such as "%s" makes format throw
      // MissingFormatArgumentException.
      Object[] args = new Object[fListParam.size() - 1];
      for (int i = 1; i < fListParam.size(); i++) {
        Expression argTmp = (Expression) fListParam.get(i);
        XObject objRet = argTmp.execute(xctxt);
        // The wrapped Java objects are passed, not strings, so each specifier must match the
        // wrapped type or Formatter throws.
        args[i - 1] = objRet.object();
      }
      formatter.format(format, args);
      return new XString(ret.toString());
    } else {
      return XString.EMPTYSTRING;
    }
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

}
