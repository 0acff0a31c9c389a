/*
 * Mutable holder of a destination document, its file model and an optional URL; getDestUrl falls
 * back to the document's URI when no URL was set.
 */
package com.velvevo.m.ge.generateur;

import com.velvevo.s.co.source.IHSource;

public class DynamicFile implements IDynamicFile {

  public IFileModel fFileModel = null;

  public IHSource fDocument = null;

  public String fDestUrl = null;

  public final IHSource getDestFile() {
    return fDocument;
  }

  public final IFileModel getFileModel() {
    return fFileModel;
  }

  public final String getDestUrl() {
    if (fDestUrl == null) {
      return getDestUri();
    }
    return fDestUrl;
  }

  public final String getDestUri() {
    return fDocument.hGetUri();
  }

}
