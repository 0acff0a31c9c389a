package com.velvevo.m.co.service.sortie;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

/**
 * Service de sortie : un contenu, la page de sortie qui l'affiche et la donnée qui dit si l'accès
 * demande d'être authentifié ("N" : non) ; données du service, évaluées pour chaque dialogue.
 */
public class WServiceSortie extends WService {
  /**
   * All three fields default to IServiceData.NULL, so the getters return null only if a setter was
   * passed null.
   */
  protected IServiceData fContenu = IServiceData.NULL;
  protected IServiceData fPageSortie = IServiceData.NULL;
  protected IServiceData fNeedAuthentification = IServiceData.NULL;

  public final IWSDialog hNewDialog() {
    // Each call gives a fresh dialog bound to this service.
    return new HSDialogSortie(this);
  }

  public final IServiceData hGetContenu() {
    return fContenu;
  }

  public final IServiceData hGetPageSortie() {
    return fPageSortie;
  }

  public final IServiceData hGetNeedAuthentification() {
    return fNeedAuthentification;
  }

  final void xSetContenu(IServiceData pContenu) {
    fContenu = pContenu;
  }

  final void xSetPageSortie(IServiceData pPageSortie) {
    fPageSortie = pPageSortie;
  }

  final void xSetNeedAuthentification(IServiceData pNeedAuthentification) {
    fNeedAuthentification = pNeedAuthentification;
  }
}
