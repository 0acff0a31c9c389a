package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IComputedData;

import org.w3c.dom.Node;

/**
 * Agent qui calcule une valeur pour un dialogue, sous forme de chaîne, de noeud DOM ou de donnée.
 * L'argument précise le calcul demandé (ex : "res:image.gif"), il peut être null.
 */
public interface IWAgentComputor {

  public String computeAsString(IHDialog pDialog, Object pArgument) throws Exception;

  public Node computeAsNode(IHDialog pDialog, Object pArgument) throws Exception;

  /**
   * Data form of the computation; HDialogSortie uses it for agents that produce no result of their
   * own.
   */
  public IComputedData computeAsData(IHDialog pDialog, Object pArgument) throws Exception;
}
