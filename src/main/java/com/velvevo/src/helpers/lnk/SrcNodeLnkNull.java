/*
 * Stands in for a missing link node. Lookups below it return NULL again, the content reads as
 * absent with status -1, size 0 and no children, and streams are null. Creating and removing
 * return false. Parent and name changes are ignored, so it stays a root with an empty name and
 * URI.
 */
package com.velvevo.src.helpers.lnk;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkNull extends SrcNodeLnkBase {

  @Override
  protected ISrcNodeLnk findChild(final String pChild) throws Exception {
    // Every child lookup, and so every path walked from here, ends in NULL.
    return ISrcNodeLnk.NULL;
  }

  @Override
  protected String getOriginalSrcName() {
    return "";
  }
  
  @Override
  public ISrcNodeLnk setNodeLnkParent(final ISrcNodeLnk pParent) throws Exception {
    // Ignoring the parent keeps fParent null, so the name and URI stay "".
    return this;
  }
  
  @Override
  public ISrcNodeLnk overideSrcName (final String pSrcName) {
    return this;
  }
  
  @Override
  public InputStream newInputStream(final boolean pErrorIfNotExists) throws Exception {
    return null;
  }

  @Override
  public long getLastModifWithChildren() throws Exception {
    return 0;
  }

  @Override
  public int getContentSize() throws Exception {
    return 0;
  }

  @Override
  public int getContentStatus() throws Exception {
    // Contenu inexistant
    return -1;
  }

  @Override
  public List listChildrenNames(final List pRetour, final int pDepth) throws Exception {
    return null;
  }

  @Override
  public OutputStream newOutputStream(final boolean pErrorIfExists) throws Exception {
    return null;
  }

  @Override
  public boolean createAsFile() throws Exception {
    return false;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    return false;
  }

  @Override
  public boolean removeSrc() throws Exception {
    return false;
  }

}
