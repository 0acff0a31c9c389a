package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.universe.IUniverse;

import java.util.List;

/**
 * Base des services : code, univers ou prescription d'appartenance, url de publication.
 * <br>Le loader du service le crée puis l'inscrit par {@link #wInit(IWUnivers, String)} (service
 * d'univers) ou {@link #wInit(IWPrescription, String)} (service de prescription) ; chaque appel
 * passe ensuite par un nouveau dialogue, {@link #hNewDialog()}.
 * <br>C'est aussi un service de la dernière génération ({@link IService}) : celle-ci le retrouve
 * dans l'univers sous son code ; un service de cette génération n'a pas d'étape de cycle de vie.
 */
public abstract class WService implements IWService, IService {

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
    // Reset, so a service initialised earlier for a prescription now gets a universe urn.
    fUnivers = pUnivers;
    fPrescription = null;
    fCode = pCode;
    // Registration comes last, once code and universe are set.
    pUnivers.wAddService(this);
  }

  /**
   * Initialise le service comme service de la prescription et l'y inscrit.
   */
  public void wInit(IWPrescription pPrescription, String pCode) throws Exception {
    fPrescription = pPrescription;
    // The universe always comes from the prescription, so the two cannot disagree.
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
    // Example: code "eventlog" in prescription "p1" gives "/p/p1/eventlog", and as a universe
    // service "/u/eventlog".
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
    // pDialogPrec must not be null; its context, including the user, is shared with the new
    // dialog.
    vDialog.hSetDialogPrec(pDialogPrec);
    vDialog.hSetContext(pDialogPrec.hGetContext());
    return vDialog;
  }

  @Override
  public String getSvcCode() {
    return fCode;
  }

  @Override
  public IUniverse getUniverse() {
    // The cast requires the universe to also implement IUniverse.
    return (IUniverse) fUnivers;
  }

  /**
   * Dialogue de la dernière génération, appelé depuis un autre dialogue : celui de
   * {@link #hNewDialog(IHDialog)}, s'il est de cette génération.
   */
  @Override
  public ISvcDialog newDialog(IDialog pFromDialog) throws Exception {
    // The dialog built by hNewDialog must also implement ISvcDialog, or the cast fails.
    return (ISvcDialog) hNewDialog(pFromDialog);
  }

  /** Rien à lier. */
  @Override
  public void initAndLinkSvcs() throws Exception {
  }

  /** Rien à démarrer. */
  @Override
  public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
  }

  /** Rien à arrêter (les ressources sont libérées par {@link #wRemoveService()}). */
  @Override
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
  }

  @Override
  public void wSetUrlPublication(String pUrlPublication) {
    fUrlPublication = pUrlPublication;
  }

  public String wGetUrlPublication() {
    return fUrlPublication;
  }

  /**
   * Le service est retiré de son univers ou de sa prescription : il se détache de sa prescription et
   * garde son univers, que lisent encore ses dialogues en cours (la mise à jour d'une prescription,
   * dans gensimple, en retire les services). Les services qui tiennent des ressources les libèrent
   * avant d'appeler cette méthode.
   */
  @Override
  public void wRemoveService() throws Exception {
    // fUnivers is kept for dialogs still running; only the prescription link is cut.
    fPrescription = null;
  }

  @Override
  public String toString() {
    // Example: <service code="eventlog"
    // class="com.velvevo.m.co.service.eventlog.WServiceEventLog"/>.
    return "<service code=\"" + fCode + "\" class=\"" + getClass().getName() + "\"/>";
  }
}
