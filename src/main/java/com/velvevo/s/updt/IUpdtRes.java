package com.velvevo.s.updt;

import java.io.File;
import java.util.List;

/**
 * Une ressource dans une version donnée : son contenu local une fois installée.
 */
public interface IUpdtRes {

  public String getKey();

  public UpdtVersion getVersion();

  /**
   * The title of the resource. setTitle overrides it, as UpdtProvider does when its own
   * declaration gives a title for a resource found through a linked provider.
   */
  public String getTitleRes();

  public void setTitle(String pTitle);

  /**
   * Dossier local du contenu de la ressource.
   */
  public File getLocalFile();

  public boolean isLocallyAvailable();

  /**
   * Lance l'installation locale de la ressource.
   * @param pWait true pour attendre la fin de l'installation.
   * @param pReplaceContent true pour remplacer un contenu déjà installé.
   */
  public IUpdtResInstaller install(boolean pWait, boolean pReplaceContent);

  /**
   * Les évolutions (nouveautés, corrections) de la ressource depuis une version.
   */
  public List listDescriptionSince(UpdtVersion pLocalVersion);
}
