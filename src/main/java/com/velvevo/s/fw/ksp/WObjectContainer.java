package com.velvevo.s.fw.ksp;

import java.util.ArrayList;

/**
 * Classe prévue pour être la classe parente des objets contenant des objets KSP.
 * 
 * <br><strong>ToDo:</strong>
 * Optimiser: pré-parser le programme une fois pour toute !
 *  - remplacer les variables locale en appel directement (leur parent)
 *  - remplacer les tag utilisateur
 *  - les tags de contrôle
 *  - les data-blocks
 *  - les sous-objets
 *  
 *  Une fois le parsing effectué: l'objet deviens transformable en tableau.
 *  
 */

public abstract class WObjectContainer extends WObject implements IWKspObjectContainer {
  /**
   * Sous objets de l'objet courant.
   */

  protected ArrayList fObjects = null;
  
  public HKspLibrary hOverlayLibrary() {
    // The current library becomes the father of the new one, and only this object then holds the
    // new library.
    HKspLibrary newLibrary = new HKspLibrary(); 
    newLibrary.hSetFatherLybrary(fLibrary);
    fLibrary = newLibrary;
    return fLibrary;
  }
  /**
   * fObjects is filled by xParseContent during wInitiate; before that it is null.
   */
  public void hProceed(HKspContextPage pContext) throws Exception {
    for(int i = 0; i < fObjects.size(); i++)
      ((IWKspObject)fObjects.get(i)).hProceed(pContext);
  }

  
  public Object wGetColumnRef(Object pCol) {
    if (fParent != null)
      return fParent.wGetColumnRef(pCol);
    else
      return pCol;
  }
  /**
   * retourne l'object correspondant à la clef pKey
   */
  public Object wGetObject(HKspContextPage pContext, Object pKey) {
    // Needs a parent; WObjectPage overrides this at the top of the chain.
    return fParent.wGetObject(pContext, pKey);
  }

  public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParams) throws Exception {
    super.wInitiate(pParent, pParams);
    // Runs after super.wInitiate, since xParse needs fParam and the fLibrary inherited from the
    // parent.
    xParseContent();
  }

  /**
   * Analyse un flux source et retourne une liste d'objets appartenant à un container d'objets.
   * 
   * @uml.property  name="fLibrary"
   */
  public ArrayList xParse(XWindowOnSource pWindow) throws Exception {
    ArrayList objects = new ArrayList();
    HKspParser parser = pWindow.fParser;
    ArrayList params = parser.hParse(pWindow);
    WKspObjectParams p;
    String type;
    for (int i = 0; i < params.size(); i++) {
      p = (WKspObjectParams) params.get(i);
      // Every entry returned by the parser must carry a PARAM_TYPE naming an object registered in
      // fLibrary, or hGetInstance is given an unknown type.
      type = (String) p.hGetValue(WKspObjectParams.PARAM_TYPE);
      // Each child is a copy of the library's prototype for its type, with this container as
      // parent; a child container parses its own content during wInstantiate, so parsing recurses
      // down the tree.
      objects.add(fLibrary.hGetInstance(type).wInstantiate(this, p));
    }
    return objects;
  }
  /**
   * Parse le contenu de la coquille en mémoire
   *   puis remplie la liste des objets.
   * @exception Exception
   */

  public void xParseContent() throws Exception {
    XWindowOnSource window = (XWindowOnSource) fParam.hGetValue(WKspObjectParams.PARAM_CONTENT);
    if (window != null) {
      // With no PARAM_CONTENT there are no children, but fObjects is still non-null.
      fObjects = xParse(window);
    } else {
      fObjects = new ArrayList();
    }
  }
}
