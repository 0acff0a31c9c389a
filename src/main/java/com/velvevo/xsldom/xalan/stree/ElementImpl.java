package com.velvevo.xsldom.xalan.stree;

import java.lang.reflect.Field;

import org.w3c.dom.Attr;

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
    // The name is split at the first ':': "x:a" gives the local name "a", and getPrefix gives "x".
    // A name without ':' is its own local name.
    fLocalName = vColon < 0 ? pQName : pQName.substring(vColon + 1);
  }

  @Override
  public String getNamespaceURI() {
    return fNamespaceURI;
  }

  @Override
  public String getLocalName() {
    // Elements made without a namespace keep fLocalName null and take the library's local name.
    return fLocalName != null ? fLocalName : super.getLocalName();
  }

  @Override
  public String getPrefix() {
    String vName = getNodeName();
    int vColon = vName.indexOf(':');
    return vColon < 0 ? null : vName.substring(0, vColon);
  }

  /** L'attribut pName, null si l'élément ne le porte pas. */
  @Override
  public Attr getAttributeNode(String pName) {
    int vIndex = getIndex(pName);
    return vIndex < 0 ? null : (Attr) item(vIndex);
  }

  /**
   * Donne la valeur pValue à l'attribut pName. Le createAttribute de l'arbre Xalan, sur un nom déjà
   * porté, délie l'ancien attribut sans recaler la liste et ne lie pas le nouveau : l'attribut porté
   * prend ici la valeur.
   */
  @Override
  public void setAttribute(String pName, String pValue) {
    AttrImpl vAttr = (AttrImpl) getAttributeNode(pName);
    // An attribute the element already carries keeps its place in the list and only changes value;
    // only a new name goes to the library.
    if (vAttr != null) vAttr.setValue(pValue);
    else super.setAttribute(pName, pValue);
  }

  /**
   * Retire l'attribut pName s'il est porté ; sans effet sinon. Le removeItem de l'arbre Xalan ne
   * tient pas les bornes de la liste des attributs (premier, dernier, nombre) : le maillon est
   * retiré ici, et ces bornes recalées.
   */
  @Override
  public void removeAttribute(String pName) {
    int vIndex = getIndex(pName);
    if (vIndex < 0) return;
    synchronized (m_doc) {
      int vCount = getAttrCount();
      AttrImpl vAttr = getChildAttribute(vIndex);
      // Both neighbours are found by index, with the count read at entry, before any link changes.
      Child vPrev = vIndex > 0 ? getChildAttribute(vIndex - 1) : null;
      Child vNext = vIndex < vCount - 1 ? getChildAttribute(vIndex + 1) : null;
      if (vPrev != null) vPrev.m_next = vNext;
      if (vNext != null) vNext.m_prev = vPrev;
      vAttr.m_next = null;
      vAttr.m_prev = null;
      try {
        // These bounds are private to the library class, hence reflection. With three attributes,
        // removing index 2 sets m_lastAttr to index 1 and m_attrsEnd to 2.
        if (vIndex == 0) xSetField("m_firstAttr", vNext);
        if (vIndex == vCount - 1) xSetField("m_lastAttr", vPrev);
        xSetField("m_attrsEnd", (short) (vCount - 1));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private void xSetField(String pName, Object pValue) throws ReflectiveOperationException {
    Field vField = ApacheElementImpl.class.getDeclaredField(pName);
    vField.setAccessible(true);
    vField.set(this, pValue);
  }
}
