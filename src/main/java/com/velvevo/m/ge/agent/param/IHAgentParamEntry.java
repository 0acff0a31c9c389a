package com.velvevo.m.ge.agent.param;

import com.velvevo.m.co.agent.IWAgentComputor;

/**
 * Contract of an editable parameter. Having no value means the parameter falls back to its
 * default.
 */
public interface IHAgentParamEntry extends IWAgentComputor {
  

  /**
   * positionne la valeur du paramètre (null = pas personnalisé)
   * 
   * @param aVal
   * @throws Exception
   */
  void hSetValue(String aVal) throws Exception;

  /**
   * supprime la valeur (retour à la valeur par défaut)
   * 
   * @throws Exception
   */
  void hRemoveValue() throws Exception;

  /**
   * retourne true si la variable est personnalisée
   * 
   * @return
   * @throws Exception
   */
  boolean hIsPersonnalized() throws Exception;



}
