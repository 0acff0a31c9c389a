package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.itemtype.IHItemType;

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
  }

}
