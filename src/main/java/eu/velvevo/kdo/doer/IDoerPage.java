package eu.velvevo.kdo.doer;

import eu.velvevo.kdo.dosite.IDoSitePage;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.kdo.util.DoProps;

/**
 * Doer qui produit une page du site à partir d'une matière.
 */
public interface IDoerPage<M extends IMaterial> {

  /** Extension (".html", ".scar"...) du fichier de la page produite pour pMaterial. */
  public String pageExtension(M pMaterial, DoProps pProps, DoCtx pCtx);

  /** Ecrit dans pOut le contenu de la page pSitePage. */
  public void doPage(IDoSitePage<M> pSitePage, IDoOut pOut, DoCtx pCtx) throws Exception;

  /** Uri de base de la page pSitePage, qui sert à résoudre ses liens : par défaut son uri dans le site. */
  public default String pageBaseUri(IDoSitePage<?> pSitePage, DoCtx pCtx) {
    // A doer overrides this when its page resolves links against an uri other than the one it is
    // written at.
    return pSitePage.baseUri();
  }
}
