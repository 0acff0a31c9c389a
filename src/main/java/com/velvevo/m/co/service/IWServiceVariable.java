package com.velvevo.m.co.service;

import com.velvevo.m.co.agent.variable.HAgentVariable;
import com.velvevo.m.co.dialog.IHDialog;

/**
 * Service de gestion de variables : il donne la valeur de la variable d'un agent (voir
 * {@link HAgentVariable}), celle de l'instance de l'agent si elle en a une, sinon celle que le
 * service lui associe, sinon la valeur par défaut de la variable.
 */
public interface IWServiceVariable extends IWService {

  /**
   * Value for this dialog, looked up in the order given above: the instance, then the service,
   * then the variable's default.
   */
  public String hGetValeurVariable(HAgentVariable pAgentVariable, IHDialog pDialog) throws Exception;
}
