package eu.velvevo.commons.util.collector;

/**
 * Collecteur de donnees : une liste de cles demandees, que des producteurs remplissent
 * (setData) et qu'on relit ensuite (getData). Parcours des cles : startIterate() puis
 * nextDataKey() (ou nextUnfilledDataKey()) jusqu'a null.
 */
public interface IDatasCollector {

  /** Met une valeur pour une cle demandee. */
  public void setData(String pKey, Object pValue);

  /** @return la valeur de la cle, ou null. */
  public Object getData(String pKey);

  /** Vide les valeurs, en gardant les cles demandees. */
  public void resetDatas();

  /** Replace le parcours des cles au debut. */
  public void startIterate();

  /** @return la cle demandee suivante, ou null a la fin. */
  public String nextDataKey();

  /** @return la cle demandee suivante qui n'a pas encore de valeur, ou null a la fin. */
  public String nextUnfilledDataKey();
}
