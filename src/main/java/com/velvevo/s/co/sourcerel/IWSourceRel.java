package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHStockSpace;

/**
 * Source relative : un arbre de sources qui se trouvent par nom depuis leur parent.
 */
public interface IWSourceRel extends IHSource {

  /** Source vide : ni contenu, ni enfant. */
  IWSourceRel NULL = new WSourceRelNull();

  /**
   * Source désignée par aUrl à partir de l'indice aStart, segment par segment ("." reste sur
   * place, ".." remonte au parent) ; null si un segment ne mène nulle part.
   */
  IWSourceRel wGetSource(String aUrl, int aStart) throws Exception;

  /**
   * The parent given to wInit. A ".." segment climbs the tree through it.
   */
  IWSourceRel wGetParent();

  /** Place la source dans son espace et sous son parent, et calcule son uri. */
  IWSourceRel wInit(IHStockSpace aStockSpace, IWSourceRel aParent) throws Exception;

}
