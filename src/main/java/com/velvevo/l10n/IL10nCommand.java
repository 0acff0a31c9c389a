package com.velvevo.l10n;

/**
 * Commande de localisation : un texte naturel et des paramètres (key, uri, type, var0..var9...),
 * lue dans une source par le scanner de son localiseur.
 */
public interface IL10nCommand {

  public String getNaturalText();

  public void setNaturalText(String pNaturalText);

  /**
   * Valeur d'un paramètre de la commande, à défaut celle des paramètres de la source en cours.
   */
  public Object getParam(String pKey);

  /**
   * A value put here takes precedence over the source parameter with the same key.
   */
  public void putParam(String pKey, Object pValue);

  public ILocalizer getLocalizer();

}
