package com.velvevo.src.feature.drv;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.fw.stream.bytes.IBlob;

/**
 * Nœud d'un espace dérivé : son contenu par défaut vient de l'espace d'origine, et peut être
 * surchargé dans l'espace dérivé. La surcharge est « faite » quand elle a été revue après la
 * dernière modification du contenu d'origine.
 */
public interface IDrvAspect {

  /**
   * A null from the getters means no content of that kind. SrcFeatureDrv returns the same null for
   * nodes outside a derived space, so callers cannot tell the two cases apart.
   */
  public static final ISrcAspectDef<IDrvAspect> TYPE = new SrcAspectDef<IDrvAspect>(IDrvAspect.class).readContent().writeContent();

  /**
   * Marque la surcharge comme revue sur le contenu d'origine actuel.
   */
  public void markOverrideDone() throws Exception;

  /**
   * Supprime la surcharge : le nœud reprend le contenu d'origine.
   */
  public void deleteOverridenContent() throws Exception;

  /**
   * @return le contenu surchargé tel qu'il était lors du dernier markOverrideDone, null s'il n'y en
   * a pas.
   */
  public IBlob getContentLastDone() throws Exception;

  /**
   * @return le contenu d'origine actuel, null s'il n'y en a pas.
   */
  public IBlob getDefaultContent() throws Exception;

  /**
   * @return le contenu d'origine tel qu'il était lors du dernier markOverrideDone, null s'il n'y en
   * a pas.
   */
  public IBlob getDefaultContentLastDone() throws Exception;
}
