/*
 * Declares a search expression bounding the item status between a minimum and a maximum, each read
 * from XML as a literal integer or a variable name. Both bounds are optional: a missing minimum
 * keeps ImmutableFunc.ZEROINT and a missing maximum keeps Integer.MAX_VALUE.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Expression teste le status de l'item
 * <li>itemStatusMin, min</li>
 * <li>itemStatusMax, max</li>
 */
public class ItemStatus extends ExpBase {
  /**
   * Default upper bound shared by all instances, built once as an immutable function of
   * Integer.MAX_VALUE.
   */
  protected static final ISearchFunction MAXINT = new ImmutableFunc(Integer.MAX_VALUE);

  public static String ID = ItemStatus.class.getName();

  protected ISearchFunction fItemStatusMin = ImmutableFunc.ZEROINT;
  protected ISearchFunction fItemStatusMax = MAXINT;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getItemStatusMin() {
    return fItemStatusMin;
  }

  public ISearchFunction getItemStatusMax() {
    return fItemStatusMax;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttrs) throws Exception {
    // No bound is required here: each literal attribute beats its Var form, and if both are absent
    // the default stays.
    String value = pAttrs.getValue("itemStatusMin"); //$NON-NLS-1$
    if (value != null) fItemStatusMin = new ImmutableFunc(Integer.parseInt(value));
    else {
      String varName = pAttrs.getValue("itemStatusMinVar"); //$NON-NLS-1$
      if (varName != null) fItemStatusMin = new VarFunc(varName);
    }
    value = pAttrs.getValue("itemStatusMax"); //$NON-NLS-1$
    if (value != null) fItemStatusMax = new ImmutableFunc(Integer.parseInt(value));
    else {
      String varName = pAttrs.getValue("itemStatusMaxVar"); //$NON-NLS-1$
      if (varName != null) fItemStatusMax = new VarFunc(varName);
    }
    return null;
  }
}
