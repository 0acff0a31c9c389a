package com.velvevo.xsldom.xalan.stree;

import org.w3c.dom.CDATASection;

/**
 * CDATA section of the Xalan source tree, created empty at the start of the section: the text
 * that follows is appended to it (appendText) until the section ends.
 */
public class CDATASectionImpl extends TextImpl implements CDATASection {

  public CDATASectionImpl(DocumentImpl pDoc) {
    // Starts as an empty range, so all its text comes from later appendText calls; a section that
    // ends at once stays empty.
    super(pDoc, new char[0], 0, 0);
  }

  @Override
  public short getNodeType() {
    return CDATA_SECTION_NODE;
  }

  @Override
  public String getNodeName() {
    return "#cdata-section";
  }

  @Override
  public String getLocalName() {
    return "#cdata-section";
  }
}
