package com.velvevo.m.co.xpath.dtm;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Reads an attribute of the element the serializer is currently writing, not an attribute of the
 * XPath context node.
 */
public class ZXPathGetAttrOnCurrentElt extends ZXPath {

  Expression fArgNameAttr = null;

  /**
   * Returns true if the argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgNameAttr.canTraverseOutsideSubtree();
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
    fArgNameAttr.fixupVariables(varNames, globalsSize);
  }

  /**
   * For argument 0 : name of the attribute
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgNameAttr = arg;
    else
      throw new WrongNumberArgsException("1");
  }

  /**
   * Returns the value of an attribute of the element being serialized.
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String value = null;
    // The owner object must be a TransformerImpl, or this cast throws.
    Attributes atts = ((TransformerImpl) xctxt.getOwnerObject()).getSerializationHandler().getAttrOnCurrentElt();
    String att = fArgNameAttr.execute(xctxt).str();
    if (att != null && att.length() > 0) {
      int pos = att.indexOf(':');
      // pos > 0, so a name with a leading colon is looked up as a plain qualified name.
      if (pos > 0) {
        String prefix = att.substring(0, pos);
        String nsUri = xctxt.getNamespaceContext().getNamespaceForPrefix(prefix);
        // The prefix is resolved against the expression's namespace context. An unknown prefix
        // falls back to a lookup by the full "p:name" string.
        if (nsUri != null) {
          value = atts.getValue(nsUri, att.substring(pos + 1));
        } else {
          value = atts.getValue(att);
        }
      } else {
        value = atts.getValue(att);
      }
    }
    // A missing attribute or an empty name gives an empty string, never null.
    return value != null ? new XString(value) : XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = 8199838956314477071L;

}
