package eu.velvevo.wsp.lifecycle;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Transition du cycle de vie d'un item : depuis certains états, elle fait passer l'item dans son
 * état cible et exécute ses actions ({@link ILcAction}).
 */
public interface ILcTransition {

  /** Code de la transition dans son cycle de vie. */
  public String getCodeTransition();

  /**
   * Vérifie que l'utilisateur courant peut exécuter la transition sur l'item ; lève une
   * ScSecurityError sinon.
   */
  public void checkPerms(IWspSrc pItem) throws Exception;

  /**
   * Exécute la transition sur l'item : nouvel état, puis actions, dans le dialogue pDialog (un
   * dialogue du service de cycle de vie est créé s'il est null).
   */
  public void executeTransition(IWspSrc pItem, IDialog pDialog) throws Exception;
}
