package eu.velvevo.core.service;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.core.dialog.IDialog;

/**
 * Dialogue d'un service de la dernière génération. C'est aussi un dialogue de service
 * ({@link IWSDialog}) : le connecteur de requêtes de l'univers le crée, l'initialise par son lecteur,
 * l'exécute et envoie son résultat par son émetteur.
 */
public interface ISvcDialog extends IDialog, IWSDialog {

  /** Type du journal d'activité des dialogues de service (voir IUniverse.logActivity). */
  public static final String ACTLOGTYPE_svcDialog = "svcDialog";

  /** Service du dialogue. */
  public IService getService();

  /** Paramètre de l'action (souvent le code d'un atelier). */
  public String getParam();
}
