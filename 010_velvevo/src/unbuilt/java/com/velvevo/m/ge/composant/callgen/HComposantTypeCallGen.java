/*
 * Holds the five values read for a callGen component type, each an IWADonnee, and names
 * WComposantCallGen as the component class. Each value starts as IWADonnee.NULL, so a getter
 * yields that object rather than null when the definition lacks the element. The setters are
 * package-private, leaving writes to code in this package such as HCompTypeLoaderCallGen.
 */
package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;

public class HComposantTypeCallGen extends HComposantType {

  protected IWADonnee fBsPath = IWADonnee.NULL;

  protected IWADonnee fPubPath = IWADonnee.NULL;

  protected IWADonnee fClassGen = IWADonnee.NULL;

  protected IWADonnee fDestPath = IWADonnee.NULL;

  protected IWADonnee fProperties = IWADonnee.NULL;

  protected Class xGetClassComposant() {
    return WComposantCallGen.class;
  }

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

  void xSetBsPath(IWADonnee pBsPath) {
    fBsPath = pBsPath;
  }

  void xSetPubPath(IWADonnee pPubPath) {
    fPubPath = pPubPath;
  }

  void xSetDestPath(IWADonnee pDestPath) {
    fDestPath = pDestPath;
  }

  void xSetClassGenerator(IWADonnee pClassGen) {
    fClassGen = pClassGen;
  }

  void xSetProperties(IWADonnee pProperties) {
    fProperties = pProperties;
  }
}
