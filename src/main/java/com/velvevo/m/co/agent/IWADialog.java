package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

import java.util.List;

/**
 * Dialogue d'un agent.
 */
public interface IWADialog extends IHDialog {

  /** Agent auquel appartient le dialogue. */
  public IWAgent hGetAgent();

  /**
   * Agents traversés pour atteindre l'agent du dialogue, de la racine de l'instance vers le père
   * de l'agent (les segments /@ de l'url).
   */
  public List<IWAgent> hGetHier();

  /**
   * HAgent.hNewDialog sets an empty list. The list runs from the instance root down to the agent's
   * father, not including the agent itself.
   */
  public void hSetHier(List<IWAgent> pHier);

  /** Agent désigné par l'url, relative à l'agent du dialogue. */
  public IWAgent hGoToAgent(String pUrl) throws Exception;

  /** Url de l'agent du dialogue dans son instance. */
  public String hGetUrlInInstance() throws Exception;

  /** Code de l'univers de l'agent. */
  public String hGetCdUnivers();

  /**
   * Initialise le dialogue depuis une query string : cdaction, param, puis l'initialiseur de
   * paramètres du dialogue s'il en a un.
   */
  public void hInitFromQueryString(String pQueryString) throws Exception;

  /**
   * Exécute le traitement de retour de l'utilisateur vers ce dialogue, puis le dialogue qui en
   * résulte.
   */
  public IHDialog hExecuteRetourUser() throws Exception;
}
