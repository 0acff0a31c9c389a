/*
 * Implements extractFileNameFromPath(path) for Xalan. xExecute takes the argument's string value
 * and starts just after the last separator. It ends at the first '?' after that start, then
 * returns the slice as an XString, or XString.EMPTYSTRING when the slice is empty.
 */
package com.velvevo.m.co.xpath.dtm;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * extractFileNameFromPath(chemin) : le nom de fichier du chemin, après le dernier '/' (ou, sans
 * '/', après le dernier ':') et avant un éventuel '?'. Chaîne vide s'il n'y en a pas.
 */
public class ZXPathExtractFileNameFromPath extends ZXPath {

  protected Expression fArgPath = null;

  private static final long serialVersionUID = 2208305476233624071L;

  public boolean canTraverseOutsideSubtree() {
    return fArgPath.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgPath.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) fArgPath = arg;
    else
      throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    String path = wGetAsString(xctxt, fArgPath.execute(xctxt));
    String fileName = null;
    // For "a/b/c.txt?x=1", '/' is at 3, so the start is 4; '?' is at 9, giving "c.txt". "C:f.txt"
    // has no '/', so the ':' at 1 gives "f.txt".
    int i = path.lastIndexOf('/');
    if (i < 0) i = path.lastIndexOf(':');
    // With neither separator, lastIndexOf gives -1 and the increment makes the start 0, so the
    // whole string up to any '?' is kept.
    i++;
    int iEnd = path.indexOf('?', i);
    if (iEnd < 0) iEnd = path.length();
    // A start equal to the end, as in "dir/" or "dir/?q", leaves fileName null, which yields the
    // empty string.
    if (i < iEnd) fileName = path.substring(i, iEnd);
    return (fileName != null) ? new XString(fileName) : XString.EMPTYSTRING;
  }
}
