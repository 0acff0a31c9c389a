package com.velvevo.m.co.composant.valeur;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

/**
 * This holds the expression at type level. It stays IAgentData.NULL when no "exp" element was
 * loaded.
 */
public class HComposantTypeValeur extends HComposantType {
  private static final long serialVersionUID = 6880053899947543242L;

  /** La donnée interprétée */
  private IAgentData fExpression = IAgentData.NULL;

  public IAgentData hGetExpression() {
    return fExpression;
  }

  @Override
  protected Class xGetClassComposant() {
    return WComposantValeur.class;
  }
  
  /**
   * Définit la donnée interprétée
   * @param expression
   */
  public void xSetExpression(IAgentData expression) {
    fExpression = expression;
  }
}
