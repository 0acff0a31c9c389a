package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Expression recherchant les Items orphelins. Un item est orphelin c'est à dire qu'aucun autre indicateur ne le rend joignable en explorant les propriétés.
 * Ces items ne seront donc joignables que pas le tntAssocIndex.
 * 
 * Insatnce immuable
 */
public class ItemOrphan extends ExpBase {
  /**
   * The class name doubles as the expression id, so renaming or moving the class changes it.
   */
  public static String ID = ItemOrphan.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttrs) throws Exception {
    // The element has no attributes to read, and null means no nested fragment handler.
    return null;
  }
}
