package com.velvevo.m.co.composant.variable;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

/**
 * These are the type-level definitions of a variable. Each donnée stays IAgentData.NULL until the
 * loader sets it, and components bind them in their own wInit.
 */
public class HComposantTypeVariable extends HComposantType {
  private static final long serialVersionUID = -3844987651948544617L;

  /** Le nom du code de service de gestion de la donnée */
  private IAgentData fCodeServiceGestion = IAgentData.NULL;

  /** La nom du code de service d'édition de la donnée */
  private IAgentData fCodeServiceEdition = IAgentData.NULL;
  
  /** La valeur par défaut de la donnée */
  private IAgentData fValeurDefaut = IAgentData.NULL;

  public IAgentData hGetCodeServiceEdition() {
    return fCodeServiceEdition;
  }

  public IAgentData hGetCodeServiceGestion() {
    return fCodeServiceGestion;
  }

  public IAgentData hGetValeurDefaut() {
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
  public void xSetCodeServiceEdition(IAgentData codeServiceEdition) {
    // The argument is stored as given, with no null check.
    fCodeServiceEdition = codeServiceEdition;
  }
  
  /**
   * Définit le code de service de gestion
   * @param codeServiceGestion
   */
  public void xSetCodeServiceGestion(IAgentData codeServiceGestion) {
    fCodeServiceGestion = codeServiceGestion;
  }
  
  /**
   * Définit la valeur par défaut de la donnée
   * @param valeurDefaut
   */
  public void xSetValeurDefaut(IAgentData valeurDefaut) {
    // The default value is stored as given. Components read it through wSetComposant, not
    // directly.
    fValeurDefaut = valeurDefaut;
  }
}
