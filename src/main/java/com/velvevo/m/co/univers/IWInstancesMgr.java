package com.velvevo.m.co.univers;

import com.velvevo.m.co.instance.IWInstFormation;

/**
 * Gestionnaire des instances de formation d'un univers.
 * <br>L'univers l'initialise ({@link #wInitBegin(IWUnivers)} quand il lui est fixé,
 * {@link #wInitEnd(IWUnivers)} à la fin du chargement de l'univers) et le libère au déchargement.
 */
public interface IWInstancesMgr {

  /** Instance de cet identifiant, null si elle n'existe pas. */
  public IWInstFormation hGetInstanceById(String pId) throws Exception;

  /** Nouvelle définition d'instance de la prescription, d'identifiant unique, avec ces acteurs par rôle. */
  public IWInstanceDef hNewInstanceDef(String pPrescriptionId, String[] pRolesCodes, String[][] pActeursId) throws Exception;

  /** Supprime la définition d'instance et son instance. */
  public void hDeleteInstanceDef(IWInstanceDef pInstanceDef) throws Exception;

  /**
   * WUnivers calls this as soon as the manager is set, before services and other declarations are
   * read.
   */
  public void wInitBegin(IWUnivers pUnivers) throws Exception;

  /**
   * Called after the content manager's wInitEnd and before the univers services start.
   */
  public void wInitEnd(IWUnivers pUnivers) throws Exception;

  /**
   * Called after services are stopped and removed, and before the content manager is released.
   */
  public void wRemoveUnivers() throws Exception;

  public void wUnloadUnivers() throws Exception;
}
