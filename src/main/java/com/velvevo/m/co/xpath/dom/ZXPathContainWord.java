/*
 * Tests whether a string contains a given word as a whole word and returns an XPath boolean. Word
 * characters are letters, digits and underscore; a match counts only if the characters just before
 * and after it, where present, are not word characters.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.awt.font.FontRenderContext;

import javax.xml.transform.TransformerException;

public class ZXPathContainWord extends ZXPath {
  static FontRenderContext sFrc = new FontRenderContext(null, false, false);

  Expression fArgString = null;
  Expression fArgWord = null;

  static public boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || (c == '_');
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 2) throw new WrongNumberArgsException("2"); //$NON-NLS-1$
  }
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) fArgString = arg;
    else
      if (1 == num) fArgWord = arg; else
        throw new WrongNumberArgsException("2"); //$NON-NLS-1$
  }
  public XObject xExecute(XPathContext xctxt) throws TransformerException {
    String string = fArgString.execute(xctxt).str();
    // An empty subject gives false before the word is even evaluated; an empty word then gives
    // true.
    if (string == null || string.length() == 0) return XBoolean.S_FALSE;
    String word = fArgWord.execute(xctxt).str();
    if (word == null || word.length() == 0) return XBoolean.S_TRUE;
    int idxd = string.indexOf(word);
    while (idxd >= 0) {
      int idxf = idxd + word.length();
      if ((idxd == 0 || (!isWordChar(string.charAt(idxd - 1))))
          && (idxf == string.length() || !isWordChar(string.charAt(idxf)))) return XBoolean.S_TRUE;
      // Searching resumes after a rejected match: in "foo_bar bar", "bar" at index 4 follows '_'
      // and is rejected, then the match at 8 is bounded by a space and the end, so true.
      idxd = string.indexOf(word, idxf);
    }
    return XBoolean.S_FALSE;
  }
}
