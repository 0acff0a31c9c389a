package com.velvevo.m.ge.generator.web;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.gen.IGen;

import java.util.List;

/**
 * Fournisseur des assets mutualisés (lib-sc, lib-md) des publications web : donne l'url où ceux du
 * générateur pGen sont déployés, null s'ils ne le sont pas.
 */
public interface IAssetsProvider {

  /**
   * @param pAssetsUsed si non null, l'asset trouvé y est ajouté.
   */
  public String getUrlForLibSc(IGen pGen, IContext pContext, List<CharSequence> pAssetsUsed) throws Exception;

  /**
   * This follows the same contract for lib-md: the deployment url or null, and the found asset is
   * added to pAssetsUsed when it is non-null.
   */
  public String getUrlForLibMd(IGen pGen, IContext pContext, List<CharSequence> pAssetsUsed) throws Exception;
}
