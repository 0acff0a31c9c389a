/*
 * Declares a parameterless search expression: its identifier is the class name, and reading it
 * from XML ignores every attribute and returns null.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Expression recherchant les Items externes.
 * 
 * Insatnce immuable
 */
public class ItemExternals extends ExpBase {
  public static String ID = ItemExternals.class.getName();

  @Override
  public String getIdExp() {
    return ID;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttrs) throws Exception {
    return null;
  }
}
