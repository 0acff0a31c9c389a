package com.velvevo.m.co.prescription;

import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;

/**
 * Prescription d'un univers : elle porte ses propres services, atteints par l'url
 * /p/prescription/service.
 */
public interface IWPrescription {

  /** Identifiant de la prescription. */
  public String hGetID();

  /**
   * The universe of the prescription. Loaders and services of the prescription take their universe
   * from here rather than receiving it separately.
   */
  public IWUnivers hGetUnivers();

  /** Service de la prescription de ce code, null s'il n'existe pas. */
  public IWService hGetService(String pCode) throws Exception;

  /** Inscrit un service dans la prescription (un service de même code est remplacé). */
  public void hAddService(IWService pService) throws Exception;

  /** Identifiant du noeud de départ des instances de la prescription. */
  public String hGetIdNoeudDepart() throws Exception;

  /** Intitulé de la description de la prescription. */
  public String hGetDescriptionIntitule();
}
