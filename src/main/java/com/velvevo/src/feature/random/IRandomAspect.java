package com.velvevo.src.feature.random;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Dossier qui sait réserver lui-même un nom libre pour un nouveau fichier ou dossier, voir
 * {@link SrcFeatureRandom}.
 */
public interface IRandomAspect {

  /**
   * Declared as writing content and instantiating a source node, since both methods create a new
   * file or folder under the parent and return its node.
   */
  public static final ISrcAspectDef<IRandomAspect> TYPE = new SrcAspectDef<IRandomAspect>(IRandomAspect.class).writeContent().instantiateSrcNode();

  /**
   * Crée un fichier vide de nom libre pPrefix + quelque chose + pSuffix.
   * 
   * @param pParentUri uri du dossier parent.
   * @return le nœud du fichier créé.
   */
  public ISrcNode newRandomFile(String pParentUri, String pPrefix, String pSuffix) throws Exception;

  /**
   * Crée un dossier de nom libre pPrefix + quelque chose + pSuffix.
   * 
   * @param pParentUri uri du dossier parent.
   * @return le nœud du dossier créé.
   */
  public ISrcNode newRandomFolder(String pParentUri, String pPrefix, String pSuffix) throws Exception;
}
