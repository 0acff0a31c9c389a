package eu.velvevo.wsp.lifecycle;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Cycle de vie des items : un état par défaut et des transitions entre états.
 */
public interface ILifeCycle {

  /** Etat d'un item qui n'en a encore reçu aucun. */
  public String getDefaultState(IWspSrc pItem) throws Exception;

  /**
   * @return la transition de code pCodeTransition si elle part de l'état courant de l'item, null
   * sinon (transition inconnue ou non disponible dans cet état).
   */
  public ILcTransition getTransition(IWspSrc pItem, String pCodeTransition, IDialog pDialog) throws Exception;
}
