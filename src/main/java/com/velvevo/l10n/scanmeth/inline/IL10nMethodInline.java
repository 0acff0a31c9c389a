package com.velvevo.l10n.scanmeth.inline;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;

/**
 * Méthode utilisable par l'InlineScanner. Tant qu'elle est dans la pile des méthodes, elle peut
 * imposer ses identifiants de commande, son caractère de changement de méthode, son charset et sa
 * lecture des commandes (null ou 0 : pas d'imposition).
 */
public interface IL10nMethodInline extends IL10nMethod {

  public IL10nFormat.InlineIdentifiers overrideInlineIdentifiers();

  /**
   * 0 leaves the choice to lower methods, then to the default '#'.
   */
  public char overrideMethodIdentifier();

  public String overrideCharset();

  /**
   * Only the highest inline method of the stack is asked. Returning null lets the default parsing
   * apply.
   */
  public IL10nCommand overrideParseCommand(StringBuilder pCommand, ILocalizer pLocalizer) throws IOException;

}
