package com.velvevo.s.fw.ksp;

/**
 * <p>Spécialisation de IWKspObject.</p>
 * Les objet ayant des sous objets.
 *
 */
public interface IWKspObjectContainer extends IWKspObject {
  
  /**
   * @return Librairie utilisée par les sous objets du container.
   */
  public HKspLibrary hOverlayLibrary();
  
  
  /**
   * Redeclared from IWKspObject with the same signature, so a single implementation serves both
   * interfaces and callers see no difference.
   */
  public void hSetLibrary(HKspLibrary aLibrary);
  
  
  /**
   * Retourne (et associe au container si c'est le premier accès) la valeur stockée dans la colonne de ListContainer
   * 
   * @param aRefColumn Object de colonne initiale
   * @return Nouveau aRefColumn
   */
  public Object wGetColumnRef(Object aRefColumn);
  
  /**
   * Retourne (et associe au container si c'est le premier accès) la valeur stockée dans la colonne de ListContainer
   * 
   * @param aContextPage Contexte d'éxécution de la page
   * @param aRefColumn Object de colonne initiale
   * @return Object de la colonne
   */
  public Object wGetObject(HKspContextPage aContextPage,Object aRefColumn);
  
}
