/*
 * Holds a generated file's model, destination node and optional publication url, set directly
 * through public fields; with no url set, the destination node's uri stands in.
 */
package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.generator.IDynamicFile;
import com.velvevo.m.ge.generator.IFileModel;
import com.velvevo.src.ISrcNode;

/**
 * Fichier produit par une génération, rempli par le générateur qui le crée.
 */
public class DynamicFile implements IDynamicFile {

  public IFileModel fFileModel = null;

  public ISrcNode fDocument = null;

  public String fDestUrl = null;

  public ISrcNode getDestFile() {
    return fDocument;
  }

  public IFileModel getFileModel() {
    return fFileModel;
  }

  /**
   * fDocument must be set first, since getDestUrl also calls this whenever fDestUrl is null.
   */
  public String getDestUri() {
    return fDocument.getSrcUri();
  }

  public String getDestUrl() {
    return fDestUrl != null ? fDestUrl : getDestUri();
  }
}
