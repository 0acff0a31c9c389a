package eu.velvevo.core.service.ping;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

/**
 * Dialogue du service de test de vie. L'action "Ping" vérifie que le service est toujours celui
 * que son univers déclare sous son code ; un échec est conservé dans {@link #getError()} et envoyé
 * par l'émetteur (SvcPingSender).
 */
public class SvcPingDialog extends HSDialog {

  public static final String CDACTION_PING = "Ping";

  /** Nom de l'émetteur de la réponse, déclaré dans l'environnement d'exécution. */
  public static String sSvcPingSender = "SvcPingSender";

  protected ILogMsg fError = null;

  public SvcPingDialog(SvcPing pService) {
    super(pService);
  }

  /** Erreur rencontrée par l'action, null si le test a réussi. */
  public ILogMsg getError() {
    return fError;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    // The sender is returned whether the test passed or failed; it reads getError to choose the
    // answer.
    return sSvcPingSender;
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_PING;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    String vCdAction = hGetCdAction();
    // Navigation is left to the base dialog and is not tested.
    if (CDACTION_GOTO.equals(vCdAction)) return super.xExecute();
    try {
      if (!CDACTION_PING.equals(vCdAction)) throw LogMgr.newException("Action '%s' inconnue du service '%s'.", vCdAction, fService.hGetCode());
      // Identity comparison: a service replaced under the same code fails the test.
      if (hGetUnivers() == null || hGetUnivers().hGetService(fService.hGetCode()) != fService) {
        throw LogMgr.newException("Le service '%s' n'est plus déclaré dans son univers.", fService.hGetCode());
      }
    } catch (Exception e) {
      // The error is kept rather than thrown, so the sender can still answer with it.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }
}
