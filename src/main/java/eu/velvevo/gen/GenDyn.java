package eu.velvevo.gen;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

/**
 * Générateur dynamique : chaque url est produite à la demande (execute) ; ses traces sont publiées.
 */
public abstract class GenDyn extends GenBase implements IGenDynamic {

  /** Rien n'est gardé en cache par défaut. */
  public boolean isCacheAllowed(String pPathPage, String pQueryString) {
    // Every page is regenerated on each request.
    return false;
  }

  public void addTrace(ILogMsg pMsg) {
    // A dynamic generator has no trace file, so every message goes straight to the log.
    LogMgr.publishMessage(pMsg);
  }
}
