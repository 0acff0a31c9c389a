package eu.velvevo.kdo.dosite;

import eu.velvevo.kdo.doer.IDoerPage;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.kdo.util.DoProps;

/**
 * Page déclarée dans un site KDO : la matière et le doer qui la produit, et son uri dans le site.
 */
public interface IDoSitePage<M extends IMaterial> {

  /**
   * Material the page is produced from.
   */
  public M getMaterial();

  /**
   * Doer that gives the page's extension and writes its content.
   */
  public IDoerPage<M> getDoer();

  /** Propriétés passées par le doer qui a déclaré la page (null si aucune). */
  public DoProps getProps();

  /** Uri de la page dans le site (dans la destination pour un site statique). */
  public String baseUri();
}
