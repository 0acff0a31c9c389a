package eu.velvevo.wsp.pack;

import eu.velvevo.fw.syntax.json.IJsonisable;

/**
 * Un pack : un ensemble de ressources, de types et d'options de wsp, installé d'un bloc.
 */
public interface IPack extends IJsonisable {

  /** Etat d'installation du pack. */
  public enum InstallStatus {
    installPending, installed, installFailed
  }

  /** Erreur d'un pack, de la moins grave à la plus grave ; les erreurs fatales empêchent son usage. */
  public enum ErrorPack {
    noError(false), versionPackUnknown(true), malformedPack(true), unknownError(true);

    protected final boolean fFatal;

    ErrorPack(boolean pFatal) {
      fFatal = pFatal;
    }

    public boolean isFatalError() {
      return fFatal;
    }
  }

  public String getIdPack();

  public InstallStatus getInstallStatus();

  public ErrorPack getError();

}
