package eu.velvevo.commons.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Gestionnaire des permissions : les déclare (arbre de permissions sous les {@link Root_Perms}), et dit
 * si des rôles les accordent.
 * <p>Un gestionnaire local (celui d'un espace) est créé sur celui de l'univers : il retrouve les
 * permissions de son parent et en reprend les décisions des rôles là où il n'en a pas.</p>
 */
public class PermissionMgr {

  /** Gestionnaire commun, où les interfaces *_Perms déclarent leurs permissions. */
  public static final PermissionMgr GLOBAL = new PermissionMgr(null);

  protected PermissionMgr fParent;

  protected Map<String, IPermission> fPerms = new HashMap<String, IPermission>();

  /** Par rôle, les noms des permissions accordées (true) ou refusées (false). */
  protected Map<String, Map<String, Boolean>> fRolesPerms = new HashMap<String, Map<String, Boolean>>();

  public PermissionMgr(PermissionMgr pParent) {
    fParent = pParent;
  }

  /**
   * @return la permission pName, créée sous pParent si elle n'existe pas encore ici ni chez le parent.
   */
  public synchronized IPermission getOrCreate(String pName, IPermission pParent, String pApplyOn) {
    // The parent is searched too, so a permission declared there is returned as is. pParent and
    // pApplyOn are ignored when the permission already exists.
    IPermission vPerm = getIfExist(pName);
    if (vPerm == null) {
      vPerm = new Permission(pName, pParent, pApplyOn);
      // Registered in this manager only, never in the parent.
      fPerms.put(pName, vPerm);
    }
    return vPerm;
  }

  /**
   * @return la permission pName, ou null si elle n'est déclarée ni ici ni chez le parent.
   */
  public synchronized IPermission getIfExist(String pName) {
    IPermission vPerm = fPerms.get(pName);
    if (vPerm == null && fParent != null) {
      vPerm = fParent.getIfExist(pName);
    }
    return vPerm;
  }

  /**
   * Le rôle pRole accorde (pGranted true) ou refuse la permission pPerm et celles déclarées sous elle.
   */
  public void setRolePerm(String pRole, IPermission pPerm, boolean pGranted) {
    setRolePerm(pRole, pPerm.getName(), pGranted);
  }

  /**
   * Idem par le nom de la permission (celui de la configuration de l'univers) : elle peut n'être
   * déclarée qu'ensuite, par l'interface *_Perms de son service.
   */
  public synchronized void setRolePerm(String pRole, String pPermName, boolean pGranted) {
    Map<String, Boolean> vPerms = fRolesPerms.get(pRole);
    if (vPerms == null) {
      vPerms = new HashMap<String, Boolean>();
      fRolesPerms.put(pRole, vPerms);
    }
    // Stored by name, so a decision may precede the declaration. A second call for the same role
    // and name replaces the first.
    vPerms.put(pPermName, Boolean.valueOf(pGranted));
  }

  /**
   * Remonte de pPerm vers ses parents jusqu'à la première permission sur laquelle un des rôles se
   * prononce : un refus l'emporte sur un accord au même niveau.
   * @return TRUE si les rôles accordent la permission, FALSE s'ils la refusent, null s'ils ne disent rien.
   */
  public Boolean hasPermission(IPermission pPerm, RolesSet pRoles) {
    // No role means no decision, rather than a refusal.
    if (pRoles == null || pRoles.isEmpty()) {
      return null;
    }
    // The nearest permission with a decision wins: a grant on a child permission overrides a
    // refusal on its parent.
    for (IPermission vPerm = pPerm; vPerm != null; vPerm = vPerm.getParent()) {
      Boolean vDecision = xGetDecision(vPerm, pRoles);
      if (vDecision != null) {
        return vDecision;
      }
    }
    return null;
  }

  protected synchronized Boolean xGetDecision(IPermission pPerm, RolesSet pRoles) {
    Boolean vDecision = null;
    for (String vRole : pRoles) {
      Map<String, Boolean> vPerms = fRolesPerms.get(vRole);
      Boolean vRoleDecision = vPerms != null ? vPerms.get(pPerm.getName()) : null;
      // A refusal by any role ends the search at once, even when another role grants.
      if (vRoleDecision == Boolean.FALSE) {
        return Boolean.FALSE;
      }
      if (vRoleDecision != null) {
        vDecision = Boolean.TRUE;
      }
    }
    // The parent manager is asked only when no role decides here, and at each level before moving
    // to the parent permission. So the parent's decision on this permission beats a local decision
    // on its parent.
    if (vDecision == null && fParent != null) {
      vDecision = fParent.xGetDecision(pPerm, pRoles);
    }
    return vDecision;
  }

  protected static class Permission implements IPermission {
    protected String fName;
    protected IPermission fParent;
    protected String fApplyOn;

    protected Permission(String pName, IPermission pParent, String pApplyOn) {
      fName = pName;
      fParent = pParent;
      fApplyOn = pApplyOn;
    }

    public String getName() {
      return fName;
    }

    public IPermission getParent() {
      return fParent;
    }

    public String getApplyOn() {
      return fApplyOn;
    }

    @Override
    public String toString() {
      return fName;
    }
  }
}
