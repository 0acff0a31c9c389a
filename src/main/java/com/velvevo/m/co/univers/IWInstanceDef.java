package com.velvevo.m.co.univers;

/**
 * Définition d'une instance de formation : son identifiant, sa prescription, son intitulé, son
 * icône et les acteurs de chacun de ses rôles (hGetActeursId()[i] : comptes du rôle
 * hGetRolesCodes()[i]).
 */
public interface IWInstanceDef {

  public String hGetID() throws Exception;

  public String hGetPrescriptionId();

  public String hGetIntitule();

  public String hGetIcone();

  /**
   * Parallel to hGetActeursId(): index i of both arrays describes the same role, so the two arrays
   * must keep the same length and order.
   */
  public String[] hGetRolesCodes();

  public String[][] hGetActeursId();

  /** Comptes des acteurs du rôle, null si la définition n'a pas ce rôle. */
  public String[] hGetActeursIdByRole(String pRole);

  /** Vrai si le compte tient ce rôle dans l'instance. */
  public boolean hIsUserRole(String pRole, String pIdActeur);

  public void wSetPrescriptionId(String pPrescriptionId) throws Exception;
}
