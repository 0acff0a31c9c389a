package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWContenuMgr;

import java.util.regex.Pattern;

/**
 * Gestionnaire de contenu dont les prescriptions sont compilées depuis les feuilles de comportement
 * et les contenus de l'espace des sources (ateliers).
 */
public interface IContentMgrWsp extends IWContenuMgr {

  /**
   * Prescription qui applique le jeu de feuilles de comportement au contenu.
   * @param pUriSrcPresc uri du dossier des feuilles de comportement.
   * @param pUriContenu uri du contenu.
   * @param pSelectionSrcFc motif des uri des feuilles retenues (null : toutes).
   * @param pSelectionExclureSrcFc motif des uri des feuilles écartées (null : aucune).
   * @param pAlgoTri ordre des composants.
   */
  public IWPrescription hGetPrescriptionWsp(String pUriSrcPresc, String pUriContenu, Pattern pSelectionSrcFc, Pattern pSelectionExclureSrcFc, String pAlgoTri) throws Exception;
}
