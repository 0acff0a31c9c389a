package com.velvevo.l10n;

import java.io.IOException;

/**
 * Donne le texte à écrire pour une commande, ou null s'il n'a pas d'entrée pour elle.
 */
public interface IL10nDictionary {

  /**
   * @return le texte localisé, formaté avec les variables de la commande, ou null.
   */
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException;

  /**
   * @return le texte localisé tel qu'il est dans le dictionnaire, ou null.
   */
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException;

  /**
   * @return la langue du texte donné pour cette commande.
   */
  public String getIsoLanguage(IL10nCommand pCommand);

}
