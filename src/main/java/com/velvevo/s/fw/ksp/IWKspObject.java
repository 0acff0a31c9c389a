package com.velvevo.s.fw.ksp;

/**
 * <p>
 * Implémentation et représentation d'un objet Ksp.
 * </p>
 *
 */
public interface IWKspObject {
  
  /**
   * Same value as IHKspObjectConstructor.OBJECT_NOT_INTERPRETED. HKspLibrary registers the text
   * object under this code in every library, while the parser tags plain text with the other
   * constant, so the two must match.
   */
  public static final String OBJECT_NOT_INTERPRETED = "=NOT_INTERPRETED";
  
  /**
   * Libraire de classe et instance associé à l'objet courant.
   * @return aLibrary
   */
  public HKspLibrary hGetLibrary();
  
  /**
   * Premier parent de l'objet (soit l'objet soit la page)
   * 
   * @return aParent
   */
  public IWKspObject hGetParent();
  
  /**
   * Page parent de l'objet.
   * @return Page à laquelle l'objet appartient.
   */
  public IWKspPage hGetParentPage();
  
  /**
   * Affiche le contenu en fonction du context.<br><small>En général, l'erreur affichée doit être explicite ([NOM DE LA CLASSE]+hProccedException)</small>
   * @param aContextPage Contexte d'éxécution de la page
   * @throws Exception
   */
  public void hProceed(HKspContextPage aContextPage) throws Exception;
  
  /**
   * @param aLibrary - <i>Librairie</i> associée à l'objet
   */
  public void hSetLibrary(HKspLibrary aLibrary);
    
  /**
   * <p>Configuration de l'objet.</p>
   * @param aParent Premier parent mentionné dans un IWKspObjectContainer de autres librairies.
   * @param aDefObjectParams Paramètre de l'objet : <br>- <b>=T</b> mot clé de l'objet<br>- <b>=C</b> XWindowOnSource
   * @throws Exception
   */
  public void wInitiate(IWKspObjectContainer aParent,WKspObjectParams aDefObjectParams) throws Exception;
}
