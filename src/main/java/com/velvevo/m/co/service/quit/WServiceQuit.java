package com.velvevo.m.co.service.quit;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

/**
 * Service de sortie : il clôt la session de l'utilisateur puis renvoie vers la page donnée par
 * l'élément urlredirection du service.
 */
public class WServiceQuit extends WService {

  /**
   * A fixed serialVersionUID keeps serialized services readable across compatible class changes.
   */
  private static final long serialVersionUID = 2903446517233180342L;

  /** Url vers laquelle le navigateur est renvoyé ; sans elle, la réponse est un simple statut 200. */
  protected IServiceData fPageRedirection = IServiceData.NULL;

  public final IWSDialog hNewDialog() {
    // Each call gives a fresh dialog bound to this service.
    return new HSDialogQuit(this);
  }

  public final IServiceData hGetPageRedirection() {
    return fPageRedirection;
  }

  final void xSetPageRedirection(IServiceData pPageRedirection) {
    fPageRedirection = pPageRedirection;
  }
}
