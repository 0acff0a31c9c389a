/*
 * Defaults for a folder content. It reports status 2 and size 0, gives no input or output stream,
 * and refuses creation and removal.
 */
package com.velvevo.src.helpers.base;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class SrcContentFolderBase extends SrcContentBase {
  @Override
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    return null;
  }
  @Override
  public long getLastModifWithChildren() throws Exception {
    // SrcContentBase.getLastModif routes through here, so the plain modification time is -1 too
    // unless a subclass overrides one of them.
    return -1;
  }
  @Override
  public int getContentSize() throws Exception {
    return 0;
  }  
  // 2 : dossier
  @Override
  public int getContentStatus() throws Exception {
    return 2;
  }
  
  @Override
  public OutputStream newOutputStream(boolean pBuffered) throws Exception {
    return null;
  } 
  // Un dossier ne peut pas être un fichier simple
  @Override
  public boolean createAsFile() throws Exception {
    return false;
  }
  // Création non supportée
  @Override
  public boolean createAsFolder() throws Exception {
    return false;
  }
  @Override
  public boolean removeSrc() throws Exception {
    return false;
  } 
}
