package com.velvevo.src.search.helpers.base;

import org.xml.sax.Attributes;

/**
 * Expression sur une propriété qui peut avoir plusieurs valeurs : l'attribut "multiValued" dit si
 * une valeur qui répond suffit ("any", par défaut) ou si toutes doivent répondre ("all").
 */
public abstract class ExpPropNameMultiValBase extends ExpPropNameBase {

  protected boolean fAllValues = false;

  /**
   * @return true si toutes les valeurs de la propriété doivent répondre.
   */
  public boolean isAllValues() {
    return fAllValues;
  }

  public ExpPropNameMultiValBase setAllValues(boolean pAllValues) {
    fAllValues = pAllValues;
    return this;
  }

  protected void initMultiValued(Attributes pAtts) {
    // Only the exact string "all" selects all values. An absent attribute, "any" or any other
    // value gives any, and this overwrites an earlier setAllValues(true).
    fAllValues = "all".equals(pAtts.getValue("multiValued"));
  }
}
