/*
 * Defaults for a leaf content. It reports status 1 and has no children. Creation, output streams
 * and removal are refused with false or null, and the time with children is -1.
 */
package com.velvevo.src.helpers.base;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public abstract class SrcContentFileBase extends SrcContentBase {
  
  @Override
  public List listChildrenNames(List pList, int pContentStatus) throws Exception  {
    // A caller's list comes back unchanged, otherwise the shared immutable empty list, so a caller
    // passing null must not add to the result.
    return pList != null ? pList :  Collections.EMPTY_LIST;
  }
  @Override
  public long getLastModifWithChildren() throws Exception {
    // Since SrcContentBase.getLastModif reads this method, the plain modification time is also -1
    // unless a subclass overrides one of them.
    return -1;
  }
  
  // 1 : fichier
  @Override
  public int getContentStatus() throws Exception {
    return 1;
  }
  @Override
  public OutputStream newOutputStream(boolean pBuffered) throws Exception  {
    return null;
  }
  // Création non supportée
  @Override
  public boolean createAsFile() throws Exception {
    return false;
  }
  // Un fichier simple ne peut pas être un dossier
  @Override
  public boolean createAsFolder() throws Exception {
    return false;
  }
  @Override
  public boolean removeSrc() throws Exception {
    return false;
  }  
}
