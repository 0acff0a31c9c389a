package eu.velvevo.core.service.remotecontent.resdesc;

import java.util.List;
import java.util.Map;

/**
 * Description d'une ressource distante.
 */
public interface IResDesc {

  /** Url demandée. */
  public String getUrl();

  /** Statut http obtenu, 0 tant que la ressource n'a pas été atteinte. */
  public int getStatus();

  /** Url pérenne de la ressource (après redirections), null si elle n'est pas connue. */
  public String getPermaUrl();

  /** Type (mime) du contenu, null s'il n'est pas connu. */
  public String getType();

  /** Etiquettes de la ressource : par nom, leurs valeurs. */
  public Map<String, List<String>> getTags();
}
