package eu.velvevo.core.universe;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.service.IService;

/**
 * Univers vu par les services de la dernière génération (eu.velvevo.core) : c'est l'univers
 * ({@link IWUnivers}) qui porte aussi ses points d'extension, ses permissions et le cycle de vie
 * des {@link IService} qu'il déclare. Les deux générations de services partagent ainsi un seul
 * univers.
 */
public interface IUniverse extends IWUnivers {

  /** Code de l'univers (celui de {@link #hGetCode()}). */
  public String getUniverseCode();

  /**
   * Service de l'univers de ce code, null si l'univers n'en déclare pas.
   * @throws ClassCastException si le service de ce code n'est pas un {@link IService} (tous ceux
   *         bâtis sur WService le sont).
   */
  public IService getService(String pCode);

  /**
   * Univers parent, dont les services esclaves reprennent les dialogues de même code ; null pour un
   * univers sans parent, ce qu'est tout univers de ce programme (il n'en sert qu'un).
   */
  public default IUniverse getParentUniverse() {
    // The default returns null, so callers must treat the universe as having no parent. Slave
    // services then find no parent dialogs of the same code to take over unless an implementation
    // overrides this. Code walking up the parent chain stops at the first universe reached, which
    // here is always the program's single universe.
    return null;
  }

  /** Points d'extension de l'univers, que les ateliers complètent par les leurs. */
  public ExtPoints getExtPoints();

  /** Gestionnaire des permissions de l'univers (il reprend celles déclarées globalement). */
  public PermissionMgr getPermissionMgr();

  /**
   * Vérifie que l'utilisateur du thread courant a la permission dans l'univers.
   * @throws ScSecurityError si ses rôles la lui refusent (ou ne la lui accordent pas, en sécurité
   *         renforcée).
   */
  public void checkPermission(IPermission pPerm) throws ScSecurityError;

  /**
   * Enveloppe un traitement à lancer dans un autre thread (exécuteur, tâche différée) : il s'y
   * exécute pour l'utilisateur donné (aucun si null), l'utilisateur du thread étant rétabli ensuite.
   */
  public Runnable wrapThreadSession(Runnable pRunnable, IUser pUser);

  /**
   * Consigne une activité dans le journal de l'univers : son type, l'utilisateur du thread et, pour
   * chaque dialogue donné, son service, son action et ses données marquées par
   * {@link eu.velvevo.commons.actlog.ActLogField}.
   */
  public void logActivity(String pType, Object... pArgs);
}
