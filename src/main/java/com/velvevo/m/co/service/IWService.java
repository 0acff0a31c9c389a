package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;

/**
 * Service d'un univers ou d'une prescription, atteint par l'url /u/code (ou /p/prescription/code).
 * <br>Chaque appel au service passe par un nouveau dialogue ({@link #hNewDialog()}).
 */
public interface IWService {

  /** Code du service, unique dans son univers ou sa prescription. */
  public String hGetCode();

  /** Univers du service (celui de sa prescription pour un service de prescription). */
  public IWUnivers hGetUnivers();

  /** Prescription du service, null pour un service d'univers. */
  public IWPrescription hGetPrescription();

  /** Url du service dans son univers : "/u/code", ou "/p/prescription/code". */
  public String hGetUrn();

  /** Nouveau dialogue du service. */
  public IWSDialog hNewDialog() throws Exception;

  /** Nouveau dialogue du service appelé depuis un autre dialogue, dont il reprend le contexte. */
  public IWSDialog hNewDialog(IHDialog pDialogPrec) throws Exception;

  /** Fixe l'url de publication des ressources du service (donnée par le gestionnaire de contenu). */
  public void wSetUrlPublication(String pUrlPublication);

  /** Retire le service de son univers ou de sa prescription et libère ses ressources. */
  public void wRemoveService() throws Exception;
}
