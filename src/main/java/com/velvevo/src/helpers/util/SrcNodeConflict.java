package com.velvevo.src.helpers.util;

/**
 * Nœud inexistant rendu à la place d'un nœud qui ne peut être atteint, avec la raison du conflit.
 */
public class SrcNodeConflict extends SrcNodeNull {

  /** L'uri demandée sort de l'arbre (ou du sous-arbre) du nœud de départ. */
  public static final SrcNodeConflict URI_OUT_OF_SCOPE = new SrcNodeConflict("uriOutOfScope");

  protected final String fConflict;

  /**
   * The constructor is protected, so conflicts are the shared constants such as URI_OUT_OF_SCOPE
   * or come from subclasses.
   */
  protected SrcNodeConflict(String pConflict) {
    // The uri is left empty. The reason is carried only in fConflict, which shows up solely
    // through toString.
    super("");
    fConflict = pConflict;
  }

  @Override
  public String toString() {
    return "<srcNodeConflict conflict=\"" + fConflict + "\"/>";
  }
}
