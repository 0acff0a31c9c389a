package com.velvevo.src.helpers.base;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Node that refuses every change. Create, write and remove give false or null, and rights are
 * fixed at read-only.
 */
public abstract class SrcNodeReadOnlyBase extends SrcNodeBase implements IAccessRightsAspect {

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    if (pType == IAccessRightsAspect.TYPE)
      return this;
    return super.getAspect(pType);
  }

  // Pas de création dans l'arbre non modifiable
  public boolean createAsFile() throws Exception {
    return false;
  }

  // Pas de création dans l'arbre non modifiable
  public boolean createAsFolder() throws Exception {
    return false;
  }

  // Pas de flux de lecture
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    // No input stream either, so reading content through this node gives null.
    return null;
  }

  // Pas de modification dans l'arbre non modifiable
  public OutputStream newOutputStream(boolean pBuffered) throws Exception {
    return null;
  }

  // Pas de suppression dans l'arbre non modifiable
  public boolean removeSrc() throws Exception {
    return false;
  }

  // -------------------------------------------
  // Implémentation IAccessRightsAspect
  // -------------------------------------------
  // On simule une source en lecture seule (3)
  public int getRights() throws Exception {
    // 3 is the same read-only code FsMiniSrcContent.getRights returns.
    return 3;
  }

}
