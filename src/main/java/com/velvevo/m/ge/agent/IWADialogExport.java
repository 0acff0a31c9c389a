package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IGenerator;

/**
 * Dialogue d'un agent exporté pendant une génération. Le générateur (celui du contexte de
 * génération du dialogue) le met en file, l'exécute, puis écrit son fichier résultat ; le script
 * d'entrée du dialogue conduit, dans la publication, vers sa page.
 */
public interface IWADialogExport extends IWADialog {

  /** Le générateur en cours (com.velvevo.m.ge.generateur), porté par le contexte de génération du dialogue. */
  public IGenerator hGetGenerateur();

  /** Ecrit dans pBuf le script d'entrée du dialogue (chargement de sa page). */
  public void hWriteScriptEntree(StringBuffer pBuf) throws Exception;

  /**
   * Etape de production : le générateur produit les pages d'étape 0 dans leur ordre d'arrivée,
   * puis les autres par étape croissante.
   */
  public int hGetStep() throws Exception;

  /** Le fichier résultat du dialogue, null s'il n'en produit pas. */
  public IDynamicFile hGetPageRes();

  /** Url de la page résultat, null si elle n'est pas fixée. */
  public String hGetUrlPageRes() throws Exception;

  /** Le fichier résultat donné par un générateur com.velvevo.m.ge.generator. */
  public com.velvevo.m.ge.generator.IDynamicFile getResultFile();

  /** Url du fichier résultat (celle de hGetUrlPageRes). */
  public String getResultFileUrl() throws Exception;

  /** Vrai si pDialog exporte la même chose que ce dialogue (sa page peut être reprise). */
  public boolean hIsEqualExport(IWADialogExport pDialog);

  /**
   * Appelé quand le générateur met le dialogue en file : le dialogue se rend indépendant de l'état
   * du dialogue en cours, pour être exécuté après lui.
   */
  public void hFreezeForAsynch();
}
