package eu.velvevo.commons.extpoints;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;

import java.util.List;

/**
 * Points d'extension d'un niveau inferieur (un atelier) au-dessus de ceux de pParent (l'univers) :
 * les listes reunissent les entrees du parent puis les siennes (qui l'emportent a priorite egale),
 * les preferences et permissions de roles non definies ici sont lues dans le parent.
 */
public class SubExtPoints extends ExtPoints {

  protected final ExtPoints fParent;

  public SubExtPoints(ExtPoints pParent) {
    fParent = pParent;
  }

  @Override
  public synchronized Object getPref(String pCode, Object pDefault) {
    // containsKey: a preference set to null here hides the parent's value.
    if (fPrefs.containsKey(pCode)) {
      return fPrefs.get(pCode);
    }
    return fParent != null ? fParent.getPref(pCode, pDefault) : pDefault;
  }

  @Override
  public synchronized String getRoleSetPerm(String pRole) {
    if (fRoleSetPerms.containsKey(pRole)) {
      return fRoleSetPerms.get(pRole);
    }
    return fParent != null ? fParent.getRoleSetPerm(pRole) : null;
  }

  /** Sans gestionnaire de permissions propre, c'est le parent qui decide. */
  @Override
  public Boolean hasPermission(IPermission pPerm, RolesSet pRoles) {
    // With no manager of its own, the decision is the parent's, whatever the parent's level uses.
    if (fPermissionMgr == null && fParent != null) {
      return fParent.hasPermission(pPerm, pRoles);
    }
    return super.hasPermission(pPerm, pRoles);
  }

  @Override
  protected boolean xCollectEntries(String pListCode, List<ListEntry> pInto) {
    // vFound is computed first so that super.xCollectEntries always runs; placed after || it would
    // be skipped when the parent has entries. Parent entries come first, so local ones win at
    // equal priority.
    boolean vFound = fParent != null && fParent.xCollectEntries(pListCode, pInto);
    return super.xCollectEntries(pListCode, pInto) || vFound;
  }
}
