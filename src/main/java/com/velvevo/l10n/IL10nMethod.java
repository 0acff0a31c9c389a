package com.velvevo.l10n;

import java.io.IOException;

/**
 * Méthode de localisation : elle décode le texte d'une commande tel qu'il est écrit dans la source
 * (échappements du format) et encode le texte localisé pour l'y écrire.
 */
public interface IL10nMethod {

  /**
   * @return Le code identifiant la méthode.
   */
  public String getCode();

  /**
   * The caller keeps the returned builder, which may be a new one rather than pText.
   */
  public StringBuilder decodeText(StringBuilder pText, String pInputCharset) throws IOException;

  /**
   * Retourne la commande à localiser, qui peut être une autre que celle reçue.
   */
  public IL10nCommand visitCommand(IL10nCommand pCommand) throws IOException;

  /**
   * ScannerBase calls this in the reverse order of decodeText, from the last method pushed down to
   * the start method.
   */
  public StringBuilder encodeResult(StringBuilder pResult, String pOutputCharset) throws IOException;

}
