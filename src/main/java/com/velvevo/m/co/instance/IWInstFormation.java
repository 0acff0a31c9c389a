package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.user.IUser;

/**
 * Instance de formation : l'arbre d'agents créé pour une prescription, atteint par son identifiant.
 */
public interface IWInstFormation {

  /** Identifiant de l'instance. */
  public String hGetID();

  /** Prescription dont l'instance est issue. */
  public IWPrescription hGetPrescription();

  /** Agent racine de l'instance. */
  public IWAgent hGetAgentRoot() throws Exception;

  /** Agent de l'instance désigné par la référence, null s'il n'existe pas. */
  public IWAgent hGetAgentParRef(String pRef) throws Exception;

  /** Agent principal de l'instance pour ce code de composant. */
  public IWAgent hGetAgentPrinc(String pCodeComposant) throws Exception;

  /** Fixe la valeur d'un état de l'instance. */
  public void hSetEtat(String pCode, String pValeur);

  /** Enregistre l'instance si le dialogue l'a modifiée. */
  public void wSaveIfNecessary(IHDialog pDialog) throws Exception;

  /** Enregistre l'instance si elle a été modifiée. */
  public void wSaveIfNecessary() throws Exception;

  /** Valeur d'un état de l'instance, null s'il n'est pas défini. */
  public String hGetEtat(String pCode);

  /** Premier acteur de l'instance qui tient ce rôle, null s'il n'y en a pas. */
  public IUser hGetActeurByRole(String pRole) throws Exception;

  /** La définition de l'instance (rôles, acteurs) a changé. */
  public void wDefinitionUpdated(IWInstanceDef pInstDef) throws Exception;

  /** Les données (la production) d'un agent de l'instance ont changé. */
  public void wProductionUpdated(IWAgent pAgent);
}
