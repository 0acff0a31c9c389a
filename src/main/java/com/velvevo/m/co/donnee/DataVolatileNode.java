package com.velvevo.m.co.donnee;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée calculée volatile : un noeud calculé à la demande et gardé en mémoire seulement. Sa
 * valeur texte est le noeud sérialisé en XML (chaîne vide pour un noeud absent).
 */
public class DataVolatileNode implements IComputedData {

  protected Node fNode = null;

  public DataVolatileNode(Node pNode) {
    fNode = pNode;
  }

  public String getString() throws Exception {
    // The node is serialized on every call; no text is kept.
    return HDonneeUtils.hGetStringFromNode(fNode);
  }

  public String getMime() throws Exception {
    return "text/xml";
  }

  public Node getNode() throws Exception {
    return fNode;
  }

  public String getUrlRes() throws Exception {
    // Volatile data has no static URL. isResRef returns false, and callers should check it before
    // asking.
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public boolean isResRef() throws Exception {
    return false;
  }

  public void writeValue(Writer pWriter) throws Exception {
    // A null node writes nothing.
    if (fNode != null) HDonneeUtils.hWriteFromNode(fNode, "xml", pWriter);
  }
}
