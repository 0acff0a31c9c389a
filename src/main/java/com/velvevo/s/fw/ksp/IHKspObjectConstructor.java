package com.velvevo.s.fw.ksp;

/**
 * <p>Instance d'un objet Ksp.</p>
 * 
 *
 */
public interface IHKspObjectConstructor {
  
  /**
   * Must stay equal to IWKspObject.OBJECT_NOT_INTERPRETED: the parser tags text with this
   * constant, and the library registers the text object under the other.
   */
  public static final String OBJECT_NOT_INTERPRETED = "=NOT_INTERPRETED";

  /**
   * <p>Assemblage d'un objet du ksp.</p>
   * @param aParent Premier parent mentionné dans un IWKspObjectContainer de autres librairies.
   * @param aDefObjectParams Paramètre de l'objet : <br>- <b>=T</b> mot clé de l'objet<br>- <b>=C</b> XWindowOnSource
   * @return aObject
   * @throws Exception
   */
  public IWKspObject wInstantiate(IWKspObjectContainer aParent,WKspObjectParams aDefObjectParams) throws Exception;
  
}
