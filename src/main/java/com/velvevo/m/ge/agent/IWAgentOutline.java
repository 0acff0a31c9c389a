package com.velvevo.m.ge.agent;

import com.velvevo.m.co.dialog.IHDialog;

/**
 * Agent placé dans le plan (outline) d'une publication, que le parcours du plan (OutlineWalker)
 * interroge pour chaque dialogue.
 */
public interface IWAgentOutline {

  /** Vrai si l'agent est exclu du plan pour ce dialogue : ni lui ni ses fils ne sont parcourus. */
  public boolean isRejected(IHDialog pDialog) throws Exception;

  /** Vrai si l'agent n'est pas une étape concrète : ses fils sont parcourus à sa place. */
  public boolean isSkipped(IHDialog pDialog) throws Exception;

  /** Vrai si l'agent donne une page concrète (matérialisée) pour ce dialogue. */
  public boolean isMaterialized(IHDialog pDialog) throws Exception;
}
