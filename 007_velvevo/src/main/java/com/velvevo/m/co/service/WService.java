package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;

/**
 * Base des services : code, univers ou prescription d'appartenance, url de publication.
 * <br>Le loader du service le crée puis l'inscrit par {@link #wInit(IWUnivers, String)} (service
 * d'univers) ou {@link #wInit(IWPrescription, String)} (service de prescription) ; chaque appel
 * passe ensuite par un nouveau dialogue, {@link #hNewDialog()}.
 */
public abstract class WService implements IWService {

  protected String fCode = null;

  protected IWUnivers fUnivers = null;

  /** Prescription du service, null pour un service d'univers. */
  protected IWPrescription fPrescription = null;

  /** Url de publication des ressources du service, fixée par le gestionnaire de contenu. */
  protected String fUrlPublication = null;

  /**
   * Initialise le service comme service de l'univers et l'y inscrit (un service de même code est
   * remplacé).
   */
  public void wInit(IWUnivers pUnivers, String pCode) throws Exception {
    fUnivers = pUnivers;
    fPrescription = null;
    fCode = pCode;
    pUnivers.wAddService(this);
  }

  /**
   * Initialise le service comme service de la prescription et l'y inscrit.
   */
  public void wInit(IWPrescription pPrescription, String pCode) throws Exception {
    fPrescription = pPrescription;
    fUnivers = pPrescription.hGetUnivers();
    fCode = pCode;
    pPrescription.hAddService(this);
  }

  @Override
  public final String hGetCode() {
    return fCode;
  }

  @Override
  public final IWUnivers hGetUnivers() {
    return fUnivers;
  }

  @Override
  public final IWPrescription hGetPrescription() {
    return fPrescription;
  }

  /**
   * "/u/code" pour un service d'univers, "/p/idPrescription/code" pour un service de prescription.
   */
  @Override
  public String hGetUrn() {
    if (fPrescription == null) return "/u/" + fCode;
    return "/p/" + fPrescription.hGetID() + "/" + fCode;
  }

  /**
   * Nouveau dialogue appelé depuis un autre dialogue : il en garde la trace et en reprend le
   * contexte (l'utilisateur notamment).
   */
  @Override
  public IWSDialog hNewDialog(IHDialog pDialogPrec) throws Exception {
    IWSDialog vDialog = hNewDialog();
    vDialog.hSetDialogPrec(pDialogPrec);
    vDialog.hSetContext(pDialogPrec.hGetContext());
    return vDialog;
  }

  @Override
  public void wSetUrlPublication(String pUrlPublication) {
    fUrlPublication = pUrlPublication;
  }

  public String wGetUrlPublication() {
    return fUrlPublication;
  }

  /**
   * Le service est retiré de son univers ou de sa prescription : il s'en détache. Les services qui
   * tiennent des ressources les libèrent avant d'appeler cette méthode.
   */
  @Override
  public void wRemoveService() throws Exception {
    fUnivers = null;
    fPrescription = null;
  }

  @Override
  public String toString() {
    return "<service code=\"" + fCode + "\" class=\"" + getClass().getName() + "\"/>";
  }
}
