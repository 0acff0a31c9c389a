package eu.velvevo.wsp.pack;

import eu.velvevo.fw.syntax.json.IJsonisable;

import java.util.List;

/**
 * Un pack : un ensemble de ressources, de types et d'options de wsp, installé d'un bloc.
 */
public interface IPack extends IJsonisable {

  /** Etat d'installation du pack. */
  public enum InstallStatus {
    /**
     * installPending is the status of a pack returned by an asynchronous install until the
     * background install ends.
     */
    installPending, installed, installFailed
  }

  /** Erreur d'un pack, de la moins grave à la plus grave ; les erreurs fatales empêchent son usage. */
  public enum ErrorPack {
    /**
     * Declaration order is severity order: Pack.setErrorIfHigher compares by ordinal. New values
     * must be inserted at their rank, and noError must stay first.
     */
    noError(false), versionPackUnknown(true), malformedPack(true), unknownError(true);

    protected final boolean fFatal;

    ErrorPack(boolean pFatal) {
      fFatal = pFatal;
    }

    public boolean isFatalError() {
      return fFatal;
    }
  }

  /**
   * Sorte de pack système : byDefault, installé par défaut au démarrage ; immutable, partie
   * statique du système, redéployé à chaque démarrage.
   */
  public enum SystemPackTypes {
    byDefault, immutable
  }

  public String getIdPack();

  /** Sorte de pack système, null pour un pack installé depuis une archive. */
  public SystemPackTypes isSystemPack();

  /** Ajoute les types et options de wsp du pack à la liste donnée (une nouvelle si null) et la retourne. */
  public List<IWspTypeDef> listWspTypeDef(List<IWspTypeDef> pResult);

  public InstallStatus getInstallStatus();

  public ErrorPack getError();

}
