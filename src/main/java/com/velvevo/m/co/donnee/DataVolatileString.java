/*
 * Wraps a string computed on demand as text/plain computed data. getString and writeValue hand the
 * content back as it is, while getNode parses it through HDonneeUtils on every call.
 */
package com.velvevo.m.co.donnee;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée calculée volatile : une chaîne calculée à la demande et gardée en mémoire seulement, en
 * text/plain.
 */
public class DataVolatileString implements IComputedData {

  protected String fContent = null;

  public DataVolatileString(String pContent) {
    fContent = pContent;
  }

  public String getString() throws Exception {
    return fContent;
  }

  public String getMime() throws Exception {
    return "text/plain";
  }

  public Node getNode() throws Exception {
    return HDonneeUtils.hGetNodeFromString(fContent);
  }

  public String getUrlRes() throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public boolean isResRef() throws Exception {
    return false;
  }

  public void writeValue(Writer pWriter) throws Exception {
    // A null content writes nothing, whereas getString returns null.
    if (fContent != null) pWriter.write(fContent);
  }
}
