package com.velvevo.m.co.composant.valeur;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;

/**
 * This holds the expression at type level. It stays IWADonnee.NULL when no "exp" element was
 * loaded.
 */
public class HComposantTypeValeur extends HComposantType {
  private static final long serialVersionUID = 6880053899947543242L;

  /** La donnée interprétée */
  private IWADonnee fExpression = IWADonnee.NULL;

  public IWADonnee hGetExpression() {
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
  public void xSetExpression(IWADonnee expression) {
    fExpression = expression;
  }
}
