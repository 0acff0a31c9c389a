package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

/**
 * Agent qui porte des liens vers d'autres agents (forme ancienne de {@link IWAgentLinker}).
 */
public interface IWAgentAvecLiens {

  /** Agents liés à cet agent, calculés dans un dialogue de l'agent. */
  public IWAgent[] hGetAgentsLies(IHDialog pDialog) throws Exception;

  /** Agents liés à cet agent, calculés selon les critères donnés (peuvent être null). */
  public IWAgent[] hGetAgentsLies(IHDialog pDialog, Object pCriteres) throws Exception;
}
