package eu.velvevo.wsp.repos.wsptype;

/**
 * Option d'un type de wsp, chargée complètement (espaces système, surcharges, propriétés) : elle
 * s'ajoute au type auquel elle s'applique.
 */
public interface IWspOptionFull extends IWspTypeFull {

  /**
   * Every full option reports itself as an option, whatever the type it extends says.
   */
  @Override
  public default boolean isOption() {
    return true;
  }

}
