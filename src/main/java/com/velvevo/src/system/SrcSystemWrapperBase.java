package com.velvevo.src.system;

/**
 * Base des systèmes qui enveloppent un sous-système (défini dans leur propre définition) et en
 * transforment les sources.
 */
public abstract class SrcSystemWrapperBase extends SrcSystemBase {

  protected ISrcSystem fSubSourceSystem = null;

  /**
   * Le sous-système partage le propriétaire.
   */
  @Override
  public void setOwner(Object pOwner) {
    super.setOwner(pOwner);
    // The owner reaches the sub-system only if it is already set. setSubSourceSystem does not pass
    // the owner along, so it must be called first.
    if (fSubSourceSystem != null) fSubSourceSystem.setOwner(pOwner);
  }

  public void setSubSourceSystem(ISrcSystem pSubSourceSystem) {
    fSubSourceSystem = pSubSourceSystem;
  }
}
