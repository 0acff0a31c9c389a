/*
 * Parses the string value of the single argument as XML and returns the resulting document as a
 * node-set. The text is trimmed first, and blank input skips parsing, so the result is then an
 * empty new document. Parsing runs as an identity transform from a character stream into a DOM
 * result bound to a fresh Xerces document, so each call builds its own tree.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.dom.DocumentImpl;

public class ZXPathParseXml extends ZXPath {
  
  protected Expression fArg = null;

  private static final long serialVersionUID = -2056144456043594452L;
  
  /**
   * @see com.velvevo.xsldom.xpath.Expression#canTraverseOutsideSubtree()
   */
  @Override
  public boolean canTraverseOutsideSubtree() {
    // Relies on fArg having been set through setArg before this is called.
    return fArg.canTraverseOutsideSubtree();
  }
  
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1)
      throw new WrongNumberArgsException("1");
  }
  
  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArg = arg;
    }
    else
      throw new WrongNumberArgsException("1");
  }
  
  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    DocumentImpl doc = new DocumentImpl();
    XObject xRef = fArg.execute(xctxt);
    String xmlSrc = wGetAsString(xctxt, xRef).trim();
    if (xmlSrc.length() > 0) {
      TransformerFactory factory = TransformerFactory.newInstance();
      // Setting the attribute is optional: an implementation that rejects it throws
      // IllegalArgumentException, which is ignored so parsing continues with that implementation's
      // defaults.
      try {
        // Refuse external DTDs and external entities in the parsed source
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      } catch (IllegalArgumentException e) {
        // Property not supported by this implementation
      }
      Transformer trans = factory.newTransformer();
      // Malformed XML makes transform throw, and the exception propagates out of xExecute
      // unhandled.
      trans.transform(new StreamSource(new StringReader(xmlSrc)), new DOMResult(doc));
    }
    return new XNodeSet(doc);
  }
}
