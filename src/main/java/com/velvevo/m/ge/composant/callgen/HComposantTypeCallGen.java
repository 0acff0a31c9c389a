package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

/**
 * Parsed definition of a callGen component type. Every data field starts as IAgentData.NULL, so a
 * tag missing from the source leaves NULL rather than null.
 */
public class HComposantTypeCallGen extends HComposantType {
  /**
   * Donnée contenant le chemin vers le dossier contenant les bases des fichiers.
   */
  protected IAgentData fBsPath = IAgentData.NULL;
  /**
   * Donnée contenant le chemin vers le dossier de publication des fichiers.
   */
  protected IAgentData fPubPath = IAgentData.NULL;
  /**
   * Donnée contenant la classe du générateur de publication de l'action
   */
  protected IAgentData fClassGen = IAgentData.NULL;
  /**
   * Donnée contenant le chemin de destination.
   */
  protected IAgentData fDestPath = IAgentData.NULL;
  
  /**
   * Donnée contenant les propriété de l'agent d'appel de générateurs
   */
  protected IAgentData fProperties = IAgentData.NULL;
  /**
   * Le constructeur par défaut.
   */
  public HComposantTypeCallGen() {
  }
  
  public IAgentData hGetBsPath() {
    return fBsPath;
  }

  public IAgentData hGetPubPath() {
    return fPubPath;
  }
  
  public IAgentData hGetProperties() {
    return fProperties;
  }

  public IAgentData hGetDestPath() {
    return fDestPath;
  }

  public IAgentData hGetClassGenerator() {
    return fClassGen;
  }

  /**
   * Components created from this type are WComposantCallGen instances.
   */
  protected Class xGetClassComposant() {
    return WComposantCallGen.class;
  }

  /**
   * The setters are package-private and are filled by HCompTypeLoaderCallGen while parsing. Each
   * call overwrites the previous value.
   */
  void xSetBsPath(IAgentData pDonnee) {
    fBsPath = pDonnee;
  }

  void xSetPubPath(IAgentData pDonnee) {
    fPubPath = pDonnee;
  }

  void xSetDestPath(IAgentData pDonnee) {
    fDestPath = pDonnee;
  }

  void xSetClassGenerator(IAgentData pDonnee) {
    fClassGen = pDonnee;
  }
  void xSetProperties(IAgentData pDonnee) {
    fProperties = pDonnee;
  }

}
