/*
 * Leaf expression with no criterion: it reads no attribute and has no child elements, so
 * initFromXml returns null.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Sélectionne toutes les sources de l'arbre.
 */
public class All extends ExpBase {

  /**
   * The class name serves as the expression type id that getIdExp returns.
   */
  public static String ID = All.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    return null;
  }
}
