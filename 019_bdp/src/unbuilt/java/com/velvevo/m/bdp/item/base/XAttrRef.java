/*
 * Extends the link attribute with a version field and writes the same layout under an attrRef
 * element. The target's space and code are attributes, followed by optional params and, in
 * hWriteXml only, the problem chain.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

public class XAttrRef extends XAttrLink{
  /**
   * Version of the referenced item; no method in this class assigns it, so it stays null unless
   * set elsewhere.
   */
  protected String fVersionItem = null;
  
  public XAttrRef(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return "Ref";
  }
  

  final public String hGetVersionItemRef() throws Exception {
    return fVersionItem;
  }
  
  /**
   * Matches XAttrLink.xWriteItemForSave except for the element name, so a change to one layout
   * must be repeated in the other.
   */
  public void xWriteItemForSave(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrRef");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteAttribut("spPtd", hGetSpaceItemRel());
    pXmlWriter.hWriteAttribut("cdPtd", hGetCodeItemRel());
    if (fParams!=null) {
      pXmlWriter.hWriteEndOpenTag();
      pXmlWriter.hWriteTag("params", fParams);
      pXmlWriter.hWriteCloseTag("attrRef");
    } else {
      pXmlWriter.hWriteEndEmptyTag();
    }
  }

  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrRef");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteAttribut("spPtd", hGetSpaceItemRel());
    pXmlWriter.hWriteAttribut("cdPtd", hGetCodeItemRel());
    // As in XAttrLink, problems come out newest first inside pbs, and with neither params nor
    // problems the element is closed as an empty tag.
    if (fParams!=null || fFirstProblem != null) {
      pXmlWriter.hWriteEndOpenTag();
      if (fParams!=null) pXmlWriter.hWriteTag("params", fParams);
      if (fFirstProblem!=null) {
        pXmlWriter.hWriteOpenTag("pbs");
        HProblem lPb = fFirstProblem;
        while (lPb != null) {
          lPb.hWriteXml(pXmlWriter);
          lPb = lPb.fNext;
        }
        pXmlWriter.hWriteCloseTag("pbs");
      }
      pXmlWriter.hWriteCloseTag("attrRef");
    } else {
      pXmlWriter.hWriteEndEmptyTag();
    }
  }
  
}
