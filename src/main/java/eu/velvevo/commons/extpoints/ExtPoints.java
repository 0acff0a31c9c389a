package eu.velvevo.commons.extpoints;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurityError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Points d'extension : des listes nommees auxquelles les services s'ajoutent (par exemple les
 * fournisseurs de hints sous "hints:providers"), des preferences nommees et, par role, le nom de
 * la permission requise pour attribuer ce role. Le niveau univers est un ExtPoints, chaque
 * atelier un SubExtPoints qui le complete ou le masque.
 */
public class ExtPoints {

  /** Une entree de liste, identifiee par sa cle dans la liste. */
  protected static class ListEntry {
    protected final String fKey;
    protected final int fPriority;
    protected final Object fValue;
    protected final float fOrder;
    protected final boolean fRemove;

    protected ListEntry(String pKey, int pPriority, Object pValue, float pOrder, boolean pRemove) {
      fKey = pKey;
      fPriority = pPriority;
      fValue = pValue;
      fOrder = pOrder;
      fRemove = pRemove;
    }
  }

  /**
   * Per list code, the entries in declaration order, as declared. Duplicate keys and removals are
   * kept here and resolved on each read by xResolveList.
   */
  protected final Map<String, List<ListEntry>> fLists = new LinkedHashMap<String, List<ListEntry>>();

  protected final Map<String, Object> fPrefs = new LinkedHashMap<String, Object>();

  protected final Map<String, String> fRoleSetPerms = new LinkedHashMap<String, String>();

  /** Gestionnaire des permissions accordees aux roles a ce niveau (celui de l'univers), ou null. */
  protected PermissionMgr fPermissionMgr = null;

  /**
   * Declare une entree pKey dans la liste pListCode. Pour une meme cle, l'entree de plus forte
   * priorite l'emporte, et a priorite egale la derniere declaree (celle de l'atelier sur celle de
   * l'univers) : redeclarer une cle remplace donc sa valeur. Une entree pRemove masque la cle.
   * Les valeurs retenues sont rangees par pOrder croissant, puis dans l'ordre de declaration.
   */
  public synchronized void addToList(String pListCode, String pKey, int pPriority, Object pValue, float pOrder, boolean pRemove) {
    List<ListEntry> vEntries = fLists.get(pListCode);
    if (vEntries == null) {
      vEntries = new ArrayList<ListEntry>();
      fLists.put(pListCode, vEntries);
    }
    // Never replaces an earlier entry for the same key. The winner is chosen at read time.
    vEntries.add(new ListEntry(pKey, pPriority, pValue, pOrder, pRemove));
  }

  /**
   * @return les valeurs de la liste (voir addToList), non modifiable, ou null si aucune entree n'a
   *         ete declaree sous ce code.
   */
  @SuppressWarnings("unchecked")
  public <T> List<? extends T> getList(String pListCode) {
    // The entries are copied under the lock in xCollectEntries, so resolution works on a snapshot.
    List<ListEntry> vEntries = xResolveList(pListCode);
    if (vEntries == null) {
      return null;
    }
    List<T> vResult = new ArrayList<T>(vEntries.size());
    for (ListEntry vEntry : vEntries) {
      // The cast is unchecked: a value of another type fails only where the caller uses it.
      vResult.add((T) vEntry.fValue);
    }
    return Collections.unmodifiableList(vResult);
  }

  /**
   * @return les valeurs de la liste par cle, dans l'ordre de getList, ou null si aucune entree n'a
   *         ete declaree sous ce code.
   */
  public Map<String, Object> getListAsMap(String pListCode) {
    List<ListEntry> vEntries = xResolveList(pListCode);
    if (vEntries == null) {
      return null;
    }
    Map<String, Object> vResult = new LinkedHashMap<String, Object>();
    for (ListEntry vEntry : vEntries) {
      // Keys are unique after resolution, so no put overwrites another.
      vResult.put(vEntry.fKey, vEntry.fValue);
    }
    return vResult;
  }

  /**
   * @return la preference pCode, ou pDefault si elle n'est pas definie.
   */
  public synchronized Object getPref(String pCode, Object pDefault) {
    // containsKey rather than get: a preference set to null returns null, not pDefault.
    return fPrefs.containsKey(pCode) ? fPrefs.get(pCode) : pDefault;
  }

  public synchronized void setPref(String pCode, Object pValue) {
    fPrefs.put(pCode, pValue);
  }

  /**
   * @return le nom de la permission requise pour attribuer ou retirer le role pRole, ou null si ce
   *         role n'en demande pas.
   */
  public synchronized String getRoleSetPerm(String pRole) {
    return fRoleSetPerms.get(pRole);
  }

  public synchronized void setRoleSetPerm(String pRole, String pPerm) {
    fRoleSetPerms.put(pRole, pPerm);
  }

  public void setPermissionMgr(PermissionMgr pPermissionMgr) {
    fPermissionMgr = pPermissionMgr;
  }

  /**
   * Les roles pRoles accordent-ils la permission ? Decide par le gestionnaire de permissions de ce
   * niveau (sans gestionnaire, par PermissionMgr.GLOBAL).
   * @return TRUE si un role l'accorde, FALSE si elle est refusee ou si les roles ne disent rien
   *         (ses appelants la rendent comme un boolean, ou ne retiennent que TRUE).
   */
  public Boolean hasPermission(IPermission pPerm, RolesSet pRoles) {
    // The comparison with TRUE turns a null decision, where the roles say nothing, into false.
    return (fPermissionMgr != null ? fPermissionMgr : PermissionMgr.GLOBAL).hasPermission(pPerm, pRoles) == Boolean.TRUE;
  }

  /**
   * Verifie que les roles pRoles accordent la permission : une permission qu'aucun role n'accorde
   * est une erreur.
   */
  public void checkPermission(IPermission pPerm, RolesSet pRoles) throws ScSecurityError {
    if (!hasPermission(pPerm, pRoles)) {
      throw new ScSecurityError("Permission '" + pPerm.getName() + "' refusee aux roles " + pRoles + ".");
    }
  }

  /**
   * Ajoute a pInto les entrees declarees sous pListCode, dans l'ordre de declaration.
   *
   * @return false si aucune liste n'est declaree sous ce code.
   */
  protected synchronized boolean xCollectEntries(String pListCode, List<ListEntry> pInto) {
    List<ListEntry> vEntries = fLists.get(pListCode);
    if (vEntries == null) {
      return false;
    }
    // Copies the entries into pInto, so the caller never holds this level's own list.
    pInto.addAll(vEntries);
    return true;
  }

  /**
   * Entrees retenues de la liste, rangees : une par cle (plus forte priorite, puis la derniere),
   * sans les cles masquees, triees par ordre.
   */
  protected List<ListEntry> xResolveList(String pListCode) {
    List<ListEntry> vAll = new ArrayList<ListEntry>();
    if (!xCollectEntries(pListCode, vAll)) {
      return null;
    }
    Map<String, ListEntry> vByKey = new LinkedHashMap<String, ListEntry>();
    for (ListEntry vEntry : vAll) {
      ListEntry vCurrent = vByKey.get(vEntry.fKey);
      // With >=, the later declaration wins at equal priority, so a workshop entry replaces the
      // universe's. Example: key a at priority 1, then 0, then 1 keeps the third entry.
      if (vCurrent == null || vEntry.fPriority >= vCurrent.fPriority) {
        // Retirer puis remettre : l'entree gagnante prend le rang de sa declaration.
        vByKey.remove(vEntry.fKey);
        vByKey.put(vEntry.fKey, vEntry);
      }
    }
    List<ListEntry> vResult = new ArrayList<ListEntry>(vByKey.size());
    for (ListEntry vEntry : vByKey.values()) {
      // Removal applies only to the winning entry: a remove entry hides the key unless a later or
      // higher-priority entry for it wins.
      if (!vEntry.fRemove) {
        vResult.add(vEntry);
      }
    }
    // Tri stable : a ordre egal, l'ordre de declaration est garde.
    vResult.sort((pA, pB) -> Float.compare(pA.fOrder, pB.fOrder));
    return vResult;
  }
}
