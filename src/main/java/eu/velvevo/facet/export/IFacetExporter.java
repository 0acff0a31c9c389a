package eu.velvevo.facet.export;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;

import java.util.Map;

/**
 * Module d'un type d'item qui exporte un item : il donne les sources à exporter pour cet item (l'item
 * lui-même et ce qu'il emporte), ses références étant réécrites par le plan de renommage.
 */
public interface IFacetExporter {

  /**
   * @param pPlan plan de renommage des références de l'export.
   * @param pItemSrc la source de l'item à exporter.
   * @param pOptions options de l'export, null pour celles par défaut.
   * @return le noeud à exporter, null si l'item s'exporte tel quel.
   */
  public ISrcNode exportItem(IHRenamingPlan pPlan, IWspSrc pItemSrc, Map<String, Object> pOptions) throws Exception;

}
