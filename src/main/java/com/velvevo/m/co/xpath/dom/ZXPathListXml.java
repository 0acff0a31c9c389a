/*
 * Builds an XML string listing the values of a node-set, each wrapped with optional prefix and
 * suffix text, and parses such a string back into a list of item texts. xExecute evaluates the
 * prefix and suffix once, then walks the nodes and writes one item per node that has a value.
 * parseList feeds the string to a pooled XML reader whose anonymous SAX handler collects the text
 * of each item element. Both paths borrow a pooled object (buffer or reader) and hand it back
 * before returning.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.io.StringReader;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * listXml(noeuds, prefixe?, suffixe?) : une liste xml &lt;liste&gt;&lt;item&gt;prefixe valeur
 * suffixe&lt;/item&gt;...&lt;/liste&gt;, un item par noeud qui a une valeur (attribut, texte).
 * parseList relit une telle liste.
 */
public class ZXPathListXml extends ZXPath {

  /**
   * Gates the debug output of each built list in xExecute.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathListXml.class.getName());

  protected Expression fArgList = null;
  protected Expression fArgPrefix = null;
  protected Expression fArgSuffix = null;

  private static final long serialVersionUID = -2056144456043594453L;

  /**
   * Ajoute à pList le texte de chaque item de la liste xml pValue (telle que produite par listXml),
   * dans l'ordre. Une valeur vide ou nulle n'ajoute rien.
   */
  public static void parseList(String pValue, final List pList) throws Exception {
    // Whitespace-only input returns before any reader is borrowed.
    if (pValue == null || pValue.trim().length() == 0) return;
    // The reader comes from a pool; the finally block returns it even when parsing throws.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(false, false);
    try {
      vReader.setContentHandler(new DefaultHandler() {
        private StringBuilder fItem = null;

        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
          // Matching uses the qualified name only; text outside an item is dropped because fItem
          // is null there.
          if ("item".equals(pQName)) fItem = new StringBuilder();
        }

        public void characters(char[] pCh, int pStart, int pLength) {
          if (fItem != null) fItem.append(pCh, pStart, pLength);
        }

        public void endElement(String pUri, String pLocalName, String pQName) {
          // Resetting fItem stops text between items from leaking into the next one.
          if ("item".equals(pQName) && fItem != null) {
            pList.add(fItem.toString());
            fItem = null;
          }
        }
      });
      vReader.parse(new InputSource(new StringReader(pValue)));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
  }

  public boolean canTraverseOutsideSubtree() {
    // Prefix and suffix are optional, so only they are null-checked.
    return fArgList.canTraverseOutsideSubtree() || (fArgPrefix != null && fArgPrefix.canTraverseOutsideSubtree()) || (fArgSuffix != null && fArgSuffix.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Accepts one to three arguments.
    if (argNum == 0 || argNum > 3) throw new WrongNumberArgsException("1, 2 or 3");
  }

  /**
   * Argument 0 : les noeuds, 1 : préfixe des items, 2 : suffixe des items.
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgList = arg;
    else if (1 == argNum) fArgPrefix = arg;
    else if (2 == argNum) fArgSuffix = arg;
    else
      throw new WrongNumberArgsException("1, 2 or 3");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The buffer is borrowed from the pool and returned at the end, after its content is copied
    // out.
    StringBuffer strBuff = HPoolBuffer.get().hGetStringBuffer();
    strBuff.append("<liste>");
    // With prefix "p-" and suffix "-s", a node valued "x" gives an item whose text is "p-x-s".
    String prefixItem = (fArgPrefix != null) ? fArgPrefix.execute(xctxt).str() : "";
    String suffixItem = (fArgSuffix != null) ? fArgSuffix.execute(xctxt).str() : "";
    XObject listObj = fArgList.execute(xctxt);
    // Any other argument type gives an empty list, "<liste></liste>".
    if (listObj.getType() == XObject.CLASS_NODESET) {
      NodeIterator nl = ((XNodeSet) listObj).nodeset();
      for (Node n = nl.nextNode(); n != null; n = nl.nextNode()) {
        // Elements have a null node value, so they produce no item.
        String itemStr = n.getNodeValue();
        if (itemStr != null) {
          strBuff.append("<item>");
          HEncodingXml.hWriteTextValue(strBuff, prefixItem);
          HEncodingXml.hWriteTextValue(strBuff, itemStr);
          HEncodingXml.hWriteTextValue(strBuff, suffixItem);
          strBuff.append("</item>");
        }
      }
      // Releases the iterator once the walk is done.
      nl.detach();
    }
    strBuff.append("</liste>");
    // substring copies the text before the buffer goes back to the pool.
    XString result = new XString(strBuff.substring(0));
    if (sTrace.hIsActive()) {
      sTrace.hPublishDebug("XPath List = '" + result + "'.");
    }
    HPoolBuffer.get().hFreeStringBuffer(strBuff);
    return result;
  }
}
