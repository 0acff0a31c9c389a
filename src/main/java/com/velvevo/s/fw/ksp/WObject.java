package com.velvevo.s.fw.ksp;

/**
 * Représente un objet KSP.
 * Tout les objets du KSP doivent dériver de celui-ci, à l'exception de IWKspObjectContainer
 *   et de ses implémentations.
 */
public abstract class WObject implements IWKspObject, IHKspObjectConstructor, Cloneable {

  /** Le conteneur d'objet l'hébergeant.
   * @uml.property name="fParent"
   * @uml.associationEnd
   */
  protected IWKspObjectContainer fParent = null;

  /**
   * Conserve la valeur du paramètre passé à l'objet KSP.
   */
  protected WKspObjectParams fParam = null;

  /**
   * La librairie KSP.
   * Contient les objets des balises Single et Double.
   * Peut être différente de son parent (Au cas par cas)
   * @uml.property name="fLibrary"
   * @uml.associationEnd
   */
  protected HKspLibrary fLibrary = null;
  /**
   * Renvoie la librairie de l'objet.
   * @uml.property  name="fLibrary"
   */
  public HKspLibrary hGetLibrary() {
    return fLibrary;
  }

  /**
   * Renvoie le conteneur d'objet hébergeant cet objet.
   * @uml.property  name="fParent"  
   * @uml.associationEnd
   */
  public IWKspObject hGetParent() {
    return fParent;
  }

  /**
   * Renvoie la page du parent, ou null si l'objet n'a pas de parent.
   */
  public IWKspPage hGetParentPage() {
    // Walks up the container chain; a page returns itself, which ends the walk.
    return (fParent != null) ? fParent.hGetParentPage() : null;
  }

  /**
   * Permet de modifier la librairie KSP.
   * @uml.property  name="fLibrary"  
   * @param pLibrary toute nouvelle librairie.
   */
  public void hSetLibrary(HKspLibrary pLibrary) {
    fLibrary = pLibrary;
  }

  ///////////////////////////////////////////////////////////////////////////////
  //
  // Implémentation de IHKspObjectConstructor
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParams) throws Exception {
    fParent = pParent;
    fParam = pParams;
    // The parent's library is taken only when none is set, so a library set by hSetLibrary or
    // carried over by clone is kept.
    if (fParent != null && fLibrary == null) {
      // On hérite de la librairie du parent
      fLibrary = fParent.hGetLibrary();
    }
  }

  /** Prévu pour être redéfini afin de gagner en performance.
   * Toute classe fille utilise cette méthode par défaut, ce qui exclus
   *   la nécessité d'implémenter cette méthode.
   */
  public IWKspObject wInstantiate(IWKspObjectContainer pParent, WKspObjectParams pParams) throws Exception {
    // Object.clone copies fields shallowly, so the copy shares the prototype's references until
    // wInitiate sets parent and params.
    IWKspObject newOne = (IWKspObject) clone();
    // The prototype itself is never initiated here; each tag gets its own copy.
    newOne.wInitiate(pParent, pParams);
    return newOne;
  }

}
