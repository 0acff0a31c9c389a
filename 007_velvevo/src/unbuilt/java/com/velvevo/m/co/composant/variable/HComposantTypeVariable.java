package com.velvevo.m.co.composant.variable;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;

/**
 * These are the type-level definitions of a variable. Each donnée stays IWADonnee.NULL until the
 * loader sets it, and components bind them in their own wInit.
 */
public class HComposantTypeVariable extends HComposantType {
  private static final long serialVersionUID = -3844987651948544617L;

  /** Le nom du code de service de gestion de la donnée */
  private IWADonnee fCodeServiceGestion = IWADonnee.NULL;

  /** La nom du code de service d'édition de la donnée */
  private IWADonnee fCodeServiceEdition = IWADonnee.NULL;
  
  /** La valeur par défaut de la donnée */
  private IWADonnee fValeurDefaut = IWADonnee.NULL;

  public IWADonnee hGetCodeServiceEdition() {
    return fCodeServiceEdition;
  }

  public IWADonnee hGetCodeServiceGestion() {
    return fCodeServiceGestion;
  }

  public IWADonnee hGetValeurDefaut() {
    return fValeurDefaut;
  }
  
  @Override
  protected Class xGetClassComposant() {
    return WComposantVariable.class;
  }
  
  /**
   * Définit le code de service d'édition
   * @param codeServiceEdition
   */
  public void xSetCodeServiceEdition(IWADonnee codeServiceEdition) {
    // The argument is stored as given, with no null check.
    fCodeServiceEdition = codeServiceEdition;
  }
  
  /**
   * Définit le code de service de gestion
   * @param codeServiceGestion
   */
  public void xSetCodeServiceGestion(IWADonnee codeServiceGestion) {
    fCodeServiceGestion = codeServiceGestion;
  }
  
  /**
   * Définit la valeur par défaut de la donnée
   * @param valeurDefaut
   */
  public void xSetValeurDefaut(IWADonnee valeurDefaut) {
    // The default value is stored as given. Components read it through wSetComposant, not
    // directly.
    fValeurDefaut = valeurDefaut;
  }
}
