package eu.velvevo.wsp.res.impl;

import eu.velvevo.wsp.res.IResMgr;

/**
 * Base des gestionnaires de ressources : un gestionnaire peut être complété par un
 * sous-gestionnaire, consulté pour les ressources qu'il ne trouve pas lui-même (voir
 * {@link ResMgrBaseLoader}, qui le lit d'un élément subResMgr).
 */
public abstract class ResMgrBase implements IResMgr {

  /** Définit le sous-gestionnaire qui complète celui-ci. */
  public abstract void setSubResMgr(IResMgr pSubResMgr);
}
