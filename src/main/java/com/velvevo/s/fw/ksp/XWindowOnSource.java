package com.velvevo.s.fw.ksp;

/**
 * Cette classe sert a rappeler une partie localisé au sein d'une source KSP. Car le parseur raisonne en caractères et non en octets.
 * <p/>
 * Regarde les propriétés du contenu de la coquille par région.
 * Ce container contient les coordonnées de la plage de caractères du document source
 * pour générer un objet quelconque.
 * Il est surtout utilisé par la classe {@link com.velvevo.s.fw.ksp.WObjectContainer}
 * 
 * @see com.velvevo.s.fw.ksp.WObjectContainer#xParseContent()
 */
public final class XWindowOnSource {
  
  /**
   * Objet permettant de parser la source.
   */
  public HKspParser fParser = null;
  
  /**
   * Début de la sous-chaine dans la source.
   */
  public int fBegin = 0;
  
  /**
   * Fin de la sous-chaine dans la source.
   */
  public int fEndExclude = 0;

  /**
   * Constructeur pour créer la fenêtre. 
   * @param pParser Objet permettant de parser la source.
   * @param pBegin Début de la sous-chaine dans la source.
   * @param pEndExclude Fin de la sous-chaine dans la source.
   */
  public XWindowOnSource(HKspParser pParser, int pBegin, int pEndExclude) {
    // The range is half-open and counts characters, not bytes: fBegin 10 and fEndExclude 15 cover
    // five characters.
    fParser = pParser;
    fBegin = pBegin;
    fEndExclude = pEndExclude;
  }
}
