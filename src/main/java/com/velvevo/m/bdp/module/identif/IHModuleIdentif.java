package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.module.IHModule;
import org.apache.xml.dtm.DTM;
import org.apache.xpath.XPathContext;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Match methods return a score: 0 drops the type, MATCH_YES wins outright in findItemType, and
 * other values rank; -1 keeps a type without scoring it.
 */
public interface IHModuleIdentif extends IHModule {

  static public final int MATCH_NO = 0;

  static public final int MATCH_YES = Integer.MAX_VALUE;

  static public final int MATCH_PERHAPS = 1;

  static public final int MATCH_UNDEFINED = -1;

  /**
   * By default a module that matches on the name alone ignores the content type.
   */
  default int hMatchName(String pUri, String pName, String pContentType) throws Exception {
    return hMatchName(pUri, pName);
  }

  /**
   * Name match without a content type (newer callers). By default, the match with no content type.
   */
  default int hMatchName(String pUri, String pName) throws Exception {
    return hMatchName(pUri, pName, null);
  }

  boolean hIsXmlType() throws Exception;

  int hMatchXmlTagRoot(String pTagRoot, String pTagRootNs, String pLocalName) throws Exception;

  /**
   * By default a module that reads a DOM gets the DOM view of the DTM document.
   */
  default int hMatchXpath(XPathContext pXPathContext, DTM pDtm) throws Exception {
    return hMatchXpath(new com.velvevo.xsldom.xpath.XPathContext(), (Document) pDtm.getNode(pDtm.getDocument()));
  }

  /**
   * XPath match on a DOM document (newer callers). By default a module that reads a DTM gets a
   * DTM view of the document.
   */
  default int hMatchXpath(com.velvevo.xsldom.xpath.XPathContext pXPathContext, Document pDom) throws Exception {
    XPathContext vXPathCtx = new XPathContext();
    return hMatchXpath(vXPathCtx, vXPathCtx.getDTM(vXPathCtx.getDTMHandleFromNode(pDom)));
  }

  int hMatchStream(InputStream pStream) throws Exception;

}
