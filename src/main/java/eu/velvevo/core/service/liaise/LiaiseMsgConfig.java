package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.security.IPermission;

/**
 * Configuration d'un type de message relayé par le service de liaison : à qui il est remis et la
 * permission que son émetteur doit avoir.
 */
public class LiaiseMsgConfig {

  /** Destinataires : tous les clients de la communauté, un seul ("to"), ou une liste ("tos"). */
  public static enum EDispatchTo {
    /**
     * Names must match the dispatchTo attribute, which the loader reads with valueOf.
     */
    all, single, subset
  }

  protected EDispatchTo fDispatchTo;

  /**
   * Null means the sender is not checked.
   */
  protected IPermission fPerm;

  public LiaiseMsgConfig(EDispatchTo pDispatchTo, IPermission pPerm) {
    fDispatchTo = pDispatchTo;
    fPerm = pPerm;
  }

  public EDispatchTo getDispatchTo() {
    return fDispatchTo;
  }

  /** Permission demandée à l'émetteur, null si le message n'en demande pas. */
  public IPermission getPerm() {
    return fPerm;
  }
}
