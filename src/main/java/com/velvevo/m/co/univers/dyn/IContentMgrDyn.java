package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWContenuMgr;

/**
 * Gestionnaire de contenu dont les prescriptions sont construites à la demande depuis un jeu
 * fonctionnel (dossier des feuilles de comportement fc/ et de leurs ressources re_fo/) et un jeu
 * coordonné (dossier des contenus) de l'espace des sources.
 */
public interface IContentMgrDyn extends IWContenuMgr {

  /**
   * Prescription qui applique le jeu fonctionnel au jeu coordonné ; les feuilles et les contenus
   * modifiés depuis la demande précédente sont relus.
   * @param pUriJeuFc uri du jeu fonctionnel.
   * @param pUriJeuCo uri du dossier des contenus.
   * @param pCodeCompTypeRoot motif du code du type de composant du noeud de départ (null : aucun).
   * @param pIntitule intitulé de la prescription.
   */
  public IWPrescription hGetPrescriptionDyn(String pUriJeuFc, String pUriJeuCo, String pCodeCompTypeRoot, String pIntitule) throws Exception;
}
