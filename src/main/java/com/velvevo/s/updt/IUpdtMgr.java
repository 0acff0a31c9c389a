package com.velvevo.s.updt;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Gestionnaire des ressources installées localement (types de workspaces, espaces système...) et de
 * leurs fournisseurs de mises à jour. Une ressource est désignée par sa clé et sa version.
 */
public interface IUpdtMgr {

  /**
   * La plus haute version installée localement de la ressource entre min et max.
   */
  public UpdtVersion searchLocalVersion(String pKey, UpdtVersion pMax, UpdtVersion pMin);

  /**
   * La ressource installée localement dans sa plus haute version entre min et max, null si aucune.
   */
  public IUpdtRes searchLocalRes(String pKey, UpdtVersion pMax, UpdtVersion pMin);

  /**
   * Fournisseur de mises à jour sans déclaration préalable (l'url peut être null).
   */
  public IUpdtProvider createAnonymousProvider(URL pUrl);

  /**
   * Relit les déclarations de tous les fournisseurs.
   */
  public void refreshAllProviders();

  /**
   * Installe les ressources contenues dans un jar.
   */
  public void installResFromJar(InputStream pJar, int pLength, boolean pAppendFiles, boolean pInstallOnly, boolean pSilent) throws Exception;

  /**
   * Same as the stream overload, but the jar is read from a file instead of a stream with a given
   * length.
   */
  public void installResFromJar(File pJar, boolean pAppendFiles, boolean pInstallOnly, boolean pSilent) throws Exception;
}
