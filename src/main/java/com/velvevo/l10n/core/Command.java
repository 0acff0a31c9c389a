package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nScanner;
import com.velvevo.l10n.ILocalizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Commande lue par un scanner. Un paramètre absent de la commande est cherché dans les paramètres
 * par défaut de la source en cours (ceux donnés à initSource, par exemple rawUriSource).
 */
public class Command implements IL10nCommand {

  protected ILocalizer fLocalizer;

  /**
   * A key mapped to null counts as absent and falls back to the source parameters.
   */
  protected Map<String, Object> fParams = new HashMap<>();

  protected String fNaturalText;

  public Command(ILocalizer pLocalizer) {
    fLocalizer = pLocalizer;
  }

  @Override
  public String getNaturalText() {
    return fNaturalText;
  }

  @Override
  public void setNaturalText(String pNaturalText) {
    fNaturalText = pNaturalText;
  }

  @Override
  public Object getParam(String pKey) {
    Object vValue = fParams.get(pKey);
    // The fallback reads the scanner's parameters at call time, so it follows the source currently
    // being scanned.
    if (vValue == null && fLocalizer != null) {
      IL10nScanner vScanner = fLocalizer.getScanner();
      if (vScanner != null && vScanner.getCurrentParams() != null) {
        vValue = vScanner.getCurrentParams().get(pKey);
      }
    }
    return vValue;
  }

  @Override
  public void putParam(String pKey, Object pValue) {
    fParams.put(pKey, pValue);
  }

  @Override
  public ILocalizer getLocalizer() {
    return fLocalizer;
  }

  /**
   * Forme lisible dans les logs : les paramètres puis le texte naturel.
   */
  @Override
  public String toString() {
    // The parameters come first, then the natural text, e.g. "{key=k};Hello".
    return fParams + ";" + fNaturalText;
  }
}
