package com.velvevo.m.ge.context;

import eu.velvevo.gen.IGen;

/**
 * Adaptateur d'un contexte de génération : donne le générateur qui l'exécute
 * (IContext.getAdapted(ICtxAdapterGen.class)).
 */
public interface ICtxAdapterGen {

  /**
   * The generator running this context, as last given to setGenerator.
   */
  public IGen getGenerator();

  public void setGenerator(IGen pGenerator);
}
