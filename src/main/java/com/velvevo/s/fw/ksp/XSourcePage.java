package com.velvevo.s.fw.ksp;

import java.io.File;

/**
 * Référence sur le fichier source d'une page KSP
 * et sur sa date de dernière modification synchronisée.
 */

public final class XSourcePage {
  ////////////////////////////////////////////////////////////////////////////////////
  //
  // WRAPPED ATTRIBUTS
  //
  ////////////////////////////////////////////////////////////////////////////////////
   
  /**
   * Fichier d'origine de la page KSP.
   */
  private File fFile = null; 
  
  /**
   * Date de la dernière Modification Synchronisée du fichier source
   */
  private long fLastModif = 0;
  
  ////////////////////////////////////////////////////////////////////////////////////
  //
  // CONSTRUCTOR
  //
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Instanciation d'une page KSP.
   * 
   * @param pFile référence sur le fichier source 
   */
  public XSourcePage(File pFile) {
    fFile = pFile;
    // The date is recorded at construction, so xHasModified is false until the file changes.
    xUpdateLastModified();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////
  //
  // WRAPPED METHODS
  //
  ////////////////////////////////////////////////////////////////////////////////////

  public final File xGetFile() {
    return fFile;
  }

  /**
   * Permet de vérifier si la page a changé sur le disque par rapport à la copie en mémoire.
   *  
   * @return true si la page a changé.
   */
  public final boolean xHasModified() {
    boolean result = false;
  
    // File.lastModified returns 0 when the file does not exist or cannot be read, so a deleted
    // file counts as modified.
    long currentModif = fFile.lastModified();
    // Any difference counts, including an older date.
    if(fLastModif != currentModif) 
      result = true;
    
    return result;
  }
  /**
   * Modification de la date de dernière modification synchronisée
   * par la date de dernière modification de la page KSP.
   * Si les deux dates (celle en mémoire et celle sur le disque) sont identiques
   *   alors la méthode {@link #xHasModified()} renverra <b>faux</b>.  
   */
  public final void xUpdateLastModified() {
    // Call after reloading the page, or xHasModified stays true.
    fLastModif = fFile.lastModified();
  }
}
