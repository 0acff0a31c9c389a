package com.velvevo.m.co.xpath.dtm;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Template function that strips the inline localization markers from a string and keeps only their
 * text.
 */
public class ZXPathFilterInlineLoc extends ZXPath {
  // Inline localization marker delimited by \ufffc; group 1 keeps the trailing text.
  public static Pattern sPattern = Pattern.compile("\ufffc(?:(?:[^\ufffc;]*;)|(?:(?:@|\\?)[^\ufffc;]*))?([^\ufffc]*)\ufffc");

  protected Expression fArg = null;

  /**
   * Returns true if the argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  /**
   * Initialize the function object.
   *
   * @param varNames
   * @param globalsSize
   */
  public void fixupVariables(Vector varNames, int globalsSize) {
    super.fixupVariables(varNames, globalsSize);
    fArg.fixupVariables(varNames, globalsSize);
  }

  /**
   * For argument 0 : text to filter
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArg = arg;
    else
      throw new WrongNumberArgsException("1");
  }

  /**
   * Replaces each inline localization marker with its text.
   *
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String described = wGetAsString(xctxt, fArg.execute(xctxt));
    // The regex runs only when a marker delimiter is present; without one the string is returned
    // as is.
    if (described.indexOf('\ufffc') >= 0) {
      return new XString(sPattern.matcher(described).replaceAll("$1"));
    } else {
      return new XString(described);
    }
  }
}
