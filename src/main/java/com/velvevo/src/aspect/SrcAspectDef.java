/*
 * Describes an aspect as bits of a single int mask, set by chained builder methods that each OR
 * one flag and return this. Each query method tests one bit, and rightsToCheck folds the read
 * flags into right 1 and the write flags into right 4. The mask is meant to be fully declared in
 * the constructing expression before the definition is shared, as the TYPE constants of the
 * interfaces do.
 */
package com.velvevo.src.aspect;

/**
 * Définition d'aspect standard. Les propriétés se déclarent en chaîne à la construction :
 * <pre>new SrcAspectDef&lt;IMonAspect&gt;(IMonAspect.class).readContent().resolveId()</pre>
 */
public class SrcAspectDef<T> implements ISrcAspectDef<T> {

  /**
   * Each flag is a distinct power of two, so flags combine by OR without overlap. WRITE_PROPERTIES
   * has no matching query method and only counts in rightsToCheck.
   */
  protected static final int BIJECTION = 1;
  protected static final int READ_CONTENT = 2;
  protected static final int READ_META = 4;
  protected static final int READ_PROPERTIES = 8;
  protected static final int WRITE_CONTENT = 16;
  protected static final int WRITE_PROPERTIES = 32;
  protected static final int RESOLVE_PATH = 64;
  protected static final int INSTANTIATE_SRCCONTENT = 128;
  protected static final int INSTANTIATE_SRCNODE = 256;

  protected final Class<T> fAspectClass;

  /**
   * Starting from 0, a definition with no declared flag answers false to every query and requires
   * no rights.
   */
  protected int fFlags = 0;

  public SrcAspectDef(Class<T> pAspectClass) {
    fAspectClass = pAspectClass;
  }

  // -------------------------------------------
  // Déclaration
  // -------------------------------------------
  /** L'aspect est l'objet lui-même (identité). */
  public SrcAspectDef<T> bijection() {
    fFlags |= BIJECTION;
    return this;
  }

  public SrcAspectDef<T> readContent() {
    fFlags |= READ_CONTENT;
    return this;
  }

  public SrcAspectDef<T> readMeta() {
    fFlags |= READ_META;
    return this;
  }

  public SrcAspectDef<T> readProperties() {
    fFlags |= READ_PROPERTIES;
    return this;
  }

  public SrcAspectDef<T> writeContent() {
    fFlags |= WRITE_CONTENT;
    return this;
  }

  public SrcAspectDef<T> writeProperties() {
    fFlags |= WRITE_PROPERTIES;
    return this;
  }

  /** L'aspect résout des chemins relatifs en uris. */
  public SrcAspectDef<T> resolvePath() {
    fFlags |= RESOLVE_PATH;
    return this;
  }

  /** L'aspect résout des ids en uris : c'est une résolution de chemin. */
  public SrcAspectDef<T> resolveId() {
    // This sets the same RESOLVE_PATH bit, so a definition declared with resolveId cannot be told
    // apart from one declared with resolvePath.
    return resolvePath();
  }

  public SrcAspectDef<T> instantiateSrcContent() {
    fFlags |= INSTANTIATE_SRCCONTENT;
    return this;
  }

  public SrcAspectDef<T> instantiateSrcNode() {
    fFlags |= INSTANTIATE_SRCNODE;
    return this;
  }

  // -------------------------------------------
  // Implémentation ISrcAspectDef
  // -------------------------------------------
  public Class<T> getAspectClass() {
    return fAspectClass;
  }

  public boolean isBijection() {
    return (fFlags & BIJECTION) != 0;
  }

  public boolean canReadContent() {
    return (fFlags & READ_CONTENT) != 0;
  }

  public boolean canReadMeta() {
    return (fFlags & READ_META) != 0;
  }

  public boolean canReadProperties() {
    return (fFlags & READ_PROPERTIES) != 0;
  }

  public boolean canWriteContent() {
    return (fFlags & WRITE_CONTENT) != 0;
  }

  public boolean canResolvePath() {
    return (fFlags & RESOLVE_PATH) != 0;
  }

  public boolean canInstantiateSrcContent() {
    return (fFlags & INSTANTIATE_SRCCONTENT) != 0;
  }

  public boolean canInstantiateSrcNode() {
    return (fFlags & INSTANTIATE_SRCNODE) != 0;
  }

  public int rightsToCheck() {
    // With readMeta().writeProperties(), the flags are 4|32=36. Then 36&(2|4|8)=4 is not zero,
    // which adds 1, and 36&(16|32)=32 is not zero, which adds 4, so the result is 5. A
    // bijection-only definition (flags 1) gives 0, so an identity aspect needs no rights.
    int vRights = 0;
    // 1 : lecture
    if ((fFlags & (READ_CONTENT | READ_META | READ_PROPERTIES)) != 0) vRights |= 1;
    // 4 : écriture
    if ((fFlags & (WRITE_CONTENT | WRITE_PROPERTIES)) != 0) vRights |= 4;
    return vRights;
  }
}
