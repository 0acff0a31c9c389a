package com.velvevo.m.co.dialog;

import java.util.Map;

/**
 * Initialiseur de paramètres d'un dialogue à partir des paramètres d'une query string (nom vers
 * tableau de valeurs), après cdaction et param.
 */
public interface IHInitParamsQS {

  /**
   * Values are arrays of strings per name. HInitParamsGeneric merges them into the parameters it
   * has already read.
   */
  public void hInitFromMap(IHDialog pDialog, Map pParams) throws Exception;
}
