package eu.velvevo.wsp.repos.hooks;

import eu.velvevo.wsp.item.IItem;

/**
 * Hook enregistré sur un workspace (IHWorkspace.IWorkspaceInternal.registerHook) et appelé avant
 * l'enregistrement d'un item mis à jour.
 */
public interface IUpdateItemHook {

  /**
   * Origine de la mise à jour.
   */
  public enum UpdateOrigin {
    /** Le contenu de l'item a été modifié (par un client ou un service). */
    contentUpdate
  }

  /**
   * Appelé avant l'enregistrement de l'item, qui peut encore être modifié.
   */
  public void onBeforeUpdateItem(IItem pItem, UpdateOrigin pOrigin) throws Exception;

}
