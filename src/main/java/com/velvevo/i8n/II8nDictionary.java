package com.velvevo.i8n;

import java.io.IOException;

/**
 * Resolves a command to the text to output. The language is asked for per command, so it can
 * differ between commands.
 */
public abstract interface II8nDictionary {
  
  /**
   * Renvoie le texte à afficher pour le message spécifié par la commande passé en paramètre. 
   * 
   * @param pCommand la commande à interpréter
   * @return  le texte à afficher.
   * @throws IOException
   */
  public abstract CharSequence getLocalizedText(II8nCommand pCommand) throws IOException  ;
  
  public abstract CharSequence getStaticLocalizedText(II8nCommand pCommand) throws IOException  ;
  
  /**
   * Renvoie la langue utilisée par le dictionnaire
   * 
   * @return la langue utilisée par le dictionnaire
   */
  public abstract String getIsoLanguage(II8nCommand pCommand) ;
  
}
