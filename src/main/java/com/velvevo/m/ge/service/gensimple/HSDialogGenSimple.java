/*
 * Runs one request against the simple generation service, choosing its work from the action code.
 * The display actions do nothing and return the dialog itself. The generate action builds a
 * multi-support generator from the service's source and destination, runs it on a temporary
 * instance of the prescription, and closes the destination with a flag that says whether the run
 * failed. The update action reloads the prescription while gathering the current thread's log
 * messages into fMessage, which hGetNewTraces then returns in place of the service's traces. Any
 * other action goes to the parent dialog.
 */
package com.velvevo.m.ge.service.gensimple;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.fs.WContenuMgrFs;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.m.ge.generateur.multisupport.HGenerateurMultiSupport;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.log.IHLogReaderObject;

public class HSDialogGenSimple extends HSDialog implements IHLogReaderObject {

  /**
   * Action codes compared in xExecute; Afficher is also the default when the request names no
   * action.
   */
  public final static String CDACTION_GENERER = "Generer";
  public final static String CDACTION_AFFICHER = "Afficher";
  public static final String CDACTION_AFFICHER_TOUT = "AfficherTout";
  public final static String CDACTION_MAJPRESCRIPTION = "MajPrescription";

  /**
   * Static and not final, so one assignment changes the result page for every dialog of this
   * class.
   */
  public static String sPageResultat = "/serv/gensimple.jsp";

  /**
   * Stays null until the update action writes to it; hGetNewTraces falls back to the service's
   * traces while it is null.
   */
  protected StringBuffer fMessage = null;
  /**
   * Name of the thread that ran the update action; hReadObject keeps only log messages carrying
   * this name.
   */
  protected String fThreadName = null;

  public HSDialogGenSimple(WServiceGenSimple pService) {
    super(pService);
  }

  @Override
  public int hGetEtatGenerateur() {
    // Returns 0 until the service has been given a generator, then the destination status of the
    // last generator set on it.
    IGenerator generateurCourant = ((WServiceGenSimple)fService).hGetGenerateurCourant();
    return (generateurCourant != null) ? generateurCourant.getDestStatus() : 0;
  }

  @Override
  public String hGetNewTraces() {
    if (fMessage != null)
      return fMessage.toString();
    else
      return ((WServiceGenSimple)fService).hGetNewTraces();
  }

  @Override
  public Object hGetPageResultat() {
    return sPageResultat;
  }

  public String hGetUrlPrescGeneree() throws Exception {
    // Resolves the destination data held by the service against this dialog (by default
    // /gen/<prescription id>/), then makes it an absolute URL through the servlet context.
    String controleur = ((WServiceGenSimple)fService).hGetUriDestination().hGetValue(this, fService, null);
    return hGetUnivers().hGetContextExecHttpServlet().hBuildUrlAbsRessource(controleur, hGetUnivers());
  }

  @Override
  public void hReadObject(IHLogMessage pMessage) {
    // Messages from other threads are ignored; while fThreadName is still null, equals returns
    // false for any non-null thread name, so nothing is gathered.
    if (pMessage.hGetThreadName().equals(fThreadName)) {
      if (fMessage == null)
        fMessage = new StringBuffer();
      fMessage.append(pMessage.hGetString());
    }
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_AFFICHER;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    IHDialog retour = this;
    String action = hGetCdAction();
    // Read up front for the update branch; the generate branch asks the service for the
    // prescription again.
    IWPrescription prescription = fService.hGetPrescription();
    if (CDACTION_AFFICHER.equals(action) || CDACTION_AFFICHER_TOUT.equals(action)) {
      // display actions: nothing to execute
    } else if (CDACTION_GENERER.equals(action)) {
      // A new generator for each run: its source root is the root source found for the IHM URI
      // inside the sources space, and its destination is the service's cached destination.
      IGenerator generateur = new HGenerateurMultiSupport();
      generateur.setPubRoot(new HSourceFs(null, SrcFeatureAlternateUrl.getFilePath(hGetUnivers().hGetEspaceSources()), "/").hFindRootSource(((WServiceGenSimple)fService).hGetUriIhmSource(this)));
      generateur.setDestRoot(((WServiceGenSimple)fService).hGetDestination(this));
      ((WServiceGenSimple)fService).hSetGenerateurCourant(generateur, this);
      // The destination is locked first: if that fails, nothing is made and the lock is not ours
      // to close. A temporary instance of the prescription is then made for this run. The finally
      // block deletes it even when generation throws.
      generateur.initDestination();
      // Declared outside the try so the finally block can tell whether the instance was actually
      // created.
      IWInstanceDef instanceDef = null;
      try {
        instanceDef = hGetUnivers().hGetInstancesMgr().hNewInstanceDef(fService.hGetPrescription().hGetID(), null, (String[][])null);
        IWInstFormation instance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(instanceDef.hGetID());
        generateur.setProperty("callerDialog", this);
        generateur.generate(instance, null, "", "", "");
        // closeDestination gets false after a successful generate and true in the catch, where the
        // exception is then rethrown to the caller.
        generateur.closeDestination(false);
      } catch (Exception e) {
        generateur.closeDestination(true);
        throw e;
      } finally {
        // Null when hNewInstanceDef itself threw, in which case there is nothing to delete.
        if (instanceDef != null)
          hGetUnivers().hGetInstancesMgr().hDeleteInstanceDef(instanceDef);
      }
    } else if (CDACTION_MAJPRESCRIPTION.equals(action)) {
      // Recorded before subscribing, so hReadObject can match messages from the very start of the
      // update.
      fThreadName = Thread.currentThread().getName();
      HLogMgr.hSubscribeObject(this);
      try {
        ((WContenuMgrFs)hGetUnivers().hGetContenuMgr()).wMajPrescrForm(prescription);
        // The returned component is discarded; only the call itself matters here.
        hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(prescription, prescription.hGetIdNoeudDepart());
        if (fMessage == null)
          fMessage = new StringBuffer();
        // The success text is appended after any log messages already gathered during the update.
        fMessage.append("La prescription '").append(prescription.hGetDescriptionIntitule()).append("' (code '").append(prescription.hGetID()).append("') a été mise a jour.");
      } catch (Exception e) {
        // A failure is published to the log instead of being thrown, so the method still returns
        // this dialog.
        HLogMgr.hPublishException(e, "Echec à la compilation.");
      }
      // After this call, later log messages are no longer read into fMessage.
      HLogMgr.hUnsubscribeObject(this);
    } else {
      retour = super.xExecute();
    }
    return retour;
  }

}
