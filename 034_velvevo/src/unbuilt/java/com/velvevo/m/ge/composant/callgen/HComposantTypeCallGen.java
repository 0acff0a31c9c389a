/*
 * Holds the five values read from a "callGen" type definition and names the component class built
 * from this type. The loader in this package fills the fields through the package-private setters,
 * and WComposantCallGen reads them through the getters when it binds them to a component.
 */
package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;

public class HComposantTypeCallGen extends HComposantType {
  /**
   * Each field starts as IWADonnee.NULL, so a tag missing from the definition leaves this value
   * rather than a Java null.
   */
  protected IWADonnee fBsPath = IWADonnee.NULL;
  protected IWADonnee fPubPath = IWADonnee.NULL;
  protected IWADonnee fClassGen = IWADonnee.NULL;
  protected IWADonnee fDestPath = IWADonnee.NULL;
  protected IWADonnee fProperties = IWADonnee.NULL;
  
  public IWADonnee hGetBsPath() {
    return fBsPath;
  }
  
  public IWADonnee hGetPubPath() {
    return fPubPath;
  }
  
  public IWADonnee hGetProperties() {
    return fProperties;
  }
  
  public IWADonnee hGetDestPath() {
    return fDestPath;
  }

  public IWADonnee hGetClassGenerator() {
    return fClassGen;
  }
  
  static Class wComposantCallGenClass;
  @Override
  protected Class xGetClassComposant() {
    // Loaded by name on first call and cached in a static field shared by every type instance.
    return wComposantCallGenClass == null ? (wComposantCallGenClass = classForName("com.velvevo.m.ge.composant.callgen.WComposantCallGen")) : wComposantCallGenClass;
  }

  
  /**
   * Package-private, so only classes in this package, such as the loader, can set the values.
   */
  void xSetBsPath(IWADonnee pDonnee) {
    fBsPath = pDonnee;
  }
  
  void xSetPubPath(IWADonnee pDonnee) {
    fPubPath = pDonnee;
  }
  
  void xSetDestPath(IWADonnee pDonnee) {
    fDestPath = pDonnee;
  }
  
  void xSetClassGenerator(IWADonnee pDonnee) {
    fClassGen = pDonnee;
  }
  
  void xSetProperties(IWADonnee pDonnee) {
    fProperties = pDonnee;
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
