package com.velvevo.xsldom.xalan.stree;

/**
 * The Xalan source tree element (ApacheElementImpl, relocated) that callers create and extend
 * themselves, with or without a namespace.
 */
public class ElementImpl extends ApacheElementImpl {

  protected String fNamespaceURI;
  protected String fLocalName;

  /**
   * @param pComplete true for an element built in memory: its children are all there, so reading
   *          them never waits for a parser that would still be adding some.
   */
  public ElementImpl(DocumentImpl pDoc, String pName, boolean pComplete) {
    super(pDoc, pName);
    setComplete(pComplete);
  }

  public ElementImpl(DocumentImpl pDoc, String pNamespaceURI, String pQName, boolean pComplete) {
    this(pDoc, pQName, pComplete);
    fNamespaceURI = pNamespaceURI;
    int vColon = pQName.indexOf(':');
    fLocalName = vColon < 0 ? pQName : pQName.substring(vColon + 1);
  }

  @Override
  public String getNamespaceURI() {
    return fNamespaceURI;
  }

  @Override
  public String getLocalName() {
    return fLocalName != null ? fLocalName : super.getLocalName();
  }

  @Override
  public String getPrefix() {
    String vName = getNodeName();
    int vColon = vName.indexOf(':');
    return vColon < 0 ? null : vName.substring(0, vColon);
  }
}
