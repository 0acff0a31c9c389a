package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IContext;

/**
 * Adaptateur d'un contexte de génération qui fournit les agents principaux des sources.
 */
public interface ICtxAdapterAgtProvider {

  /**
   * Référence de l'agent principal de la source désignée par son chemin, atteinte depuis pFromAgent
   * par l'axe pAxis.
   * @param pBaseRef référence à partir de laquelle résoudre, null pour partir de pFromAgent.
   */
  public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, IAgent pFromAgent, IAgtPrincRef pBaseRef, String pAxis) throws Exception;

  /** Agent principal de la référence, dans le contexte de génération. */
  public IAgent getAgtPrincByRef(IAgtPrincRef pRef, IContext pContext) throws Exception;
}
