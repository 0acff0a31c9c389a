package eu.velvevo.commons.security;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Les rôles de l'utilisateur courant dans un contexte (un noeud, un espace...), modifiables par les hooks
 * qui les surchargent. Les permissions qu'ils donnent sont évaluées par
 * {@link PermissionMgr#hasPermission(IPermission, RolesSet)}.
 */
public class RolesSet extends LinkedHashSet<String> {

  /**
   * Serializable through LinkedHashSet; the fixed id keeps older serialized forms readable.
   */
  private static final long serialVersionUID = 1L;

  public RolesSet() {
  }

  /**
   * Copies pRoles in their iteration order; duplicates collapse into one entry, as in any set.
   */
  public RolesSet(Collection<String> pRoles) {
    super(pRoles);
  }
}
