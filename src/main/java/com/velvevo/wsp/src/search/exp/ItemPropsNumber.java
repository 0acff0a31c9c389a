/*
 * Expression read from XML attributes that holds a property name, a multi-value setting, and
 * optional min and max bounds as constant functions. initFromXml reads all three. Absent bounds
 * stay ImmutableFunc.NULL.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Expression sélectionnant les items dont une propriété numérique (attribut d'item de type Number) est comprise entre "min" et "max" (bornes incluses, chacune facultative).
 */
public class ItemPropsNumber extends ExpPropNameMultiValBase {
  public static String ID = "ItemPropsNumber";

  protected ISearchFunction fMin = ImmutableFunc.NULL;

  protected ISearchFunction fMax = ImmutableFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getMin() {
    return fMin;
  }

  public ISearchFunction getMax() {
    return fMax;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    String vMin = pAtts.getValue("min");
    // The bound keeps the raw attribute text, with no parsing here.
    if (vMin != null) fMin = new ImmutableFunc(vMin);
    String vMax = pAtts.getValue("max");
    if (vMax != null) fMax = new ImmutableFunc(vMax);
    // When initPropName finds no name in the attributes, the element's content goes to a
    // PropNameSaxHandler on this expression; null means no content handler.
    return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler(this);
  }
}
