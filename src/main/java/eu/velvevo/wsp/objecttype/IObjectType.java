package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;

import eu.velvevo.wsp.item.IItemProblem;

/**
 * Type d'un objet d'un workspace (un item et ses modules), identifié par son code de type.
 */
public interface IObjectType {

  /**
   * Code du type (son modèle), tel que les items de ce type le donnent à leurs clients.
   */
  public String getCodeType();

  /**
   * Face interne d'un type, donnée aux modules qu'il charge : c'est le type d'item du référentiel
   * sur lequel les modules se construisent.
   */
  public interface IObjectTypeInternal extends IObjectType, IHItemType {

    /**
     * Workspace qui porte le type : ses chargeurs de modules y lisent les ressources qu'ils
     * référencent (xsl de mutation...).
     */
    public IHWorkspace getWorkspace();

    /**
     * Chargeur des classes nommées par la définition du type (mutateurs, chargeurs d'identification).
     */
    public ClassLoader getClassLoader();

    /**
     * Signale un problème de compilation du type, trouvé par un module ou son chargeur.
     */
    public void addCompilProblem(IItemProblem pProblem);
  }

}
