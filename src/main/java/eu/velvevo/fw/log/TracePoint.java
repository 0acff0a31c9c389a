package eu.velvevo.fw.log;

import com.velvevo.s.fw.log.HTrace;

import eu.velvevo.fw.log.ILogMsg.LogType;

/**
 * <p>Point de trace, obtenu par TraceMgr.register. Son activation est celle de la trace HTrace de même code
 * (HTraceMgr : balise trace du fichier d'initialisation, administration des traces, mode sélectif par thread).</p>
 *
 * <p>Les messages d'un point de trace inactif ne sont pas publiés. Les textes peuvent être des formats String.format
 * suivis de leurs paramètres.</p>
 */
public class TracePoint {

  /** La trace qui porte l'activation. */
  protected HTrace fTrace;

  public TracePoint(HTrace pTrace) {
    fTrace = pTrace;
  }

  /** Indique si le point de trace est actif dans le thread courant. */
  public boolean isEnabled() {
    return fTrace.hIsActive();
  }

  /** Publie un message de debug (de type Info) si le point de trace est actif. */
  public void publishDebug(String pText, Object... pParams) {
    xPublish(pText, LogType.Info, pParams);
  }

  /** Publie une erreur si le point de trace est actif. */
  public void publishError(String pText) {
    xPublish(pText, LogType.Error);
  }

  public String toString() {
    return fTrace.hGetCode();
  }

  /** Publie le texte préfixé du code du point de trace. */
  protected void xPublish(String pText, LogType pType, Object... pParams) {
    // Checked again here, so a caller that skips isEnabled() still publishes nothing while the
    // point is inactive.
    if (isEnabled()) {
      // The code is prefixed, e.g. "[a.B] GET /x". pParams are passed on to LogMgr as they are.
      LogMgr.publishTrace("[" + fTrace.hGetCode() + "] " + pText, pType, pParams);
    }
  }
}
